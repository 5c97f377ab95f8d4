/*
 * A Form that carries an integer tag set by its creator.
 */
import javax.microedition.lcdui.Form;

public class TaggedForm
extends Form
  {
  public int tag;

  public TaggedForm(String title, int tag) {
    super(title);

    this.tag = tag;
    }
  }
