/*
 * Shows the address book as a paged list. Each page holds up to Settings.pageSize contact names,
 * with a PREV row first when earlier contacts exist and a NEXT row last when later ones do, and
 * each name is wrapped to at most two lines. selectedIndex, topIndex and scrollDown describe the
 * selection and the view, and setSelectedIndex, scrollToSelection, computeVisibleCount and paint
 * must all read them the same way. Typing a search key starts search mode: a background thread
 * polls the text every 400 ms and jumps to the matching contact, and onTick returns to the list
 * after 10 seconds without input. Selecting a name stores its absolute contact index as a global
 * and dispatches the screen's first event.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class AddressBookDisplay extends Panel implements Runnable {
   private static AddressBookDisplay instance;
   /**
    * Per-item caches filled by appendItem, capped at 60 rows. labelStart is where the first
    * wrapped line ends, labelEnd is where the second line ends or 0 when the text fits on one
    * line, and labelTruncated marks a second line shortened to make room for "...".
    */
   private final String[] labels = new String[60];
   private final short[] labelStart = new short[60];
   private final short[] labelEnd = new short[60];
   private final boolean[] labelTruncated = new boolean[60];
   private int itemCount;
   /**
    * Index of the first contact on the current page; paging moves it by pageSize, but setModel can
    * leave it off a page boundary.
    */
   private int pageOffset;
   /**
    * Anchor row of the view: with scrollDown true it is drawn at the top and later rows follow
    * downward, otherwise it is drawn at the bottom and earlier rows stack upward.
    */
   private int topIndex;
   private int rowGap;
   private Font font;
   private int lineHeight;
   private boolean scrollDown;
   private int selectedIndex;
   /**
    * Item positions of the NEXT and PREV rows, or -1 when the page has none.
    */
   private int nextIndex;
   private int prevIndex;
   private final TextInputField searchField;
   /**
    * 0 for list navigation, 1 while the search field is active; the search thread loops only while
    * this stays 1.
    */
   private int mode;
   /**
    * Time of the last search input, which onTick compares against a 10 second timeout.
    */
   private long lastInputTime;

   public AddressBookDisplay(Display display) {
      super(display);
      this.searchField = new TextInputField(display);
      this.pageOffset = 0;
      // Kept in a static so resetPaging can return the latest instance to the first page.
      instance = this;
   }

   public final void setModel(ScreenDef screen) {
      super.setModel(screen);
      AddressBook book = addressBook();
      // The stored page no longer exists, for example after deletions, so show the last pageSize
      // contacts. With 25 contacts, pageSize 10 and offset 30, the offset becomes 15 and the
      // selection 24, and rebuildMenu then clamps the selection to the item count.
      if (this.pageOffset >= book.getCount()) {
         this.pageOffset = book.getCount() - Settings.pageSize;
         if (this.pageOffset < 0) {
            this.pageOffset = 0;
         }

         this.selectedIndex = book.getCount() - 1;
         if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }
      }

      this.rebuildMenu();
      this.setMode(0);
   }

   public final void release() {
      this.mode = 0;
      this.searchField.release();
      this.clearItems();
   }

   /**
    * Clears and refills the rows for the page at pageOffset and records where PREV and NEXT
    * landed. With 25 contacts, pageSize 10 and offset 10, the rows are PREV, names 10 to 19 and
    * NEXT, so itemCount is 12, prevIndex 0 and nextIndex 11.
    */
   private void rebuildMenu() {
      this.clearItems();
      this.font = Display.fonts[0];
      this.lineHeight = this.font.getHeight();
      this.rowGap = Display.percentOf(20, this.lineHeight);
      this.nextIndex = -1;
      this.prevIndex = -1;
      AddressBook book = addressBook();
      if (book.getCount() == 0) {
         this.appendItem(">> No Contacts <<");
         // The placeholder row is not a contact, so commands are disabled; executeCommand also
         // returns early on an empty book.
         this.canvas.commandsEnabled = false;
      } else {
         this.canvas.commandsEnabled = true;
         if (this.pageOffset > 0) {
            this.prevIndex = this.itemCount;
            this.appendItem("<== PREV (Press *)");
         }

         int count;
         if ((count = book.getCount() - this.pageOffset) > Settings.pageSize) {
            count = Settings.pageSize;
         }

         StringsPack names = book.keyPack;

         int i;
         for(i = 0; i < count; ++i) {
            this.appendItem(names.getEntry(this.pageOffset + i));
         }

         if (this.pageOffset + count < book.getCount()) {
            this.nextIndex = this.itemCount;
            this.appendItem("NEXT (Press #) ==>");
         }
      }

      // A shorter page can leave the old selection past the end, so it is clamped to the last row.
      if (this.selectedIndex >= this.itemCount) {
         this.selectedIndex = this.itemCount - 1;
      }

      this.updateScroll();
      // The page count rounds up, so 25 contacts at 10 per page give 3 pages, and offset 10
      // reports page 1.
      int pages = (book.getCount() + Settings.pageSize - 1) / Settings.pageSize;
      this.canvas.setProgress(this.pageOffset / Settings.pageSize, pages);
   }

   /**
    * Drops the label references so the strings can be collected; the other caches are overwritten
    * on the next append.
    */
   private void clearItems() {
      for(int i = 0; i < this.itemCount; ++i) {
         this.labels[i] = null;
      }

      this.itemCount = 0;
      this.topIndex = 0;
   }

   public static void resetPaging() {
      if (instance != null) {
         instance.pageOffset = 0;
         instance.topIndex = 0;
         instance.selectedIndex = 0;
         instance.updateScroll();
      }
   }

   /**
    * While the search caret is past the start, the delete command sends key 7 through handleKey;
    * otherwise it leaves search mode. Opcodes 4 and 8 and the display's select command act on the
    * selected row, and every other command goes to Panel.
    */
   public final void executeCommand(MenuCommand command) {
      byte opcode = command.opcode;
      if (command == Panel.deleteCommand) {
         if (this.searchField.m_caretIdx != 0) {
            this.handleKey(7);
         } else {
            this.setMode(0);
         }
      } else {
         boolean isSelect = opcode == 4 || command == Display.selectCommand;

         if (!isSelect && opcode != 8) {
            super.executeCommand(command);
         } else {
            if (addressBook().getCount() == 0) {
               return;
            }

            int index;
            // Selecting the PREV or NEXT row turns the page instead of opening a contact.
            if ((index = this.selectedIndex) == this.prevIndex) {
               this.prevPage();
               return;
            }

            if (index == this.nextIndex) {
               this.nextPage();
               return;
            }

            // Converts the list row to an absolute contact index by skipping the PREV row and
            // adding the page offset: row 3 on a page with PREV at offset 10 gives 12.
            if (this.prevIndex >= 0) {
               --index;
            }

            index += this.pageOffset;
            Event event;
            (event = Event.copy(this.model.items[0])).type = 4;
            PersistentStore.setGlobal(event.description, "" + index);
            Panel.saveSelectedIndex(this.selectedIndex);
            this.canvas.doEvent(this.findEvent(command), event);
         }

      }
   }

   /**
    * Moves back one page, never below 0, and leaves the second-to-last row selected, which is the
    * last name when the page ends with NEXT.
    */
   private void prevPage() {
      this.pageOffset -= Settings.pageSize;
      if (this.pageOffset < 0) {
         this.pageOffset = 0;
      }

      this.rebuildMenu();
      this.canvas.commandsEnabled = true;
      this.setSelectedIndex(this.itemCount - 1);
      this.setSelectedIndex(this.itemCount - 2);
   }

   /**
    * Moves forward one page; the new page starts with the PREV row, so row 1 is its first name.
    */
   private void nextPage() {
      this.pageOffset += Settings.pageSize;
      Logger.assertTrue(this.pageOffset < addressBook().getCount(), "DisplayAddressBook.nextPage: wrong mPageOffset");
      this.rebuildMenu();
      this.canvas.commandsEnabled = true;
   
      this.setSelectedIndex(0);
      this.setSelectedIndex(1);
   }

   /**
    * Picks a topIndex that keeps the selection near the middle. It first walks down from the
    * selection, adding row heights until more than half the body is used, and anchors at the
    * bottom if it reaches the last row. It then walks up from there, subtracting heights from the
    * full body height, and anchors at row 0 if everything fits. Example with body 100, 20 rows of
    * height 20, selecting row 5: the down walk stops at row 7, the up walk overflows at row 2, so
    * topIndex becomes 3 and rows 3 to 7 show with row 5 in the middle.
    */
   public final void setSelectedIndex(int index) {
      if (index == -1) {
         index = 0;
      } else if (index >= this.itemCount) {
         index = this.itemCount - 1;
      }

      Logger.assertTrue(index >= 0 && index < this.itemCount, "setSelectedIndex: wrong idx");
      this.selectedIndex = index;
      this.scrollDown = true;
      int height = this.canvas.getBodyHeight();
      int half = height / 2;
      int used = 0;
      int item = this.selectedIndex;

      while(true) {
         used += this.itemHeight(item);
         if (item == this.itemCount - 1) {
            this.scrollDown = false;
            this.topIndex = this.itemCount - 1;
            break;
         }

         if (used > half) {
            break;
         }

         ++item;
      }

      int remaining = height;

      // Each row that still fits moves the candidate top up by one; reaching row 0 means the whole
      // prefix fits, so the view anchors at the top.
      while((remaining -= this.itemHeight(item)) >= 0) {
         if (item == 0) {
            this.scrollDown = true;
            this.topIndex = 0;
            break;
         }

         --item;
      }

      // The row that overflowed is not shown, so the top is the row after it; when the down walk
      // anchored at the bottom, topIndex stays on the last row.
      if (remaining < 0) {
         ++item;
         if (this.scrollDown) {
            this.topIndex = item;
         }
      }

      this.updateScroll();
   }

   /**
    * Measures where the first and second wrapped lines end at the body width and caches those
    * offsets as shorts. When the second line stops before the end of the text, two characters are
    * cut from it so paintItem can add "..." in their place.
    */
   private void appendItem(String text) {
      Logger.assertTrue(this.itemCount < 60, "Menu overflow");
      Logger.assertTrue(text != null, "append: text=null");
      int width = this.canvas.getBodyWidth();
      int firstEnd;
      firstEnd = Display.measureTextLines(this.font, text, 0, width, true, 40, true);
      int secondEnd = Display.measureTextLines(this.font, text, firstEnd, width, false, 40, true);
      this.labelStart[this.itemCount] = (short)firstEnd;
      this.labelEnd[this.itemCount] = (short)secondEnd;
      this.labelTruncated[this.itemCount] = false;
      if (secondEnd > 0 && secondEnd < text.length()) {
         this.labelTruncated[this.itemCount] = true;
         this.labelEnd[this.itemCount] -= 2;
      }

      this.labels[this.itemCount] = text;
      ++this.itemCount;
   }

   /**
    * One or two text lines plus the rowGap, which is 20 percent of the line height as
    * given to Display.percentOf.
    */
   private int itemHeight(int index) {
      int height = this.lineHeight;
      if (this.labelEnd[index] > 0) {
         height <<= 1;
      }

      height += this.rowGap;
      return height;
   }

   /**
    * Mode 0 resets the model when deleteOnRightKey is set. Mode 1 lays out the search field after
    * the "Search: " label in font 1, puts the delete command in the selected-command slot, and
    * starts a new thread running run, which ends once the mode leaves 1.
    */
   private void setMode(int newMode) {
      this.mode = newMode;
      if (newMode == 0) {
         if (Display.deleteOnRightKey) {
            super.setModel(this.model);
         }
      } else {
         int labelWidth = Display.fonts[1].stringWidth("Search: ");
         this.searchField.m_fontId = 1;
         this.searchField.configureText(2 + labelWidth, 2, this.canvas.getBodyWidth() - labelWidth, this.canvas.fontHeight, 40, "", 1, false);
         if (Display.deleteOnRightKey && this.canvas.selectedCommand != Panel.deleteCommand) {
            // The command that was in the slot stays reachable through addCommand.
            this.addCommand(this.canvas.selectedCommand);
            this.canvas.selectedCommand = Panel.deleteCommand;
         }

         (new Thread(this)).start();
         this.lastInputTime = System.currentTimeMillis();
      }
   }

   /**
    * Paints from the anchor: downward from the body top while scrollDown is set, otherwise upward
    * from the body bottom, stopping once the body height is filled. Each row takes its itemHeight
    * plus a margin of 2 when Settings.enabled is set.
    */
   public final void paint(Graphics g) {
      int height = this.canvas.getBodyHeight();
      int top = this.canvas.getBodyY();
      int offset = 0;
      int index;
      int margin;
      if (this.scrollDown) {
         for(index = this.topIndex; index < this.itemCount; ++index) {
            margin = 0;
            if (Settings.enabled) {
               margin = 2;
            }

            this.paintItem(g, index, offset + top, index == this.selectedIndex);
            if ((offset += this.itemHeight(index) + margin) >= height) {
               break;
            }
         }
      } else {
         int bottom = height;
         for(index = this.topIndex; index >= 0; --index) {
            margin = 0;
            if (Settings.enabled) {
               margin = 2;
            }

            bottom -= this.itemHeight(index) + margin;
            this.paintItem(g, index, bottom + top, index == this.selectedIndex);
            if (bottom <= 0) {
               break;
            }
         }
      }

   }

   public final void paintContent(Graphics g) {
      if (this.mode == 1) {
         this.canvas.drawTitle(g, "");
         Display.drawText(g, 1, "Search: ", 2, 2, 20);
         this.searchField.paint(g);
      } else {
         super.paintContent(g);
      }

   }

   /**
    * Fills a highlight behind the selected row, with a button frame when Settings.enabled is set.
    * It then draws characters 0 to labelStart as the first line and labelStart to labelEnd, plus
    * "..." when truncated, one line height below.
    */
   private void paintItem(Graphics g, int index, int y, boolean selected) {
      int margin = 0;
      if (Settings.enabled) {
         margin = 2;
      }

      int height = this.itemHeight(index) + margin * 2;
      int inset = Display.getBodyX();
      if (selected) {
         g.setColor(this.canvas.showingMenu ? Display.COLOR_ALT : 4007035);
         g.fillRect(0, y, this.canvas.getBodyWidth() + 2, height);
         if (Settings.enabled) {
            Display.drawButtonFrame(g, 0, y, this.canvas.getBodyWidth() + 2, height, this.canvas.showingMenu);
         }
      }

      if (selected) {
         g.setColor(this.canvas.showingMenu ? 4007035 : 16777215);
      } else {
         g.setColor(4007035);
      }

      Display.drawSubstringFont(g, 0, this.labels[index], 0, this.labelStart[index], inset + margin, y + 1 + margin, 20);
      if (this.labelEnd[index] > 0) {
         String secondLine = this.labels[index].substring(this.labelStart[index], this.labelEnd[index]);
         if (this.labelTruncated[index]) {
            secondLine = secondLine + "...";
         }

         Display.drawText(g, 0, secondLine, inset + margin, y + 1 + this.lineHeight + margin, 20);
      }

   }

   /**
    * In list mode, keys 5 and 6 move the selection toward the start or end and, from the first or
    * last row, turn the page when a PREV or NEXT row exists. Keys 18 and 19 jump pages, the listed
    * character keys enter search mode with the key as the first input, and keys 2 and 7 return 3
    * and 2; all other keys return 0. In search mode, navigation keys leave search and are handled
    * again in list mode, and editing keys go to the field and restart the idle timer.
    */
   public final int handleKey(int key) {
      int result = 0;
      if (this.mode == 0) {
         switch(key) {
         case 2:
            result = 3;
            break;
         case 5:
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
               if (this.scrollToSelection()) {
                  this.updateScroll();
               }

               // Commands are disabled while the PREV row is selected, as with the NEXT row below,
               // because those rows are not contacts.
               this.canvas.commandsEnabled = this.prevIndex == -1 || this.selectedIndex != 0;
            } else if (this.prevIndex != -1) {
               this.prevPage();
            }
            break;
         case 6:
            if (this.selectedIndex < this.itemCount - 1) {
               ++this.selectedIndex;
               if (this.scrollToSelection()) {
                  this.updateScroll();
               }

               this.canvas.commandsEnabled = this.nextIndex == -1 || this.selectedIndex != this.itemCount - 1;
            } else if (this.nextIndex != -1) {
               this.nextPage();
            }
            break;
         case 7:
            result = 2;
            break;
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 20:
            this.setMode(1);
            this.searchField.handleKey(key);
            break;
         case 18:
            // Acts only when the page has a PREV row; the selection moves onto that row before the
            // page turns.
            if (this.prevIndex >= 0) {
               this.setSelectedIndex(this.prevIndex);
               this.canvas.enterMenu();
               this.prevPage();
            }
            break;
         case 19:
            if (this.nextIndex >= 0) {
               this.setSelectedIndex(this.nextIndex);
               this.canvas.enterMenu();
               this.nextPage();
            }
         }
      } else {
         switch(key) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 18:
         case 19:
            this.setMode(0);
            return this.handleKey(key);
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 20:
            this.searchField.handleKey(key);
            this.lastInputTime = System.currentTimeMillis();
         }
      }

      return result;
   }

   /**
    * Sum of the row heights, without the paint margin.
    */
   public final int getContentHeight() {
      int total = 0;

      for(int i = 0; i < this.itemCount; ++i) {
         total += this.itemHeight(i);
      }

      return total;
   }

   /**
    * Jumps to the contact that indexOfKey returns for the typed prefix, stepping back to the last
    * contact when the result equals the count, and rebuilds the list when that contact is on
    * another page. Example with pageSize 10 and match 23: row 3 and page start 20, then row 4 once
    * the PREV row is counted. A row past the items is clamped to the last row, and the returned
    * index drops by one.
    */
   private int selectMatch(String prefix) {
      PersistentPaged book = RequestHandler.getAddressBook();
      int match;
      if ((match = book.indexOfKey(prefix)) == book.count) {
         --match;
      }

      int row = match % Settings.pageSize;
      int pageStart;
      if ((pageStart = match - row) != this.pageOffset) {
         this.pageOffset = pageStart;
         this.rebuildMenu();
      }

      row = this.prevIndex != -1 ? row + 1 : row;
      if (row >= this.itemCount) {
         --match;
         row = this.itemCount - 1;
      }

      this.setSelectedIndex(row);
      this.canvas.commandsEnabled = true;
      return match;
   }

   /**
    * Polls the search text every 400 ms and calls selectMatch only when the text changed; an
    * interrupt ends the loop.
    */
   public final void run() {
      String lastText = "";

      while(this.mode == 1) {
         try {
            Thread.sleep(400L);
         } catch (InterruptedException e) {
            break;
         }

         String text;
         if ((text = this.searchField.getText()) != null && text.compareTo(lastText) != 0) {
            this.selectMatch(text);
            lastText = text;
            this.requestRepaint();
         }
      }

   }

   /**
    * Ten seconds without search input return to list mode; otherwise the field's timers advance.
    */
   public final void onTick(long now) {
      if (this.mode == 1) {
         if (now > this.lastInputTime + 10000L) {
            this.setMode(0);
            this.requestRepaint();
         } else {
            this.searchField.updateTimers(now);
         }
      }
   }

   /**
    * Counts the rows that fit in the body, starting at topIndex and moving in the scroll
    * direction, and drops the row that overflows. Example: body 100, rows of 30, topIndex 2
    * scrolling down gives 30, 60, 90, then 120 at row 5, so rows 2 to 4 fit and the count is 3.
    */
   private int computeVisibleCount() {
      int height = this.canvas.getBodyHeight();
      int used = 0;
      int step = this.scrollDown ? 1 : -1;
      int last = this.scrollDown ? this.itemCount - 1 : 0;
      int index = this.topIndex;

      while(true) {
         if ((used += this.itemHeight(index)) > height) {
            index -= step;
         } else if (index != last) {
            index += step;
            continue;
         }

         return (index - this.topIndex) * step + 1;
      }
   }

   /**
    * The overlay needs the lowest visible index, so when painting upward from topIndex the first
    * row is topIndex + 1 - visible: topIndex 9 with 4 visible gives 6. When every row fits, the
    * overlay is hidden.
    */
   private void updateScroll() {
      int visible;
      if ((visible = this.computeVisibleCount()) < this.itemCount) {
         int first = this.topIndex;
         if (!this.scrollDown) {
            first = first + 1 - visible;
         }

         this.canvas.setOverlay(first, visible, this.itemCount);
      } else {
         this.canvas.hideOverlay();
      }

   }

   /**
    * Returns false when the selection is inside the visible window, as found by walking it; if the
    * selection lies behind the anchor, it becomes the new anchor and the result is true. If it
    * lies beyond the far edge, it becomes the anchor and the direction flips, so moving down past
    * the bottom anchors the selected row at the bottom and paints upward. The last branch returns
    * true with nothing changed.
    */
   private boolean scrollToSelection() {
      if (this.scrollDown) {
         if (this.selectedIndex < this.topIndex) {
            this.topIndex = this.selectedIndex;
            return true;
         }
      } else if (this.selectedIndex > this.topIndex) {
         this.topIndex = this.selectedIndex;
         return true;
      }

      int step = this.scrollDown ? 1 : -1;
      int height = this.canvas.getBodyHeight();
      int used = 0;
      int last = this.scrollDown ? this.itemCount - 1 : 0;
      int index = this.topIndex;

      while((used += this.itemHeight(index)) <= height) {
         if (index == this.selectedIndex) {
            return false;
         }

         if (index == last) {
            Logger.assertTrue(false, "DisplayAddressBook.checkOutsideWindow. Incorrect mSelectedItem.");
            return false;
         }

         index += step;
      }

      int lastVisible = index - step;
      if (this.scrollDown ? this.selectedIndex > lastVisible : this.selectedIndex < lastVisible) {
         this.topIndex = this.selectedIndex;
         this.scrollDown = !this.scrollDown;
         return true;
      } else {
         return true;
      }
   }

   public final void onResize() {
      this.updateScroll();
   }

   private static AddressBook addressBook() {
      return RequestHandler.getAddressBook();
   }

   public static void _touch() {
   }
}
