/*
 * Shows a scrollable menu of up to 60 rows on a canvas panel, built from a screen definition.
 * setModel either turns the bound domain object's children into rows, with optional previous-page
 * and next-page rows when the object is paged, or copies the model's static items. Each row keeps
 * its text, an optional image, a font, its line-break positions and a hot-key id in parallel
 * arrays indexed by row. computeWindow and scrollToSelection keep topIndex and scrollDown in step
 * with the selection, and paint draws from that window. Key presses and commands resolve the
 * selected row to an item and dispatch it through Display.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas
    extends Panel {
    /**
     * Holds one Event per data row, excluding the page rows; adjustIndex converts a screen row
     * into an index here.
     */
    public Event[] visibleItems;

    /**
     * These are the model's commands, registered on the canvas by position and matched against
     * incoming MenuCommands in executeCommand.
     */
    public Event[] commands;

    public String emptyText;

    /**
     * This and the following per-row arrays are parallel, indexed by row, and sized for the 60-row
     * limit asserted in appendItem.
     */
    private final Image[] images;

    private final String[] texts;

    /**
     * Holds the character index where each row's first line ends, which is also where the second
     * line starts.
     */
    private final short[] textStarts;

    /**
     * Holds the end of each row's second line, or 0 when the row fits on one line.
     */
    private final short[] textEnds;

    private final boolean[] truncated;

    private final int[] fontIds;

    /**
     * Holds each row's hot-key id, or -1 when the row has no prefix; indexOfCommandId searches
     * this array.
     */
    private final byte[] commandIds;

    private int rowCount;

    private int selectedIndex;

    /**
     * When scrollDown is true, this is the first row drawn from the top of the body; when it is
     * false, it is the last row, drawn upward from the bottom.
     */
    private int topIndex;

    private boolean scrollDown;

    /**
     * This is the next automatic hot-key id; clearItems resets it to 2.
     */
    private int nextCommandId;

    /**
     * Set by updateScrollBar when not every row fits; paintItem then draws a narrower highlight.
     */
    private boolean overflows;

    /**
     * A single buffer shared by all instances; appendItem resets its length before each use.
     */
    private static final StringBuffer textBuilder;

    public MenuCanvas(Display display) {
        super(display);
        this.images = new Image[60];
        this.texts = new String[60];
        this.textStarts = new short[60];
        this.textEnds = new short[60];
        this.truncated = new boolean[60];
        this.fontIds = new int[60];
        this.commandIds = new byte[60];
    }

    /**
     * The old rows are cleared and the commands registered before any row is appended, and soft
     * keys are assigned last.
     */
    public final void setModel(ScreenDef model) {
        this.canvas.resetMenu();
        this.model = model;
        this.domain = this.model.getBindingValue();
        this.setTitle(RequestHandler.processKeys(this.model.title, this.domain));
        this.commands = model.getCommands();
        this.emptyText = ">> No Items <<";
        // This is null when the bound domain object is missing or is not a PersistentPaged.
        PersistentPaged pagedNode = this.getCurrentNode();
        if (pagedNode != null) {
            pagedNode.updatePageInfo();
        }
        this.clearItems();
        for (int i = 0; this.commands != null && i < this.commands.length; ++i) {
            this.canvas.addCommand(this.commands[i].build(i));
        }
        PersistentStore boundObject = RequestHandler.getDomainObject(this.domain);
        // In style 1, model item 0 is a template event copied for every child entry, and items 1
        // and 2 may override the page-row labels.
        if (model.style == 1) {
            int slotValue = model.getSlotValue();
            PersistentStore[] entries = RequestHandler.getChildren(this.domain, slotValue);
            Event event = (Event) StringUtil.getAt(model.items, 0);
            if (entries != null && event != null) {
                Logger.assertTrue(boundObject != null,
                        new StringBuffer().append("bindobjid ").
                        append(this.domain).
                        append(" not found").toString());
                Logger.assertTrue(entries != null, "objs=null");
                String description = event.description;
                RequestHandler.resolveKey(description, this.domain);
                String labelKey = event.label;
                String subjectKey = event.subject;
                this.canvas.commandsEnabled = true;
                // The previous-page row always takes hot-key id 11; model item 1 replaces its
                // default label only when its info is 24.
                if (pagedNode != null && pagedNode.hasPrevPage()) {
                    Event prevEvent = (Event) StringUtil.getAt(model.items, 1);
                    String prevLabel = "<<prev $prevpageinf$";
                    if (prevEvent != null && prevEvent.info == 24) {
                        prevLabel = prevEvent.label;
                    }
                    prevLabel = RequestHandler.processKeys(prevLabel);
                    this.appendItem(prevLabel, null, 0, 11);
                }
                int count = entries.length;
                this.visibleItems = new Event[count];
                for (int i = 0; i < count; ++i) {
                    Image image = Display.loadImage(entries[i]
                                                    .getDisplayName());
                    String label = StringUtil.
                        trimToEmpty(entries[i].
                                    getAttributeMapped(labelKey));
                    String subject = entries[i].
                        getAttributeMapped(subjectKey);
                    this.visibleItems[i] = Event.copy(event);
                    this.visibleItems[i].value = i;
                    this.visibleItems[i].label = label;
                    this.visibleItems[i].description = description;
                    this.visibleItems[i].subject = subject;
                    // A row with an image gets -1, meaning no prefix; otherwise it takes the
                    // template's hotKey, where 0 requests an automatic id.
                    byte hotKey = image != null ? -1 : event.hotKey;
                    // Read-only entries use font 1.
                    this.appendItem(label, image,
                                    entries[i].isReadOnly() ? 1 : 0,
                                    hotKey);
                }
                if (pagedNode != null) {
                    // The page count is rounded up: count 45 with pageSize 10 gives 54 / 10 = 5
                    // pages, and pageStart 20 reports page 2.
                    int pages = (pagedNode.count + (pagedNode.pageSize - 1)) /
                        pagedNode.pageSize;
                    this.canvas.setProgress(pagedNode.pageStart /
                                                  pagedNode.pageSize,
                                                  pages);
                    if (pagedNode.hasNextPage()) {
                        event = (Event) StringUtil.getAt(model.items, 2);
                        String nextLabel = ">>next $nextpageinf$";
                        if (event != null && event.info == 25) {
                            nextLabel = event.label;
                        }
                        nextLabel = RequestHandler.processKeys(nextLabel);
                        // The next-page row takes hot-key id 13; model item 2 supplies its label
                        // only when its info is 25.
                        this.appendItem(nextLabel, null, 0, 13);
                    }
                }
            } else {
                // With no children or no template, one placeholder row is shown and commands are
                // disabled; the bound object may supply slot-specific empty text.
                this.visibleItems = Event.NO_EVENTS;
                if (boundObject != null) {
                    this.emptyText = boundObject.getEmptyLabel(slotValue);
                }
                this.appendItem(this.emptyText, null, 0, -1);
                this.canvas.commandsEnabled = false;
            }
        } else {
            // Outside style 1, each model item is copied and its label has its keys processed
            // against the domain.
            this.visibleItems = new Event[model.items.length];
            for (int i = 0; i < model.items.length; ++i) {
                this.visibleItems[i] = Event.copy(model.items[i]);
                this.visibleItems[i].label =
                        RequestHandler.processKeys(this.visibleItems[i].
                        label,
                        this.domain);
                RequestHandler.resolveKey(this.visibleItems[i].description,
                                         this.domain);
                this.appendItem(this.visibleItems[i].label, null, 0,
                                this.visibleItems[i].hotKey);
            }
        }
        this.canvas.assignSoftKeys();
    }

    // Maps a row to an item index: -1 is the "previous page" row, -2 the "next page" row.
    private int adjustIndex(int row) {
        // With both page rows and rowCount 12, row 0 gives -1, row 11 gives -2 and row 5 gives
        // item 4.
        if (this.model.style == 1) {
            PersistentPaged persistentPaged = this.getCurrentNode();
            if (persistentPaged != null) {
                int lastRow = this.rowCount - 1;
                if (persistentPaged.hasPrevPage() && row == 0) {
                    return -1;
                }
                if (persistentPaged.hasNextPage() && row == lastRow) {
                    return -2;
                }
                if (persistentPaged.hasPrevPage()) {
                    return row - 1;
                }
            }
        }
        return row;
    }

    /**
     * A select, meaning opcode 4 or the back command, on a page row switches pages and returns
     * early. Every other case resolves the matching model command and the selected item and passes
     * them to Display.doEvent.
     */
    public final void executeCommand(MenuCommand menuCommand) {
        byte opcode = menuCommand.opcode;
        boolean isSelect = opcode == 4 || menuCommand == Display.backCommand;
        int row = this.getSelectedIndex();
        int index = this.adjustIndex(row);
        PersistentPaged pagedNode = this.getCurrentNode();
        if (pagedNode != null) {
            try {
                boolean toPrevPage = isSelect && index == -1;
                boolean toNextPage = isSelect && index == -2;
                if (toPrevPage || toNextPage) {
                    // Previous page uses the index just before pageStart; next page uses the first
                    // index after the current page. The assert expects it to lie in 0 to
                    // count - 1.
                    int childIndex = pagedNode.pageStart - 1;
                    // With pageStart 20 and pageSize 10, the previous page uses child 19 and the
                    // next page uses child 30.
                    if (toNextPage) {
                        childIndex = pagedNode.pageStart + pagedNode.pageSize;
                    }
                    Logger.
                        assertTrue(childIndex >= 0 &&
                                   childIndex < pagedNode.count,
                                   "DisplayMenuCanvas.commandAction(): wrong nextIndex");
                    // The child and its id are read before the page load is requested, and then
                    // stored as "Email" and $selmid$.
                    PersistentStore child = pagedNode.getChildSafely(childIndex);
                    String childId = pagedNode.getIdAt(childIndex);
                    if (toPrevPage) {
                        this.canvas.loadPrevPage(pagedNode);
                    } else if (toNextPage) {
                        this.canvas.loadNextPage(pagedNode);
                    }
                    Logger.assertTrue(child != null,
                                      "DisplayMenuCanvas.commandAction(): child can't be null");
                    RequestHandler.putObject("Email", child);
                    PersistentStore.setGlobal("$selmid$", childId);
                    return;
                }
            } catch (Exception exception) {
                Logger.logErrorWith("DisplayMenuCanvas.commandAction Exception",
                                    exception);
                Display.dataErrorMessage = exception.getMessage();
                Display.pushEvent(196610);
                return;
            }
        }
        // The raw screen row is saved, not the adjusted item index.
        Panel.saveSelectedIndex(row);

        Event command = null;
        for (int i = 0; i < this.commands.length; ++i) {
            // A select takes the first command with code 4; any command whose label equals the
            // MenuCommand's label also matches.
            if (isSelect && this.commands[i].code == 4 || menuCommand.label.equals(this.commands[i].label)) {
                command = this.commands[i];
                break;
            }
        }
        Logger.assertTrue(command != null,
                          new StringBuffer().append("Command ").
                          append(menuCommand.label).
                          append(", ctyp ").
                          append(opcode).
                          append(" not found").toString());
        if (opcode == 8) {
            // Opcode 8 does nothing on a page row, since there is no item to act on.
            if (index < 0) {
                return;
            }
        }
        Event event = null;
        if (isSelect || opcode == 8) {
            if (this.visibleItems == null || this.visibleItems.length == 0) {
                return;
            }
            if (index >= this.visibleItems.length) {
                Logger.logError("selection not found");
                return;
            }
            event = this.visibleItems[index];
            // The global named by the item's description is set to its subject before dispatch;
            // setSelectedIndex later compares these to restore the selection.
            PersistentStore.setGlobal(this.visibleItems[index].description,
                                      this.visibleItems[index].subject);
        }
        // event stays null for commands other than select and opcode 8.
        Display.getInstance().doEvent(command, event);
    }

    /**
     * Picks the starting selection: the first entry whose translated description equals its
     * subject. If none matches and index is -1, it picks the first item whose navigator 10 is
     * non-zero, else row 0.
     */
    public final void setSelectedIndex(int index) {
        for (int i = 0; i < this.visibleItems.length; ++i) {
            String description;
            if ((description = this.visibleItems[i].description) == null) continue;
            String value = RequestHandler.resolveKey(description, this.domain);
            String subject = this.visibleItems[i].subject;
            if (value == null || subject == null || !value.equals(subject)) continue;
            index = i;
            PersistentPaged pagedNode;
            if ((pagedNode = this.getCurrentNode()) != null &&
                pagedNode.hasPrevPage()) {
                // When a previous-page row occupies row 0, item i sits on row i + 1.
                ++index;
            }
            break;
        }
        if (index == -1) {
            index = 0;
            for (int i = 0; i < this.visibleItems.length; ++i) {
                if (this.visibleItems[i].getNavigatorAt(10) == 0) {
                    continue;
                }
                index = i;
                break;
            }
        } else if (index >= this.rowCount) {
            // A matched row past the end is clamped to the last row.
            index = this.rowCount - 1;
        }
        Logger.
            assertTrue(index >= 0 && index < this.rowCount, "setSelectedIndex: wrong idx");
        this.computeWindow(index);
        this.updateScrollBar();
    }

    /**
     * Lays out the window around row index. First it walks down about half a screen, then it walks up
     * until the height runs out, to find where drawing starts.
     */
    private void computeWindow(int index) {
        // Example with body height 100 and rows 20 high, selecting row 3: the first loop walks
        // rows 3, 4 and 5 (used 20, 40, 60 > 50) and stops at 5. The second loop subtracts from
        // 100 going up from row 5 until row 0 drives it to -20, so topIndex becomes 1 and rows 1
        // to 5 are drawn top-down.
        this.selectedIndex = index;
        this.scrollDown = true;
        int height = this.canvas.getBodyHeight();
        int half = height / 2;
        int used = 0;
        int i = this.selectedIndex;
        do {
            used += this.getRowHeight(i);
            // Reaching the last row switches to bottom-up drawing anchored on that row; the second
            // loop then changes topIndex only if it reaches row 0.
            if (i == this.rowCount - 1) {
                this.scrollDown = false;
                this.topIndex = this.rowCount - 1;
                break;
            }
            if (used <= half) {
                ++i;
                continue;
            }
            break;
        } while (true);

        while (true) {
            if ((height -= this.getRowHeight(i)) < 0) {
                ++i;
                if (this.scrollDown) {
                    this.topIndex = i;
                }
                return;
            }
            if (i == 0) {
                this.scrollDown = true;
                this.topIndex = 0;
                return;
            }
            --i;
        }
    }

    /**
     * Command id 0 asks for the next automatic id, which
     * starts at 2 and stops after 10; later rows get -1, meaning no hot-key prefix.
     */
    private void appendItem(String text, Image image, int fontId, int commandId) {
        Logger.assertTrue(this.rowCount < 60, "Menu overflow");
        Logger.assertTrue(text != null, "append: text=null");
        if (commandId == 0) {
            // Automatic ids run 2, 3 and so on up to 10, which covers nine rows; after that
            // nextCommandId is 11 and rows get -1.
            commandId = this.nextCommandId > 10 ? -1 : this.nextCommandId++;
        }
        if (commandId != -1) {
            textBuilder.setLength(0);
            textBuilder.append(Event.toHotKeyChar(commandId));
            textBuilder.append(' ');
            textBuilder.append(text);
            text = textBuilder.toString();
        }
        // Ids stay within byte range, since the largest one used is 13.
        this.commandIds[this.rowCount] = (byte) commandId;
        // The available text width is reduced by the image width plus a 2-pixel gap.
        int width = this.canvas.getBodyWidth();
        if (image != null) {
            width -= image.getWidth() + 2;
        }
        // firstEnd is where the first line ends; secondEnd is where the second line ends, with room
        // left for "...". textEnds of 0 marks a single-line row.
        int firstEnd = Display.measureTextLines(Panel.getFont(fontId), text, 0, width, true, 20, true);
        int secondEnd = Display.measureTextLines(Panel.getFont(fontId), text, firstEnd,
                                  width - Display.stringWidth("...", fontId), false, 20, false);
        this.textStarts[this.rowCount] = (short) firstEnd;
        this.textEnds[this.rowCount] = (short) secondEnd;
        this.truncated[this.rowCount] = false;
        // The row is marked truncated only when a second line exists and stops before the end of
        // the text.
        if (secondEnd > 0 && secondEnd < text.length()) {
            this.truncated[this.rowCount] = true;
        }
        this.texts[this.rowCount] = text;
        this.images[this.rowCount] = image;
        this.fontIds[this.rowCount] = fontId;
        ++this.rowCount;
    }

    private int getSelectedIndex() {
        Logger.assertTrue(this.selectedIndex >= 0 &&
                          this.selectedIndex < this.rowCount,
                          "getSelectedIndex - wrong selectedItem");
        return this.selectedIndex;
    }

    private void clearItems() {
        for (int i = 0; i < this.rowCount; ++i) {
            this.texts[i] = null;
            this.images[i] = null;
        }
        // The other per-row arrays are not cleared, because appendItem overwrites every slot it
        // uses.
        this.rowCount = 0;
        this.selectedIndex = 0;
        this.nextCommandId = 2;
    }

    /**
     * The height is the font height, doubled for two-line rows, plus a gap from
     * Display.percentOf(20, height) computed on the single-line height. The layout code does not
     * include the 2-pixel margin that paint adds.
     */
    private int getRowHeight(int row) {
        int height = Panel.getFont(this.fontIds[row]).getHeight();
        int gap = Display.percentOf(20, height);
        if (this.textEnds[row] > 0) {
            height <<= 1;
        }
        return height + gap;
    }

    public final void paint(Graphics graphics) {
        int height = this.canvas.getBodyHeight();
        int top = this.canvas.getBodyY();
        int offset = 0;
        // a row cut at either end of the list stays out of the status line and the soft key bar
        graphics.setClip(0, top, this.canvas.getWidth(), height);
        // Top-down drawing starts at topIndex and stops once the accumulated offset fills the
        // body.
        if (this.scrollDown) {
            for (int row = this.topIndex; row < this.rowCount; ++row) {
                this.paintItem(graphics, row, offset + top, row == this.selectedIndex);
                int margin = 0;
                if (Settings.enabled) {
                    margin = 2;
                }
                offset += this.getRowHeight(row) + margin;
                if (offset >= height) {
                    return;
                }
            }
        } else {
            // Bottom-up drawing stacks rows from topIndex down to row 0, starting at the body
            // bottom, and stops once a row reaches the top.
            int bottom = height;
            for (int i = this.topIndex; i >= 0; --i) {
                int margin = 0;
                if (Settings.enabled) {
                    margin = 2;
                }
                bottom -= this.getRowHeight(i) + margin;
                this.paintItem(graphics, i, bottom + top, i == this.selectedIndex);
                if (bottom <= 0) {
                    return;
                }
            }
        }
    }

    private void paintItem(Graphics graphics, int row, int y, boolean selected) {
        int margin = 0;
        if (Settings.enabled) {
            margin = 2;
        }
        int height = this.getRowHeight(row) + margin;
        int x = Display.getBodyX();
        if (selected) {
            // The highlight colour depends on whether the canvas menu is showing, and the text
            // colour below is chosen to contrast with it.
            graphics.setColor(this.canvas.showingMenu ? Display.COLOR_ALT : 4007035);
            if (this.overflows) {
                // When rows overflow, the highlight spans only the body width plus 2 instead of
                // the full canvas width.
                graphics.fillRect(0, y, this.canvas.getBodyWidth() + 2,
                                  height);
                if (Settings.enabled) {
                    Display.drawButtonFrame(graphics, 0, y,
                                          this.canvas.getBodyWidth() + 2, height,
                                          this.canvas.showingMenu);
                }
            } else {
                graphics.fillRect(0, y, this.canvas.getWidth(),
                                  height);
                if (Settings.enabled) {
                    Display.drawButtonFrame(graphics, 0, y,
                                          this.canvas.getWidth(),
                                          height, this.canvas.showingMenu);
                }
            }
        }
        Image image = this.images[row];
        int fontHeight = Panel.getFont(this.fontIds[row]).getHeight();
        if (image != null) {
            int imageY = y + fontHeight / 2;
            // Anchor 6 is Graphics.LEFT | Graphics.VCENTER, which centres the image on the middle
            // of the first text line.
            graphics.drawImage(image, x, imageY, 6);
            x += image.getWidth() + 2;
        }
        if (selected) {
            graphics.setColor(this.canvas.showingMenu ? 4007035 : 16777215);
        } else {
            graphics.setColor(4007035);
        }
        String text = this.texts[row];
        // The first line draws characters 0 to textStarts; anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        Display.drawSubstringFont(graphics, this.fontIds[row], text,
                         0, this.textStarts[row], x + margin,
                         y + 1 + margin, 20);
        // The second line is drawn one font height lower, from textStarts to textEnds, with "..."
        // added when the row was truncated.
        if (this.textEnds[row] > 0) {
            text =
                    text.substring(this.textStarts[row],
                    this.textEnds[row]);
            if (this.truncated[row]) {
                text = new StringBuffer().append(text).append("...")
                        .
                        toString();
            }
            Display.drawText(graphics, this.fontIds[row], text,
                             x + margin, y + 1 + fontHeight + margin,
                             20);
        }
    }

    /**
     * Handles a key code. It returns 0 when the key was handled, 1 when the caller may handle it,
     * and 2 for key 7.
     */
    public final int handleKey(int key) {
        int result = 0;
        PersistentPaged pagedNode = this.getCurrentNode();
        switch (key) {
            case 2:
                this.executeCommand(Display.backCommand);
                return result;
            case 5:
                // Moving onto the previous-page row at row 0 disables commands, because that row
                // has no item.
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    if (this.scrollToSelection()) {
                        this.updateScrollBar();
                    }
                    if (pagedNode != null) {
                        this.canvas.commandsEnabled =
                                !(pagedNode.hasPrevPage() &&
                                  this.selectedIndex == 0);
                    }
                    return result;
                }
                if (pagedNode != null &&
                    pagedNode.hasPrevPage()) {
                    // Pressing up on the top row with a previous page available moves to that page
                    // through executeCommand.
                    this.executeCommand(Display.backCommand);
                    return result;
                }
                result = 1;
                return result;
            case 6:
                if (this.selectedIndex < this.rowCount - 1) {
                    ++this.selectedIndex;
                    if (this.scrollToSelection()) {
                        this.updateScrollBar();
                    }
                    if (pagedNode != null) {
                        // Likewise, moving onto the next-page row as the last row disables
                        // commands.
                        this.canvas.commandsEnabled =
                                !(pagedNode.hasNextPage()
                                  && this.selectedIndex == this.rowCount - 1);
                    }
                    return result;
                }
                // Pressing down on the last row with a next page available switches to that page
                // through the select path.
                if (pagedNode != null &&
                    pagedNode.hasNextPage()) {
                    this.executeCommand(Display.backCommand);
                }
                return result;
            case 7:
                result = 2;
                return result;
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
            case 18:
            case 19: {
                // Keys 8 to 17 map to ids 1 to 10, so key 10 maps to id 3; key 18 maps to 11
                // (previous page) and key 19 to 13 (next page).
                int commandId = key == 18 ? 11 : (key == 19 ? 13 : key - 8 + 1);
                int row = this.indexOfCommandId(commandId);
                if (row != -1) {
                    // A matched row is selected and the window recomputed before the command is
                    // executed as a select.
                    this.computeWindow(row);
                    this.canvas.enterMenu();
                    this.executeCommand(Display.backCommand);
                    return result;
                }
                // Only an unmatched key 18 lets the caller handle the key.
                if (key == 18) {
                    result = 1;
                    return result;
                }
                return result;
            }
        }
        return result;
    }

    /**
     * Returns true when topIndex or scrollDown changed. If the selection moved past the anchor
     * row, it becomes the anchor. Otherwise the loop walks from the anchor toward the far end and,
     * if the selection lies beyond the rows that fit, anchors at the selection and flips the
     * drawing direction.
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
        int last = this.scrollDown ? this.rowCount - 1 : 0;
        int i = this.topIndex;
        while (true) {
            used += this.getRowHeight(i);
            if (used > height) {
                // lastVisible is the last row that fit before the height ran out.
                int lastVisible = i - step;
                if (this.scrollDown) {
                    if (this.selectedIndex > lastVisible) {
                        this.topIndex = this.selectedIndex;
                        this.scrollDown = false;
                    }
                } else if (this.selectedIndex < lastVisible) {
                    this.topIndex = this.selectedIndex;
                    this.scrollDown = true;
                }
                return true;
            }
            if (i == this.selectedIndex) {
                return false;
            }
            // Reaching the end of the list without meeting the selection means selectedIndex was
            // out of range.
            if (i == last) {
                Logger.assertTrue(false,
                                  "DisplayMenuCanvas.checkOutsideWindow. Incorrect mSelectedItem.");
                return false;
            }
            i += step;
        }
    }

    /**
     * Returns the first row with this id, or -1.
     */
    private int indexOfCommandId(int commandId) {
        for (int i = 0; i < this.rowCount; ++i) {
            if (this.commandIds[i] != commandId) continue;
            return i;
        }
        return -1;
    }

    /**
     * The total leaves out the 2-pixel per-row margin that paint adds.
     */
    public final int getContentHeight() {
        int height = 0;
        for (int i = 0; i < this.rowCount; ++i) {
            height += this.getRowHeight(i);
        }
        return height;
    }

    /**
     * Example with rows 20 high and body height 50: top-down from row 3, row 5 exceeds the height,
     * so i steps back to 4 and the count is (4 - 3) * 1 + 1 = 2. Bottom-up from row 9, row 7
     * exceeds, i becomes 8 and the count is (8 - 9) * -1 + 1 = 2.
     */
    private int countVisibleItems() {
        int height = this.canvas.getBodyHeight();
        int used = 0;
        int step = this.scrollDown ? 1 : -1;
        int last = this.scrollDown ? this.rowCount - 1 : 0;
        int i = this.topIndex;
        while (true) {
            used += this.getRowHeight(i);
            if (used > height) {
                i -= step;
                break;
            }
            if (i == last) {
                break;
            }
            i += step;
        }

        return (i - this.topIndex) * step + 1;
    }

    private void updateScrollBar() {
        int visible;
        if ((visible = this.countVisibleItems()) < this.rowCount) {
            this.overflows = true;
            int first = this.topIndex;
            if (!this.scrollDown) {
                // When drawing bottom-up, topIndex is the last visible row, so the first visible
                // row is topIndex + 1 - visible.
                first = this.topIndex + 1 - visible;
            }
            // The overlay receives the first visible row, the visible count and the total row
            // count.
            this.canvas.setOverlay(first, visible, this.rowCount);
        } else {
            this.overflows = false;
            this.canvas.hideOverlay();
        }
    }

    public final void onResize() {
        this.updateScrollBar();
    }

    private PersistentPaged getCurrentNode() {
        try {
            // A null domain object also yields null, because casting null does not throw.
            return (PersistentPaged) RequestHandler.getDomainObject(this.domain);
        }
        catch (ClassCastException classCastException) {
            return null;
        }
    }

    public static void _touch() {
    }

    static {
        // Starts with capacity 80; appendItem grows it as needed when building prefixed labels.
        textBuilder = new StringBuffer(80);
    }

    /**
     * Drops the row data and the item and command references; setModel must run again before the
     * menu is used.
     */
    public final void release() {
        this.clearItems();
        this.visibleItems = null;
        this.commands = null;
    }

}
