/*
 * Draws one of several controls, chosen by the constructor that built it: a text label, an icon
 * cell with an optional bar, a checkbox, a vertical scroll track or a horizontal slider. draw
 * tests isProgress, isIcon, isCheckbox and isSlider in that order and otherwise draws text.
 * Checkboxes and sliders draw their caption through a text subWidget. Every draw call advances
 * tick, which drives the three-on, three-off blinking of the focus arrows and the sideways scroll
 * of text wider than its box. onKey and setValue change what the next draw shows, and all images
 * and text measuring come from the shared GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Widget {

	public int value = 0;
	public int posX;
	public int posY;
	public int minValue;
	public int maxValue;
	public Image icon;
	public int trackLength;
	public int progress;
	public int progressTotal;
	public int alignment;
	public int width;
	public int textWidth;
	public int textColor;
	int sliderWidth;
	int sliderX;
	/**
	 * Counts draw calls, including those made while hidden. The value mod 6 sets the blink phase,
	 * and it also drives the scroll phase.
	 */
	int tick = 0;
	String text;
	GameScreen world;
	public boolean isFlashing = false;
	public boolean showArrows = true;
	public boolean isVisible = true;
	public boolean isSlider = false;
	public boolean isChecked = false;
	public boolean isProgress = false;
	public boolean isIcon = false;
	public boolean isCheckbox = false;
	public boolean hasValueLabel = false;
	/**
	 * Caption label used by checkbox and slider widgets. It is null for the other kinds, so
	 * setPosition only works on those two.
	 */
	Widget subWidget;

	/**
	 * Sets only position and arrow flags and leaves world null; the icon constructor builds on it.
	 */
	public Widget(int posX, int posY, boolean isFlashing, boolean showArrows) {
		this.posX = posX;
		this.posY = posY;
		this.isFlashing = isFlashing;
		this.showArrows = showArrows;
	}

	/**
	 * value is a 0 to 100 fill level, shown as a bar under the cell only when showValue is true.
	 */
	public Widget(GameScreen gameScreen, int posX, int posY, Image image,
			int value, boolean showValue, boolean isFlashing, boolean showArrows) {
		this(posX, posY, isFlashing, showArrows);
		isIcon = true;
		this.world = gameScreen;
		this.icon = image;
		this.value = value;
		this.showProgressBar = showValue;
	}

	public Widget(GameScreen gameScreen, String text, int posX, int posY,
			int width, int color, int align) {
		this.posX = posX;
		this.posY = posY;
		this.isFlashing = false;
		this.showArrows = false;
		this.world = gameScreen;
		this.alignment = align;
		this.width = width;
		this.textColor = color;
		this.setText(text, color);
	}

	/**
	 * Same as the plain label but measured through setTextWithColor, which pads the width by 4
	 * instead of 2.
	 */
	public Widget(GameScreen gameScreen, String text, int posX, int posY,
			int width, int color, boolean f, int align) {
		this.posX = posX;
		this.posY = posY;
		this.isFlashing = false;
		this.showArrows = false;
		this.world = gameScreen;
		this.alignment = align;
		this.width = width;
		this.textColor = color;
		this.setTextWithColor(text, color);
	}

	public Widget(GameScreen gameScreen, String text, int posX, int posY,
			int width, int color, boolean checked, boolean isFlashing, boolean showArrows) {
		isCheckbox = true;
		this.posX = posX;
		this.posY = posY;
		this.isFlashing = isFlashing;
		this.showArrows = showArrows;
		this.world = gameScreen;
		this.width = width;
		this.isChecked = checked;

		// The caption starts 2 pixels right of the box image. It gets the remaining width, one
		// pixel less than that image's width being taken from the total.
		subWidget = new Widget(world, text, posX
				+ world.checkboxImages[0].getWidth() + 2, posY, width
				- (world.checkboxImages[0].getWidth() + 1), color, Graphics.TOP
				| Graphics.LEFT);

	}

	/**
	 * Vertical track of trackLength pixels whose knob sits at progress out of progressTotal.
	 */
	public Widget(GameScreen gameScreen, int posX, int posY, int trackLength,
			int progress, int progressTotal) {
		this.posX = posX;
		this.posY = posY;
		this.isProgress = true;
		this.isFlashing = false;
		this.showArrows = false;
		this.world = gameScreen;
		this.trackLength = trackLength;
		this.progress = progress;
		this.progressTotal = progressTotal;
	}

	public Widget(GameScreen gameScreen, String text, int posX, int posY,
			int width, int color, int sliderWidth, int initialValue, int maxValue,
			boolean isFlashing, boolean showArrows) {
		isSlider = true;
		this.posX = posX;
		this.posY = posY;
		this.isFlashing = isFlashing;
		this.showArrows = showArrows;
		this.world = gameScreen;

		// The caption fills the left part, leaving room for the slider and one arrow image.
		// sliderX marks where the slider track starts at the right edge, and minValue stays 0.
		subWidget = new Widget(world, text, posX + 1, posY, width - sliderWidth
				- world.iconImages[0].getWidth(), color, Graphics.TOP | Graphics.LEFT);

		this.sliderWidth = sliderWidth;
		value = initialValue;
		this.maxValue = maxValue;
		this.width = width;

		sliderX = posX + width - sliderWidth;

		valueLabel = new Widget(world, "" + initialValue, posX, posY, 30, 0xffffff,
				Graphics.TOP | Graphics.HCENTER);
	}

	Widget valueLabel;

	/**
	 * Set when the measured text is wider than the box, which switches draw to a clipped, centred,
	 * scrolling layout.
	 */
	boolean isOverflowing;
	boolean showProgressBar = false;

	public void draw(Graphics g) {

		tick++;

		if (!isVisible) {
			return;
		}

		if (isProgress) {

			// Track length left between the top cap, iconImages[2], and the bottom cap, assumed to
			// be as tall as the top.
			int pos = trackLength - 2 * world.iconImages[2].getHeight();

			g.setColor(0);

			// Two dark lines around a white centre line make a shaded rail down the middle of the
			// cap image.
			g.drawLine(posX + (world.iconImages[2].getWidth() >> 1), posY
					+ world.iconImages[2].getHeight(), posX
					+ (world.iconImages[2].getWidth() >> 1), posY
					+ world.iconImages[2].getHeight() + pos);

			g.drawLine(posX + (world.iconImages[2].getWidth() >> 1) - 2, posY
					+ world.iconImages[2].getHeight(), posX
					+ (world.iconImages[2].getWidth() >> 1) - 2, posY
					+ world.iconImages[2].getHeight() + pos);

			g.setColor(0xffffff);

			g.drawLine(posX + (world.iconImages[2].getWidth() >> 1) - 1, posY
					+ world.iconImages[2].getHeight(), posX
					+ (world.iconImages[2].getWidth() >> 1) - 1, posY
					+ world.iconImages[2].getHeight() + pos);

			g.drawImage(world.iconImages[2], posX, posY,
					Graphics.TOP | Graphics.LEFT);

			g
					.drawImage(world.iconImages[3], posX, posY
							+ world.iconImages[2].getHeight() + pos,
							Graphics.TOP | Graphics.LEFT);

			// Knob travel is the rail minus the knob height; the check avoids dividing by zero.
			// Example: rail 100, knob 10, progress 3 of 9 puts it 30 pixels below the top cap.
			if (progressTotal > 0)
				g.drawImage(world.knobImage, posX, posY
						+ world.iconImages[2].getHeight()
						+ (pos - world.knobImage.getHeight()) * progress
						/ progressTotal, Graphics.TOP | Graphics.LEFT);

		} else if (isIcon) {
			g.drawImage(world.cellImage, posX, posY, Graphics.TOP
					| Graphics.LEFT);
			if (icon != null)
				g.drawImage(icon, posX + 5, posY + 5, Graphics.TOP
						| Graphics.LEFT);
			else {
				// Without an image a black 16-pixel square fills the cell's inner area.
				g.setColor(0);
				g.fillRect(posX + 4, posY + 4, 16, 16);
			}

			if (isFlashing && tick % 6 < 3) {
				// Arrows are centred vertically on the cell; the shift applies to the height
				// difference because it binds looser than minus.
				g.drawImage(world.iconImages[0], posX, posY
						+ (world.cellImage.getHeight()
								- world.iconImages[0].getHeight() >> 1),
						Graphics.TOP | Graphics.RIGHT);
				g
						.drawImage(world.iconImages[1], posX - 1
								+ world.cellImage.getWidth(), posY
								+ (world.cellImage.getHeight()
										- world.iconImages[0].getHeight() >> 1),
								Graphics.TOP | Graphics.LEFT);
			} else if (showArrows) {
				g.drawImage(world.iconImages[4], posX, posY
						+ (world.cellImage.getHeight()
								- world.iconImages[4].getHeight() >> 1),
						Graphics.TOP | Graphics.RIGHT);
				g.drawImage(world.iconImages[5], posX - 1
						+ world.cellImage.getWidth(), posY
						+ (world.cellImage.getHeight()
								- world.iconImages[4].getHeight() >> 1),
						Graphics.TOP | Graphics.LEFT);
			}

			if (showProgressBar) // icon progress bar
			{
				g.setColor(0);
				g.fillRect(posX, posY + world.cellImage.getHeight() - 1, world.cellImage.getWidth(),
						4);

				// The ramp index falls as value rises. Example: value 40 gives 40 >> 1 = 20, so
				// index 29. The fill covers value percent of the inner width.
				g.setColor(world.colorRamp[49 - (value >> 1) % 50]);
				g.fillRect(posX + 1, posY + world.cellImage.getHeight(), (world.cellImage
						.getWidth() - 2)
						* value / 100, 2);
			}

		} else if (isCheckbox) {

			g.drawImage(world.checkboxImages[0], posX, posY - 1, Graphics.TOP
					| Graphics.LEFT);
			if (isChecked)
				g.drawImage(world.checkboxImages[1], posX, posY - 1,
						Graphics.TOP | Graphics.LEFT);

			subWidget.draw(g);

			if (isFlashing && tick % 6 < 3) {
				g.drawImage(world.iconImages[0], posX
						- world.iconImages[0].getWidth(), posY,
						Graphics.TOP | Graphics.LEFT);
				// The right arrow follows the box and the shorter of the caption's box width and
				// its text width, so it hugs short captions.
				g.drawImage(world.iconImages[1], world.checkboxImages[0].getWidth()
						+ Math.min(subWidget.width, subWidget.textWidth) + posX
						+ 2, posY, Graphics.TOP | Graphics.LEFT);
			} else if (showArrows) {
				g.drawImage(world.iconImages[4], posX
						- world.iconImages[1].getWidth(), posY,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(world.iconImages[5], world.checkboxImages[0].getWidth()
						+ Math.min(subWidget.width, subWidget.textWidth) + posX
						+ 2, posY, Graphics.TOP | Graphics.LEFT);
			}
		} else if (isSlider) {
			subWidget.draw(g);
			int space = 0;
			// A maxValue of -1 hides the track and makes onKey ignore the slider.
			if (maxValue != -1) {
				g.setColor(0);
				g.drawLine(sliderX + world.iconImages[0].getWidth(), posY
						+ (world.iconImages[0].getHeight() >> 2), sliderX
						+ sliderWidth - 2, posY
						+ (world.iconImages[0].getHeight() >> 2));
				g.drawLine(sliderX + world.iconImages[0].getWidth(), posY
						+ (world.iconImages[0].getHeight() >> 1) - 1, sliderX
						+ sliderWidth - 2, posY
						+ (world.iconImages[0].getHeight() >> 1) - 1);
				g.setColor(0xffffff);

				g.drawLine(sliderX + world.iconImages[0].getWidth(), posY
						+ (world.iconImages[0].getHeight() >> 1), sliderX
						+ sliderWidth - 2, posY
						+ (world.iconImages[0].getHeight() >> 1));

				// Free knob travel between the two end arrows. Example: slider 60, arrows 8 each,
				// knob 6 give 38, so value 5 of 0 to 10 sits 19 pixels in.
				space = sliderWidth - 2 * world.iconImages[0].getWidth()
						- world.knobImage.getWidth();
				g.drawImage(world.knobImage, sliderX
						+ world.iconImages[0].getWidth() + space
						* (value - minValue) / (maxValue - minValue), posY,
						Graphics.TOP | Graphics.LEFT);

				g.drawImage(world.iconImages[0], sliderX, posY,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(world.iconImages[1], posX + width
						- world.iconImages[1].getWidth(), posY,
						Graphics.TOP | Graphics.LEFT);
			}

			if (isFlashing && tick % 6 < 3) {
				g.drawImage(world.iconImages[0], posX
						- world.iconImages[0].getWidth(), posY,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(world.iconImages[1], posX
						+ Math.min(subWidget.width, subWidget.textWidth) + 1,
						posY, Graphics.TOP | Graphics.LEFT);
			}

			if (hasValueLabel) {

				// The number is centred over the knob, reusing the knob offset computed above;
				// with the track hidden space is 0.
				world.drawTextAt(g, "" + value, sliderX
						+ world.iconImages[0].getWidth() + space
						* (value - minValue) / (maxValue - minValue)
						+ (world.knobImage.getWidth() >> 1), posY,
						0x00ffffff, Graphics.TOP | Graphics.HCENTER);

			}

		} else {

			// dx is how far the text overflows its box. dt swings by up to half of it along the
			// sine table, 7 steps per draw, so overflowing text slides back and forth.
			int dx = Math.max(textWidth - width, 0);
			int dt = world.sineTable[(tick * 7) % 256] * (dx >> 1) / 127;

			int textOffset = 0;

			if ((alignment & Graphics.HCENTER) > 0) {
				// Unary minus binds before the shift, so this is half the width negated, rounded
				// toward minus infinity.
				textOffset = -(isOverflowing ? width : textWidth) >> 1;
			} else if ((alignment & Graphics.RIGHT) > 0) {
				textOffset -= width;
			}

			// Clips to the label box so scrolling text is cut at its edges.
			g.setClip(posX + textOffset - 1, posY - 1, width,
					world.lineHeight + 2);

			if (isOverflowing)
				world.drawTextAt(g, text, posX + (width >> 1) + dt
						+ textOffset, posY, textColor, Graphics.TOP
						| Graphics.HCENTER);
			else
				world.drawTextAt(g, text, posX, posY, textColor, alignment);

			// Resets to the full screen, not to any earlier clip, so later drawing is never cut by
			// the label box.
			g.setClip(0, 0, world.screenWidth, world.screenHeight);

			if (isFlashing && tick % 6 < 3) {
				g.drawImage(world.iconImages[0], posX
						- world.iconImages[0].getWidth() + textOffset - 3,
						posY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(world.iconImages[1], posX + textOffset
						+ (isOverflowing ? width : textWidth) - 2, posY,
						Graphics.TOP | Graphics.LEFT);
			} else if (showArrows) {
				g.drawImage(world.iconImages[4], posX
						- world.iconImages[4].getWidth() + textOffset - 2,
						posY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(world.iconImages[5], posX + textOffset
						+ (isOverflowing ? width : textWidth) - 1, posY,
						Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	public void onKey(long key) {
		// Key 32 toggles a checkbox. On a slider, 64 raises and 16 lowers the value by a tenth of
		// maxValue, at least 1, clamped to the range. Example: maxValue 25 steps by 2.
		if (isCheckbox && key == 32L)
			isChecked = !isChecked;
		else if (isSlider) {
			if (maxValue == -1)
				return;

			if (key == 64L) {

				if (value < maxValue)
					setValue(Math.min(maxValue, value
							+ Math.max(maxValue / 10, 1)));

			} else if (key == 16L) {
				if (value > minValue)
					setValue(Math.max(minValue, value -= Math.max(
							maxValue / 10, 1)));
			}
		}
	}

	/**
	 * A slider forwards its text to its caption. Other widgets measure with 2 pixels of padding
	 * and recompute overflow.
	 */
	public void setText(String text, int color) {
		if (isSlider)
			subWidget.setText(text, color);
		else {
			textWidth = world.textWidth(text) + 2;
			this.text = text;
			isOverflowing = textWidth > width;
		}
	}

	/**
	 * Pads by 4 and also stores the colour. Unlike setText, it never forwards to a slider's
	 * caption.
	 */
	public void setTextWithColor(String text, int color) {
		textWidth = world.textWidth(text) + 4;
		textColor = color;
		this.text = text;
		isOverflowing = textWidth > width;
	}

	public void setValue(int val)
	{
		value = val;
		// valueLabel is only kept in step when hasValueLabel is set.
		if (hasValueLabel)
			valueLabel.setText("" + value, 0x00ffffff);
	}

	public void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;

		// Places the caption with the checkbox offset from the checkbox constructor.
		subWidget.posX = posX + world.checkboxImages[0].getWidth() + 2;
		subWidget.posY = posY;
	}

}
