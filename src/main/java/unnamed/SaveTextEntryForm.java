/*
 * Shows an editor panel for one text value and saves it as a global keyed by the field's
 * description. setModel takes the screen definition's first field as the draft, loads its
 * translated default text and length limit into the composer, and adds four input-mode commands.
 * Native mode hands the text to a platform TextBox, whose Save copies the text back. Any other
 * command stores the composer's text first and then passes to the base Panel.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

final public class SaveTextEntryForm extends Panel implements CommandListener
{
  private final TextInputField composer;
  private static final Command saveCommand = new Command("Save", Command.OK, 0);
  private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
  private TextBox textBox;
  private int maxSize;
  private Event messageDraft;

  public SaveTextEntryForm(Display displayInstance)
  {
    super(displayInstance);
    composer = new TextInputField(displayInstance);
  }

  public final void setModel(ScreenDef newScreenDef)
  {
    super.setModel(newScreenDef);

    addCommand(nativeMode);
    addCommand(numericMode);
    addCommand(symbolMode);
    addCommand(textMode);
    messageDraft = (Event)StringUtil.getAt(newScreenDef.fields, 0);
    // A missing translation becomes an empty string, so the composer is always given text.
    String translatedValue = RequestHandler.resolveKey(messageDraft.description, domain);
    if (translatedValue == null)
    {
      translatedValue = "";
    }
    // A non-positive limit falls back to 4000; for example, a navigator value of 0 gives 4000.
    maxSize = messageDraft.getNavigatorAt(0);
    if (maxSize <= 0)
    {
      maxSize = 4000;
    }
    composer.configureText(Display.getBodyX(), canvas.getBodyY(), canvas.getWidth(), canvas.getHeight(), maxSize, translatedValue, 1, true);
  }

  public final void release()
  {
    composer.release();
  }

  /**
   * Key 2 yields 3 and is kept from the composer; key 7 yields 2 only if the composer was empty
   * before it, and is still passed to the composer.
   */
  public final int handleKey(int key)
  {
    int result = 0;
    switch (key)
    {
      case 2:
        result = 3;
        break;
      case 7:
        if (composer.isEmpty())
        {
          result = 2;
        }
        // the key is still passed to the composer
      default:
        composer.handleKey(key);
        break;
    }
    return result;
  }

  public final void setSelectedIndex(int index)
  {
  }

  public final void paint(Graphics g)
  {
    composer.paint(g);
    requestFlush(g);
  }

  public final void executeCommand(MenuCommand command)
  {
    if (command == nativeMode)
    {
      canvas.showTextBox(createTextBox());
    }
    else if (command == textMode)
    {
      canvas.showScreenBody();
      composer.setInputMode(1);
      requestRepaint();
    }
    else if (command == numericMode)
    {
      canvas.showScreenBody();
      composer.setInputMode(2);
      requestRepaint();
    }
    else if (command == symbolMode)
    {
      canvas.showKeypad(composer);
    }
    else
    {
      // The text is saved before the base class handles the command, so whatever that command does
      // sees the latest text.
      PersistentStore.setGlobal(messageDraft.description, composer.getText());
      super.executeCommand(command);
    }
  }

  public final void onTick(long now)
  {
    composer.updateTimers(now);
  }

  private TextBox createTextBox()
  {
    // Starts from the composer's current text and limit, with input constraints taken from the
    // draft's second navigator value.
    textBox = new TextBox(canvas.getTitle(), composer.getText(), maxSize, messageDraft.getNavigatorAt(1));
    textBox.addCommand(saveCommand);
    textBox.addCommand(cancelCommand);
    textBox.setCommandListener(this);
    return this.textBox;
  }

  /**
   * Save reloads the composer with the TextBox string; Cancel keeps the old text; both then return
   * to the panel.
   */
  public final void commandAction(Command c, Displayable d)
  {
    Logger.assertTrue(d == textBox, "DisplayForm.commandAction: wrong displayable");
    if (c == saveCommand)
    {
      composer.configureText(Display.getBodyX(), canvas.getBodyY(), canvas.getWidth(), canvas.getHeight(), maxSize, textBox.getString(), 1, true);
    }
    canvas.restoreDisplay();
  }

  public final int getContentHeight()
  {
    Logger.assertTrue(false, "ticker is not expected for DisplayTextBox");
    return 0;
  }

  public static void _touch()
  {
  }
}
