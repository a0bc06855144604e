/*
 * Builds and runs a scrolling form screen. setModel turns each field of a ScreenDef into a text,
 * label or choice FormItem, skipping code 9 fields. setSelectedIndex picks the focus and scroll
 * position. One shared TextInputField is placed over the selected item by refreshLayout. handleKey
 * and executeCommand copy typed text back into the item through saveCurrentValue before moving
 * focus or acting. Scrolling state is topIndex plus scrollDown, and paint, paintChanged,
 * getItemScreenY, countVisibleItems and checkOutsideWindow all read them the same way.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DisplayForm extends Panel {
  /**
   * Capacity is 40; appendItem asserts against overflow. Items stay in field order, which
   * updateValues relies on to pair them with fields.
   */
  public final FormItem[] items = new FormItem[40];
  public int itemCount;

  /**
   * When scrollDown is true, topIndex is the first item, drawn from the body top. When it is
   * false, topIndex is the last item, and items are drawn upward from the body bottom.
   */
  private int topIndex;
  private boolean scrollDown;
  public int selectedIndex;

  public static final short[] EMPTY_SHORTS = new short[0];
  public static final String[] EMPTY_STRINGS = new String[0];
  public static final Image[] EMPTY_IMAGES = new Image[0];

  /**
   * A single editor shared by all items; FormItem.paint delegates the selected text or choice item
   * to it.
   */
  private final TextInputField inputField;

  public DisplayForm(Display canvas) {
    super(canvas);
    inputField = new TextInputField(canvas);
  }

  public final void setModel(ScreenDef screen) {
    super.setModel(screen);
    clearItems();

    Event[] defItems = screen.getFields();
    for (int i = 0; i < defItems.length; i++) {
      final int inputMode = defItems[i].code;
      String id = defItems[i].description;

      // Maps constraint bits to item flags, using the same mapping refreshLayout applies to the
      // input mode. The combined masks are tested before the single 0x10000 bit because both
      // contain it.
      int constraints = defItems[i].getSecondNavigator();
      int flags = 0;
      if ((constraints & 0x410000) == 0x410000) {
        flags = 40;
      } else if ((constraints & 0x810000) == 0x810000) {
        flags = 72;
      } else if ((constraints & 0x10000) == 0x10000) {
        flags = 8;
      }

      FormItem item;

      String label = RequestHandler.processKeys(defItems[i].label, domain);

      // lookup for initial value
      String subject = RequestHandler.resolveKey(id, domain);
      // A stored value for the field id wins; the definition's subject is only the fallback.
      if (subject == null) {
        subject = defItems[i].subject;
      }

      // create new properly item
      switch (inputMode) {
        case 2:
        case 6: {
          Logger.assertTrue(defItems[i].children != null, "No mChoices found");
          String[] choices = new String[defItems[i].children.length];
          for (int k = 0; k < choices.length; k++) {
            choices[k] = defItems[i].children[k].label;
          }
          item = newChoiceItem(label, choices, 0, i);
          // The initial choice comes from the subject's index passed through selectListItem, and
          // that choice's label becomes the value.
          item.setValue(choices[TextInputField.selectListItem(ScreenDef.indexOfChoice(defItems[i], subject))]);
          break;
        }

        case 3:
        case 4: {
          Logger.assertTrue(label != null, "item label can't be empty");
          // 16 marks the text as not editable
          int textFlags = 16;
          // Code 4 fields are editable only when no value was found; codes 3 and 4 with a value
          // are read-only.
          if (inputMode == 4 && subject == null) {
            textFlags = 0;
          }
          item = newTextItem(label, subject, textFlags | flags, i);
          break;
        }

        case 5:
          item = newLabelItem(label, i);
          break;

        case 9:
          // Code 9 fields get no item, so item positions and field positions differ after the
          // first one.
          continue;

        default:
          item = newTextItem(label, "", flags, i);
          if (defItems[i].getNavigatorAt(2) == 0) {
            item.setValue(subject);
          }
      }
      appendItem(item);
    }
  }

  public final void release() {
    inputField.release();
    clearItems();
  }

  /**
   * index -1 selects the first item whose field has navigator 13 set, or item 0 if there is none.
   */
  public final void setSelectedIndex(int index) {

    // chose first item in the list
    if (index == -1) {
      Event[] defItems = model.getFields();
      int first = -1;
      for (short i = 0; i < itemCount; i++) {
        // Items map back to their field through the stored index, since skipped code 9 fields
        // leave gaps.
        if (defItems[FormItem.getIndex(items[i])].getNavigatorAt(13) != 0) {
          first = i;
          break;
        }
      }
      index = first;
    }

    if (index == -1) {
      index = 0;
    }

    Logger.assertTrue(index >= 0 && index < itemCount,
        "DisplayForm.setSelectedIndex: wrong idx");
    selectedIndex = index;

    // calculate scroll position
    scrollDown = true;
    // Centres the selection. The first loop walks down until more than half the body is filled;
    // reaching the last item instead anchors the view at the bottom. The second loop walks up from
    // there, spending the full body height. Example: body 100, ten items of 30, selected 5. The
    // first loop stops at 6 (60 > 50). The second subtracts items 6, 5, 4, 3 (70, 40, 10, -20), so
    // topIndex is 4.
    int rect_height = canvas.getBodyHeight();
    int halfPage = rect_height / 2;
    int itemsHeight = 0;
    int i = selectedIndex;
    for (;;) {
      itemsHeight += (items[i]).height;
      if (i == itemCount - 1) {
        scrollDown = false;
        topIndex = itemCount - 1;
        break;
      }
      if (itemsHeight > halfPage) {
        break;
      }
      ++i;
    }

    for (;;) {
      rect_height -= (items[i]).height;
      if (rect_height < 0) {
        if (scrollDown) {
          topIndex = i + 1;
        }
        break;
      }
      // Reaching item 0 means everything above fits, so the view anchors at the top.
      if (i == 0) {
        scrollDown = true;
        topIndex = 0;
        break;
      }
      --i;
    }

    refreshLayout();
    updateScrollBar();
  }

  private void clearItems() {
    for (int i = 0; i < itemCount; ++i) {
      items[i] = null;
    }
    itemCount = 0;
    selectedIndex = topIndex = 0;
  }

  private void appendItem(final FormItem item) {
    Logger.assertTrue(itemCount < 40, "DisplayInfo.append: mItemsCounter>=MAX_ITEMS");
    items[itemCount++] = item;
  }

  // helper functions to make items
  private static String makeLabel(String label) {
    Logger.assertTrue(label != null, "DisplayForm.makeLabel: Label can't be null");

    // For example "Name" becomes "Name: ", while "Age?" is kept as is.
    if (!label.endsWith(":") && !label.endsWith("-") && !label.endsWith(".") && !label.endsWith("?")) {
      label += ": ";
    }
    return label;
  }

  private static String getItemValue(final FormItem item) {
    return item.value;
  }

  private void updateValues() {
    final ScreenDef panel = model;

    // k advances only for fields that own an item, matching setModel's skipping of code 9. Every
    // field with a non-null id is written to the global store, including code 9 fields, which keep
    // their stored or default value.
    for (int k = 0, i = 0; i < panel.fields.length; i++) {
      String subject;
      final Event e = panel.fields[i];
      final String id = e.description;
      switch (e.code) {
        default:
          subject = getItemValue(items[k++]);
          subject = ScreenDef.mapChoiceValue(e, subject);
          break;
        case 9:
          subject = RequestHandler.resolveKey(id, domain);
          if (subject == null) {
            subject = e.subject;
          }
      }
      if (id != null) {
        PersistentStore.setGlobal(id, subject);
      }
    }
  }

  public final Event findEvent(final MenuCommand cmd) {
    // Branch events of the selected field are matched by label first; the panel's own lookup runs
    // only when none matches.
    Event[] choices = getItemDef(selectedIndex).branches;
    if (null != choices) {
      final String label = cmd.label;
      for (int i = 0; i < choices.length; i++) {
        if (label.equals(choices[i].label)) {
          return choices[i];
        }
      }
    }
    return super.findEvent(cmd);
  }

  /**
   * Local commands act only on the input field and return before anything is saved. Every other
   * command saves the text and writes all values to the store. Events with code 4 or 1 are
   * validated first; a failure shows the message through doAction(9003) instead of sending the
   * event.
   */
  public final void executeCommand(MenuCommand command) {
    /***********************************************************
     * Handle local commands
     *******/
    if (command == textMode) {
      inputField.setInputMode(1);
      canvas.showScreenBody();
      return;
    } else if (command == numericMode) {
      inputField.setInputMode(2);
      canvas.showScreenBody();
      return;
    } else if (command == symbolMode) {
      canvas.showKeypad(inputField);
      return;
    } else if (command == nextValueCommand) {
      inputField.nextItem();
      canvas.showScreenBody();
      return;
    } else if (command == deleteCommand) {
      // At caret 0, an empty field moves focus to the previous item, or calls doAction(2) at the
      // first item. A non-empty field is cleared instead. Away from caret 0, key 7 goes through
      // handleKey.
      if (0 == inputField.m_caretIdx) {
        if (inputField.isEmpty()) {
          if (selectedIndex > 0) {
            handleKey(5);
            return;
          }
          canvas.doAction(2, null);
          return;
        }
        inputField.reset();
      } else {
        handleKey(7);
      }
      paintChanged(graphics, selectedIndex, selectedIndex);
      return;
    }

    // Save typed text before findEvent and updateValues, so the values read from the items are
    // current.
    Panel.saveSelectedIndex(selectedIndex);
    saveCurrentValue();

    /***********************************************************
     * Handle global commands
     *******/
    final Event selectedItem = findEvent(command);
    updateValues();

    String validationResult;

    if (((selectedItem.code == 4) || (selectedItem.code == 1))
        && null != (validationResult = validateItems())) {
      final String msg = RequestHandler.processKeys(validationResult, domain);
      // Rebuilds the input field and commands for the selected item before the message is shown.
      refreshLayout();
      canvas.doAction(9003, msg);
      return;
    }
    canvas.doEvent(selectedItem, null);
  }

  private String validateItems() {
    // Collecting all inavlid fields
    final ScreenDef screen = model;
    Vector errors = null;
    // Collects a copy of each field that has a validation rule, carrying the item's label and
    // current value so the definitions stay unchanged. With no such field, errors stays null.
    for (int k = 0; k < itemCount; k++) {
      FormItem item = items[k];
      Event def = screen.fields[FormItem.getIndex(item)];
      if (item == null || !ScreenDef.hasValidationRule(def))
        continue;

      if (null == errors) {
        errors = new Vector();
      }

      Event clone = Event.copy(def);
      clone.label = item.label;
      clone.subject = getItemValue(item);
      errors.addElement(clone);
    }

    return RequestHandler.validateFields(errors);
  }

  /**
   * Returns 0 when the key was handled here. It returns 3 for key 2 at the last item, 1 for key 5
   * at the first item, and 2 for key 7 at the first item when that item is empty or has
   * m_constraints 16.
   */
  public final int handleKey(final int key) {
    switch (key) {
      case 2:
        if (selectedIndex < itemCount - 1) {
          handleKey(6);
          return 0;
        }
        return 3;
      case 5:
        if (selectedIndex > 0) {
          saveCurrentValue();
          int prevSelected = selectedIndex;
          // skip labels up to the first item
          int stop;
          // Stops at item 0 even if it is a label.
          for (stop = selectedIndex - 1; stop > 0 && items[stop].type == 1; stop--) {
          }
          selectedIndex = stop;
          boolean needRepaint = checkOutsideWindow();
          // If the selection left the window, topIndex changed and the whole screen is repainted.
          // Otherwise only the old and new items are redrawn.
          if (needRepaint)
            updateScrollBar();
          refreshLayout();
          if (needRepaint) {
            canvas.repaintScreen();
          } else {
            paintChanged(graphics, selectedIndex, prevSelected);
          }
          return 0;
        }
        return 1;
      case 6:
        if (selectedIndex < itemCount - 1) {
          saveCurrentValue();
          int prevSelected = selectedIndex;
          // skip labels down to the last item
          int start;
          // Mirrors key 5: stops at the last item even if it is a label.
          for (start = selectedIndex + 1; start < itemCount - 1 && items[start].type == 1; start++) {
          }
          selectedIndex = start;
          boolean needRepaint = checkOutsideWindow();
          if (needRepaint)
            updateScrollBar();
          refreshLayout();

          if (needRepaint) {
            canvas.repaintScreen();
            return 0;
          }
          paintChanged(graphics, selectedIndex, prevSelected);
        }
        return 0;

      case 7:
        // With m_constraints other than 16, caret 0 clears non-empty text or moves focus back when
        // empty. Elsewhere the input field takes the key.
        if (inputField.m_constraints != 16) {
          if (inputField.m_caretIdx == 0) {
            if (!inputField.isEmpty()) {
              inputField.reset();
              break;
            }
            if (selectedIndex > 0) {
              handleKey(5);
              return 0;
            }
            return 2;
          }
          inputField.handleKey(7);
          break;
        }

        if (selectedIndex > 0) {
          handleKey(5);
          return 0;
        }
        return 2;

      default:
        // Results 1 and 2 from the input field move focus to the next or previous item.
        switch (inputField.handleKey(key)) {
          default:
            break;
          case 1:
            handleKey(6);
            return 0;
          case 2:
            handleKey(5);
            return 0;
        }
        break;
    }

    paintChanged(graphics, selectedIndex, selectedIndex);
    return 0;
  }

  private void saveCurrentValue() {
    // Text is copied into the item only while m_state is non-zero.
    if (0 != inputField.m_state) {
      getCurrentItem().setValue(inputField.getText());
    }
  }

  private final FormItem getCurrentItem() {
    return items[selectedIndex];
  }

  private final Event getItemDef(int index) {
    return model.fields[items[index].index];
  }

  private void refreshLayout() {
    // The command set is rebuilt from the field's branch events plus the mode commands.
    inputField.deactivate();
    final FormItem item = getCurrentItem();
    final Event fieldDef = getItemDef(selectedIndex);

    canvas.removeDuplicateCommands();

    // refresh branch controls
    Event[] controls = fieldDef.branches;
    if (controls != null) {
      for (int i = 0; i < controls.length; i++) {
        addCommand(controls[i].build(i));
      }
    }

    // The editor sits one title line below the item top, or two when the label wraps, matching
    // FormItem's height rule.
    int initMargin = canvas.titleHeight;
    if (FormItem.getSplitIndex(item) < item.label.length()) {
      initMargin += canvas.titleHeight;
    }

    if (item.type == 2) {
      addCommand(nextValueCommand);
      inputField.configureList(Display.getBodyX(), getItemScreenY(selectedIndex) + initMargin, canvas.getWidth(),
          canvas.itemHeight, FormItem.getChoices(item));
      TextInputField.selectListItem(StringUtil.indexOfExact(FormItem.getChoices(item), item.value));
    } else if (item.isSelectable()) {

      // Read-only items use mode 16. Editable ones start at 2 for constraint bit 2, otherwise 1
      // (129 with bit 0x100000), then take the same extra bits setModel gave the flags.
      int inputMode = 16;
      if (item.isEditable()) {

        int constraints = fieldDef.getSecondNavigator();

        if ((constraints & 2) != 0) {
          inputMode = 2;
        } else {
          inputMode = 1;
          if ((constraints & 0x100000) != 0) {
            inputMode = 129;
          }
        }

        if ((constraints & 0x410000) == 0x410000) {
          inputMode |= 40;
        } else if ((constraints & 0x810000) == 0x810000) {
          inputMode |= 72;
        } else if ((constraints & 0x10000) == 0x10000) {
          inputMode |= 8;
        }

        if ((inputMode & 1) != 0) {
          addCommand(numericMode);
          addCommand(symbolMode);
          addCommand(textMode);
        }

        // update soft-keys
        if (Display.deleteOnRightKey && canvas.selectedCommand != deleteCommand) {
          addCommand(canvas.selectedCommand);
          canvas.selectedCommand = deleteCommand;
          canvas.setForceRepaint(true);
        }
      }
      inputField.configureText(Display.getBodyX(), getItemScreenY(selectedIndex) + initMargin, canvas.getWidth(),
          canvas.itemHeight, fieldDef.getFirstNavigator(), item.value, inputMode, false);
    }

  }

  private int getItemScreenY(int index) {
    int result;
    final int height = canvas.getBodyHeight();
    // Follows paint's layout. In reverse mode it subtracts heights from the body bottom down to
    // index, so result ends at that item's top.
    if (scrollDown) {
      result = 0;
      for (int i = topIndex; i < itemCount; i++) {
        if (i == index)
          break;
        result += items[i].height;
        if (result >= height) {
          Logger.assertTrue(false, "getItemScreenY: item is outside page");
          break;
        }
      }
    } else {
      result = height;
      for (int i = topIndex; i >= 0; i--) {
        result -= items[i].height;
        if (result <= 0) {
          Logger.assertTrue(false, "getItemScreenY: item is outside page");
          break;
        }
        if (i == index)
          break;
      }

    }
    return canvas.getBodyY() + result;
  }

  public final void paint(Graphics g) {
    int item_top = 0;

    final int height = canvas.getBodyHeight();
    final int screen_top = canvas.getBodyY();

    // Forward mode stops once the drawn height reaches the body. Reverse mode stops once an item's
    // top reaches the body top.
    if (scrollDown) {
      for (int i = topIndex; i < itemCount; i++) {
        FormItem item = items[i];
        item.paint(g, screen_top + item_top, i == selectedIndex, false);
        item_top += item.height;

        if (item_top >= height) {
          break;
        }
      }
    } else {
      int j = height;
      for (int i = topIndex; i >= 0; i--) {
        FormItem item = items[i];
        item_top = j - item.height;
        item.paint(g, screen_top + item_top, i == selectedIndex, false);
        j -= item.height;

        if (item_top <= 0)
          break;
      }
    }

    requestFlush(g);
  }

  // paint only two elements
  private void paintChanged(final Graphics g, final int selected, final int previous) {
    // Uses paint's layout but draws only the selected and previous items, with fast set so each
    // clears its background; equal indexes redraw one item.
    int item_top = 0;

    final int height = canvas.getBodyHeight();
    final int screen_top = canvas.getBodyY();

    if (scrollDown) {
      for (int i = topIndex; i < itemCount; i++) {
        FormItem item = items[i];
        if (i == selected || i == previous) {
          item.paint(g, screen_top + item_top, (i == selected), true);
        }
        item_top += item.height;

        if (item_top >= height) {
          break;
        }
      }
    } else {
      int j = height;
      for (int i = topIndex; i >= 0; i--) {
        FormItem item = items[i];
        item_top = j - item.height;
        if (i == selected || i == previous) {
          item.paint(g, screen_top + item_top, (i == selected), true);
        }
        j -= item.height;

        if (item_top <= 0)
          break;
      }
    }

    requestFlush(g);
  }

  // new item is applied to be appended
  private FormItem newTextItem(String label, String text, int flags, int idx) {
    // Types: 0 text, 1 label, 2 choice; FormItem's isSelectable and paint use these codes.
    return new FormItem(this, 0, makeLabel(label), text, EMPTY_STRINGS, flags, idx);
  }

  private FormItem newLabelItem(String text, int idx) {
    return new FormItem(this, 1, "", text, EMPTY_STRINGS, 0, idx);
  }

  private FormItem newChoiceItem(String label, String[] choices, int flags, int idx) {
    return new FormItem(this, 2, makeLabel(label), "", choices, flags, idx);
  }

  public final void onTick(long tick) {
    if (inputField.updateTimers(tick)) {
      paintChanged(canvas.canvasGraphics, selectedIndex, selectedIndex);
    }

  }

  public final int getContentHeight() {
    int result = 0;
    for (int i = 0; i < itemCount; ++i) {
      result += items[i].height;
    }
    return result;
  }

  public final void onResize() {
    refreshLayout();
    updateScrollBar();
  }

  private int countVisibleItems() {
    final int height = canvas.getBodyHeight();
    int accumulator = 0;
    int i;
    final int step = scrollDown ? 1 : -1;
    final int last = scrollDown ? itemCount - 1 : 0;
    // Counts items fully inside the body from topIndex. Example: body 100, items of 30, topIndex
    // 4, forward: 30, 60, 90, then 120 at item 7, so i steps back to 6 and the count is 3.
    for (i = topIndex;; i += step) {
      if ((accumulator += items[i].height) > height) {
        i -= step;
        break;
      }
      if (i == last)
        break;
    }

    return (i - topIndex) * step + 1;
  }

  private void updateScrollBar() {
    final int count = countVisibleItems();
    if (count < itemCount) {
      // In reverse mode topIndex is the bottom item, so the first visible item is topIndex + 1 -
      // count.
      final int topIndex = scrollDown ? this.topIndex : (this.topIndex + 1 - count);
      canvas.setOverlay(topIndex, count, itemCount);
    } else {
      canvas.hideOverlay();
    }
  }

  private boolean checkOutsideWindow() {

    // Returns whether topIndex or scrollDown changed. A selection before the anchored item becomes
    // the anchor. A selection beyond the last fully visible item flips the direction and anchors
    // on it at the opposite edge.
    if (scrollDown) {
      // above viewport
      if (selectedIndex < topIndex) {
        topIndex = selectedIndex;
        return true;
      }
    } else {
      // below viewport
      if (selectedIndex > topIndex) {
        topIndex = selectedIndex;
        return true;
      }
    }

    final int step = scrollDown ? 1 : -1;
    int itemsHeight = 0;
    int i;
    int last;
    final int viewportHeight = canvas.getBodyHeight();

    for (i = topIndex, last = scrollDown ? (itemCount - 1) : 0;; i += step) {
      itemsHeight += (items[i]).height;
      if (itemsHeight > viewportHeight) {
        break;
      }
      if (i == selectedIndex) {
        return false;
      } else if (i == last) {
        // we did not find mSelectedItem
        Logger.assertTrue(false, "DisplayMenuCanvas.checkOutsideWindow. Incorrect mSelectedItem.");
        return false;
      }
    }
    // i is now the last item that fully fits.
    i -= step;

    // mSelectedItem beyond i
    if (scrollDown) {
      if (selectedIndex > i) {
        topIndex = selectedIndex;
        scrollDown = false;
        return true;
      }
    } else {
      if (selectedIndex < i) {
        topIndex = selectedIndex;
        scrollDown = true;
        return true;
      }
    }
    return true;
  }

  static public void _touch() {
  }

  public static TextInputField getInputField(DisplayForm form) {
    return form.inputField;
  }
}
