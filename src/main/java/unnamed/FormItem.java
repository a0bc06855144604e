/*
 * Holds one form row and draws it. The constructor fixes the height from the type and adds a title
 * line when the label wraps. Text (0) and choice (2) rows get a title line plus an input line;
 * label (1) rows get one line per wrapped line of the value. paint draws the label, then the body,
 * at a y given by DisplayForm. A selected text or choice row is drawn by the form's shared input
 * field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FormItem {
  private final DisplayForm form;
  public final int height;
  public final int index;

  public final int type;
  private final int flags;
  public final String label;
  public String value;

  private final short[] breaks;
  private final String[] choices;
  /**
   * Where the label's first line ends; a value below the label length means a second label line.
   */
  private final short splitIndex; // index for breaking label into lines

  public FormItem (DisplayForm form, int type, String label, String value, String[] choices, final int flags, final int index) {
    this.form = form;

    this.value = StringUtil.trimToEmpty (value);
    this.type = type;
    this.label = label;
    this.choices = choices;
    this.flags = flags;
    this.index = index;

    // position where the label wraps to the next line
    splitIndex = (short) Display.measureTextLines (Display.getFont (1), label, 0, form.canvas.getWidth (),
                                   true, 40, true);

    int itemHeight = 0;
    short [] lineBreaks ;
    switch (type) {
      case 2:
      case 0:
        lineBreaks = DisplayForm.EMPTY_SHORTS;
        itemHeight = form.canvas.titleHeight + form.canvas.itemHeight;
        break;
      case 1: {
        StringBuffer s = new StringBuffer (this.value);
        // Wraps the value into the shared Panel.textLineEnds, then copies the break offsets out before
        // another item reuses that buffer. The returned line count becomes the height: 3 lines ×
        // itemHeight.
        itemHeight = Display.wrapText (s, Panel.textLineEnds, 0, form.canvas.getWidth (), 40);

        s.toString ();
        lineBreaks = new short [itemHeight];
        System.arraycopy (Panel.textLineEnds, 0, lineBreaks, 0, itemHeight);
        itemHeight *= form.canvas.itemHeight;
        break;
    }
    default : lineBreaks = DisplayForm.EMPTY_SHORTS;
    }

    // A label wider than the screen is drawn on two lines and adds one titleHeight of height.
    if (splitIndex < label.length ()) {
      itemHeight += form.canvas.titleHeight;
    }
    this.height = itemHeight;
    this.breaks = lineBreaks;
  }

  // selectable -- text fields and lists
  public final boolean isSelectable () {
    return (type == 0 || type == 2);
  }
  
  public final boolean isEditable () {
    // Bit 0x10 marks a read-only item; DisplayForm sets it as 16 for read-only text fields.
    return ((flags & 0x10) == 0);
  }

  public final void paint (Graphics g, int screen_y, boolean selected, boolean fast) {
    int width = form.canvas.getWidth ();
    int screen_x = Display.getBodyX ();

    int height = form.canvas.getBodyHeight ();
    int item_height = this.height;

    // Clips to the body so rows partly scrolled off are cut. Fast repaints clear the row first
    // because only some rows are redrawn.
    g.setClip (screen_x - 1, form.canvas.getBodyY (), width + 3, height);

    if (fast) {
      g.setColor (16777215);
      g.fillRect (screen_x - 1, screen_y, width + 3, item_height);
    }

    g.setColor (4007035);

    // draw label
    if (label != "") {
      // Draw leading label for first line
      Display.drawSubstringFont (g, 1, label, 0, splitIndex, screen_x, screen_y,
        Graphics.TOP | Graphics.LEFT);

      // Draw next lines if needed
      if (splitIndex < label.length ()) {
        screen_y += form.canvas.titleHeight;
        Display.drawSubstringFont (g, 1, label, splitIndex, (label.length () - splitIndex),
          screen_x, screen_y, Graphics.TOP | Graphics.LEFT);
      }
    }

    switch (type) {
      case 0: {
        int text_y = screen_y + form.canvas.titleHeight;

        if (selected) {
          g.setColor (0);
          g.drawRect (screen_x - 1, text_y - 1,
            width + 2, form.canvas.itemHeight + 2);
        }

        // refreshLayout has already placed the shared input field over this row.
        if (selected) {
          DisplayForm.getInputField (form).paint (g);
        } else {
          // draw self text
          g.clipRect (screen_x, text_y, width, item_height);
          g.setColor (4007035);
          String s = TextInputField.maskText (value, flags, -1);

          Display.drawText (g, 0, s, screen_x, text_y, Graphics.TOP
                                                                               | Graphics.LEFT);
        }
        break;
      }

      case 1: {

        g.clipRect (screen_x, screen_y, width, item_height);

        short last = 0;
        // Each break is the end offset of one line, so a line runs from the previous break to this
        // one. Drawing stops once y passes the body height.
        for (int i = 0; i < breaks.length; i++) {

          short next = breaks[i];
          Display.drawSubstringFont (g, 0, value, last, (next - last), screen_x,
            screen_y, Graphics.TOP
                                             | Graphics.LEFT);

          last = next;

          screen_y += form.canvas.itemHeight;

          if (screen_y >= height)
            break;
        }

        break;
      }

      case 2:
        g.clipRect (screen_x, screen_y, width, item_height);

        if (!selected) {
          TextInputField.paintListItem (g, screen_y + form.canvas.titleHeight, false, choices,
            Math.max (StringUtil.indexOfExact (choices, value), 0), 0);
        } else {
          DisplayForm.getInputField (form).paint (g);
        }
        break;
      default:
        Logger.logError ("unknown MyItem type=" + type);
        break;
    }

    form.requestFlush (g);
  }

  public void setValue (String aValue) {
    // Null is stored as an empty string.
    if (aValue == null) {
      aValue = "";
    }

    value = aValue;
  }

  public static int getIndex (final FormItem i) {
    return i.index;
  }

  public static short getSplitIndex (final FormItem i) {
    return i.splitIndex;
  }

  public static String[] getChoices (final FormItem i) {
    return i.choices;
  }
}
