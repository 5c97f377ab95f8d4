/*
 * Extends the MIDP Sprite with two ways to draw, chosen by the scaled flag. When scaled is set,
 * paintScaled draws the current frame from per-frame indexed pixel data and palettes through the
 * GameScreen canvas, clipped to the graphics clip and resized when needed. Otherwise the Sprite
 * draws its own image frames. allocateFrames and addFrame record each slot's image and cell size,
 * and setFrames fills a single slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite
extends Sprite
  {
  int currentFrame;
  int frame;
  int[] frameWidths;
  int[] frameHeights;
  int[] columns;
  int offsetX,offsetY;
  Image[] frameImages;
  public int[] paletteOverride;
  public int[][] palettes;
  public byte[][] pixelData;
  /**
   * Fixed-point size factor in 1/256 steps, so 256 draws at natural size.
   */
  int scale = 256;
  boolean flipX,flipY;
  boolean scaled;
  public boolean sharedPalette;
  public boolean[] transparent;
  int collisionX, collisionY, collisionWidth, collisionHeight;
  boolean[] unusedFlags = new boolean[0];
  void init()
    {
    }
  public void setFrames(Image imgToAnimate, int width, int height)
    {
    // One slot whose image is cut into cells of the given size; an image 64 wide with width 16
    // gives 4 cells per row.
    allocateFrames(1);
    addFrame(0, imgToAnimate, width, imgToAnimate.getWidth() / width,  height);
    }
  protected void allocateFrames(int numFrames)
    {
    frameImages = new Image[numFrames];
    frameWidths = new int[numFrames];
    frameHeights = new int[numFrames];
    columns = new int[numFrames];
    }
  protected void addFrame(int i, Image img, int width, int imagesPerRow, int height)
  {
    // Each call replaces the Sprite's image, so the Sprite itself draws the last slot added.
    super.setImage(img, width, height);
    frameImages[i] = img;
    frameWidths[i] = width;
    frameHeights[i] = height;
    columns[i] = imagesPerRow;
  }
  public void setFrame(int frame)
  {
    this.frame = frame;
    // In scaled mode the index selects pixelData and palettes entries, so it is not handed to the
    // Sprite's frame sequence.
    if (!scaled) { super.setFrame(frame);}
  }
  public int getFrameWidth()
    {
      // Reads the slot at currentFrame, not the frame used for drawing.
      return frameWidths[currentFrame];
    }
  public int getFrameHeight()
    {
      return frameHeights[currentFrame];
    }
  public synchronized void paintScaled(GameScreen canvas, Graphics g, int offsetX, int offsetY)
    {
    if (!isVisible()) {return;}

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The caller's offset, the sprite position and this sprite's own offset fields add up; the
    // parameters shadow those fields, hence this.offsetX.
    int drawX = offsetX + (getX() + this.offsetX);
    int drawY = offsetY + (getY() + this.offsetY);

    if (scaled)
      {
      int w = frameWidths[frame];
      int h = frameHeights[frame];
      // 16 pixels at scale 384 gives 16*384>>8 = 24.
      int xx = (w * scale) >> 8;
      int yy = (h * scale) >> 8;
      int x1 = drawX;
      int y1 = drawY;
      int x2 = drawX + xx;
      int y2 = drawY + yy;
      int clipRight = clipX + clipWidth;
      int clipBottom = clipY + clipHeight;

      if (x1 < clipX) { x1 = clipX; }
      if (y1 < clipY) { y1 = clipY; }
      if (x2 > clipRight) { x2 = clipRight; }
      if (y2 > clipBottom) { y2 = clipBottom; }

      if ((x1 >= x2) || (y1 >= y2)) { return; }
    
      if (scale == 256)
        {
        // With a shared palette, every frame uses paletteOverride and transparency entry 0.
        canvas.drawIndexedImage(g, pixelData[frame], transparent[sharedPalette ? 0 : frame], w, h, sharedPalette ? paletteOverride : palettes[frame], drawX, drawY, flipX, flipY, x1, y1, x2, y2);
        }
      else
        {
        canvas.drawIndexedImageScaled(g, pixelData[frame], transparent[sharedPalette ? 0 : frame], w, h, sharedPalette ? paletteOverride : palettes[frame], drawX, drawY, xx, yy, flipX, flipY, x1, y1, x2, y2);
        }
      }
    else
      {
      int xPos = getX();
      int yPos = getY();

      // Sprite.paint draws at the sprite's position, so the position is shifted for the call and
      // then restored.
      setPosition(drawX, drawY);
      super.paint(g);
      setPosition(xPos, yPos);
      }
    }

public void defineCollisionRectangle(int x, int y, int width, int height)
  {
  super.defineCollisionRectangle(x,y, width, height);
  
  collisionX = x;
  collisionY = y;
  collisionWidth = width;
  collisionHeight = height;
  }


  AnimatedSprite()
  {
   // Sprite cannot be built without an image, so a blank 1x1 image stands in until frames are set.
   super(Image.createImage(1,1));
   init();
  }
  public AnimatedSprite( Image image, int width, int height)
    {
    super(Image.createImage(1,1));
    setFrames(image, width, height);
    }
   /**
    * Passes no canvas; only the scaled path uses one.
    */
   public void draw(Graphics g) { paintScaled(null, g, 0, 0); }
   
  public void drawAt(Graphics g, int x, int y)
    {
    paintScaled(null, g, x, y);
    }
  }
