package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling menu list that keeps its rows in parallel fixed arrays of 60 slots, indexed by row;
 * rowCount marks how many slots are in use.
 */
public final class MenuCanvas
    extends Panel {
    public Event[] visibleItems;

    public Event[] items;

    public String emptyText;

    private final Image[] images;

    private final String[] texts;

    private final short[] textStarts;

    private final short[] textEnds;

    private final boolean[] truncated;

    private final int[] fontIds;

    private final byte[] commandIds;

    private int rowCount;

    private int selectedIndex;

    private int topIndex;

    private boolean scrollDown;

    private int nextCommandId;

    private boolean overflows;

    private static final StringBuffer textBuilder;

    /**
     * All per-row arrays share the capacity of 60 that appendItem asserts against, so a resize
     * must change every one together.
     */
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
     * Rebuilds every row from the model. Style 1 lists stored entries, with optional prev/next
     * page rows around them; any other style lists model.items directly.
     */
    public final void setModel(ScreenDef model) {
        this.canvas.resetMenu();
        this.model = model;
        this.domain = this.model.getBindingValue();
        this.setTitle(RequestHandler.processKeys(this.model.title, this.domain));
        this.items = model.getCommands();
        this.emptyText = ">> No Items <<";
        PersistentPaged pagedNode = this.getCurrentNode();
        if (pagedNode != null) {
            pagedNode.updatePageInfo();
        }
        // Rows are cleared before the title and command texts are set, so every row comes from
        // this call.
        this.clearItems();
        for (int i = 0; this.items != null && i < this.items.length; ++i) {
            this.canvas.addCommand(this.items[i].build(i));
        }
        PersistentStore bindingValue = RequestHandler.getDomainObject(this.domain);
        if (model.style == 1) {
            int slotValue = model.getSlotValue();
            PersistentStore[] entries = RequestHandler.getChildren(this.domain, slotValue);
            Event event = (Event) StringUtil.getAt(model.items, 0);
            if (entries != null && event != null) {
                Logger.assertTrue(bindingValue != null,
                        new StringBuffer().append("bindobjid ").
                        append(this.domain).
                        append(" not found").toString());
                Logger.assertTrue(entries != null, "objs=null");
                String string = event.description;
                RequestHandler.resolveKey(string, this.domain);
                String string2 = event.label;
                String string3 = event.subject;
                this.canvas.commandsEnabled = true;
                if (pagedNode != null && pagedNode.hasPrevPage()) {
                    Event event2 = (Event) StringUtil.getAt(model.items, 1);
                    String string4 = "<<prev $prevpageinf$";
                    if (event2 != null && event2.info == 24) {
                        string4 = event2.label;
                    }
                    string4 = RequestHandler.processKeys(string4);
                    // The previous-page row is appended first, which is why adjustIndex shifts
                    // every later row down by one when a previous page exists.
                    this.appendItem(string4, null, 0, 11);
                }
                int n = entries.length;
                // visibleItems holds only the entry rows, not the page rows, so its index is the
                // adjusted index and not the row index.
                this.visibleItems = new Event[n];
                for (int i2 = 0; i2 < n; ++i2) {
                    Image image = Display.loadImage(entries[i2]
                                                    .getDisplayName());
                    String string5 = StringUtil.
                        trimToEmpty(entries[i2].
                                    getAttributeMapped(string2));
                    String string6 = entries[i2].
                        getAttributeMapped(string3);
                    this.visibleItems[i2] = Event.copy(event);
                    this.visibleItems[i2].value = i2;
                    this.visibleItems[i2].label = string5;
                    this.visibleItems[i2].description = string;
                    this.visibleItems[i2].subject = string6;
                    // A row with an image gets command id -1, so it shows no hot-key prefix.
                    byte by = image != null ? -1 : event.hotKey;
                    this.appendItem(string5, image,
                                    entries[i2].isReadOnly() ? 1 : 0,
                                    by);
                }
                if (pagedNode != null) {
                    // Ceiling division gives the page count, for example 45 entries with pageSize
                    // 20 give (45 + 19) / 20 = 3 pages.
                    n = (pagedNode.count + (pagedNode.pageSize - 1)) /
                        pagedNode.pageSize;
                    this.canvas.setProgress(pagedNode.pageStart /
                                                  pagedNode.pageSize,
                                                  n);
                    if (pagedNode.hasNextPage()) {
                        event = (Event) StringUtil.getAt(model.items, 2);
                        String string7 = ">>next $nextpageinf$";
                        if (event != null && event.info == 25) {
                            string7 = event.label;
                        }
                        string7 = RequestHandler.processKeys(string7);
                        this.appendItem(string7, null, 0, 13);
                    }
                }
            } else {
                this.visibleItems = Event.NO_EVENTS;
                if (bindingValue != null) {
                    this.emptyText = bindingValue.getEmptyLabel(slotValue);
                }
                // With no entries a single unselectable row shows the empty label, and commands
                // are disabled.
                this.appendItem(this.emptyText, null, 0, -1);
                this.canvas.commandsEnabled = false;
            }
        } else {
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
    private int adjustIndex(int n) {
        if (this.model.style == 1) {
            PersistentPaged persistentPaged = this.getCurrentNode();
            if (persistentPaged != null) {
                int n2 = this.rowCount - 1;
                if (persistentPaged.hasPrevPage() && n == 0) {
                    return -1;
                }
                if (persistentPaged.hasNextPage() && n == n2) {
                    return -2;
                }
                if (persistentPaged.hasPrevPage()) {
                    return n - 1;
                }
            }
        }
        return n;
    }

    /**
     * Handles a command on the selected row. On a page row, when the command is opcode 4 or back,
     * it moves to the other page and returns without dispatching.
     */
    public final void executeCommand(MenuCommand command2) {
        byte by = command2.opcode;
        boolean bl = by == 4 || command2 == Display.backCommand;
        int n = this.getSelectedIndex();
        int n2 = this.adjustIndex(n);
        PersistentPaged pagedNode = this.getCurrentNode();
        if (pagedNode != null) {
            try {
                boolean bl2 = bl && n2 == -1;
                boolean bl3 = bl && n2 == -2;
                if (bl2 || bl3) {
                    // Previous page uses the index just before pageStart; next page uses the first
                    // index after the current page. The assert expects it to lie in 0 to
                    // count - 1.
                    int n3 = pagedNode.pageStart - 1;
                    if (bl3) {
                        n3 = pagedNode.pageStart + pagedNode.pageSize;
                    }
                    Logger.
                        assertTrue(n3 >= 0 &&
                                   n3 < pagedNode.count,
                                   "DisplayMenuCanvas.commandAction(): wrong nextIndex");
                    PersistentStore object = pagedNode.getChildSafely(n3);
                    String string2 = pagedNode.getIdAt(n3);
                    if (bl2) {
                        this.canvas.loadPrevPage(pagedNode);
                    } else if (bl3) {
                        this.canvas.loadNextPage(pagedNode);
                    }
                    Logger.assertTrue(object != null,
                                      "DisplayMenuCanvas.commandAction(): child can't be null");
                    RequestHandler.putObject("Email", object);
                    PersistentStore.setGlobal("$selmid$", string2);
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
        Panel.saveSelectedIndex(n);

        Event command = null;
        for (int i = 0; i < this.items.length; ++i) {
            // The first item matches either by code 4 when this is a selecting command, or by
            // equal label.
            if (bl && this.items[i].code == 4 || command2.label.equals(this.items[i].label)) {
                command = this.items[i];
                break;
            }
        }
        Logger.assertTrue(command != null,
                          new StringBuffer().append("Command ").
                          append(command2.label).
                          append(", ctyp ").
                          append(by).
                          append(" not found").toString());
        // Opcode 8 is ignored on page rows, because negative adjusted indexes have no entry in
        // visibleItems.
        if (by == 8) {
            if (n2 < 0) {
                return;
            }
        }
        Event event = null;
        if (bl || by == 8) {
            if (this.visibleItems == null || this.visibleItems.length == 0) {
                return;
            }
            if (n2 >= this.visibleItems.length) {
                Logger.logError("selection not found");
                return;
            }
            event = this.visibleItems[n2];
            // Before dispatch, the selected entry's subject is stored under its description key as
            // a global.
            PersistentStore.setGlobal(this.visibleItems[n2].description,
                                      this.visibleItems[n2].subject);
        }
        Display.getInstance().doEvent(command, event);
    }

    /**
     * Picks the starting selection: the first entry whose translated description equals its
     * subject. If none matches and n is -1, it picks the first item whose navigator 10 is
     * non-zero, else row 0.
     */
    public final void setSelectedIndex(int n) {
        for (int i = 0; i < this.visibleItems.length; ++i) {
            String string;
            if ((string = this.visibleItems[i].description) == null) continue;
            String string2 = RequestHandler.resolveKey(string, this.domain);
            String string3 = this.visibleItems[i].subject;
            if (string2 == null || string3 == null || !string2.equals(string3)) continue;
            n = i;
            PersistentPaged pagedNode;
            if ((pagedNode = this.getCurrentNode()) != null &&
                pagedNode.hasPrevPage()) {
                // Shifts by one to skip the previous-page row.
                ++n;
            }
            break;
        }
        if (n == -1) {
            n = 0;
            for (int i = 0; i < this.visibleItems.length; ++i) {
                if (this.visibleItems[i].getNavigatorAt(10) == 0) {
                    continue;
                }
                n = i;
                break;
            }
        } else if (n >= this.rowCount) {
            n = this.rowCount - 1;
        }
        Logger.
            assertTrue(n >= 0 && n < this.rowCount, "setSelectedIndex: wrong idx");
        this.computeWindow(n);
        this.updateScrollBar();
    }

    /**
     * Lays out the window around row n. First it walks down about half a screen, then it walks up
     * until the height runs out, to find where drawing starts.
     */
    private void computeWindow(int n) {
        this.selectedIndex = n;
        this.scrollDown = true;
        int n2 = this.canvas.getBodyHeight();
        int n3 = n2 / 2;
        int n4 = 0;
        int i = this.selectedIndex;
        do {
            n4 += this.getRowHeight(i);
            // Reaching the last row means the list is drawn bottom-up from that row (scrollDown
            // false).
            if (i == this.rowCount - 1) {
                this.scrollDown = false;
                this.topIndex = this.rowCount - 1;
                break;
            }
            if (n4 <= n3) {
                ++i;
                continue;
            }
            break;
        } while (true);

        while (true) {
            // When the row no longer fits, the window starts at the next row. topIndex is set only
            // when drawing top-down, because the bottom-up case already set it.
            if ((n2 -= this.getRowHeight(i)) < 0) {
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
     * n is the font id and n2 the command id. Command id 0 asks for the next automatic id, which
     * starts at 2 and stops after 10; later rows get -1, meaning no hot-key prefix.
     */
    private void appendItem(String string, Image image, int n, int n2) {
        int n3;
        Logger.assertTrue(this.rowCount < 60, "Menu overflow");
        Logger.assertTrue(string != null, "append: text=null");
        if (n2 == 0) {
            n3 = this.nextCommandId > 10 ? -1 : this.nextCommandId++;
            n2 = n3;
        }
        if (n2 != -1) {
            textBuilder.setLength(0);
            textBuilder.append(Event.toHotKeyChar(n2));
            textBuilder.append(' ');
            textBuilder.append(string);
            string = textBuilder.toString();
        }
        this.commandIds[this.rowCount] = (byte) n2;
        // n2 is reused from here on as the available text width, reduced by the image width plus a
        // 2-pixel gap.
        n2 = this.canvas.getBodyWidth();
        int n4 = 20;
        if (image != null) {
            n2 -= image.getWidth() + 2;
        }
        // n3 is where the first line ends; n5 is where the second line ends, with room left for
        // "...". textEnds of 0 marks a single-line row.
        n3 = Display.measureTextLines(Panel.getFont(n), string, 0, n2, true, 20, true);
        int n5 = Display.measureTextLines(Panel.getFont(n), string, n3,
                                  n2 - Display.stringWidth("...", n), false, n4, false);
        this.textStarts[this.rowCount] = (short) n3;
        this.textEnds[this.rowCount] = (short) n5;
        this.truncated[this.rowCount] = false;
        // A second line that ends before the text does means it was cut off, so paintItem appends
        // "...".
        if (n5 > 0 && n5 < string.length()) {
            this.truncated[this.rowCount] = true;
        }
        this.texts[this.rowCount] = string;
        this.images[this.rowCount] = image;
        this.fontIds[this.rowCount] = n;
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
        this.rowCount = 0;
        this.selectedIndex = 0;
        // Automatic command ids restart at 2 for each rebuild.
        this.nextCommandId = 2;
    }

    /**
     * A row is one or two font lines tall, plus spacing; two-line rows (textEnds above 0) double
     * the font height.
     */
    private int getRowHeight(int n) {
        int n2 = Panel.getFont(this.fontIds[n]).getHeight();
        int n3 = Display.percentOf(20, n2);
        if (this.textEnds[n] > 0) {
            n2 <<= 1;
        }
        return n2 + n3;
    }

    public final void paint(Graphics graphics) {
        int n;
        int n2 = this.canvas.getBodyHeight();
        int n3 = this.canvas.getBodyY();
        int n4 = 0;
        // a row cut at either end of the list stays out of the status line and the soft key bar
        graphics.setClip(0, n3, ((Displayable) this.canvas).getWidth(), n2);
        // When drawing top-down, topIndex is the first row shown. Otherwise it is the last row,
        // and rows are drawn upward from the bottom edge.
        if (this.scrollDown) {
            for (n = this.topIndex; n < this.rowCount; ++n) {
                this.paintItem(graphics, n, n4 + n3, n == this.selectedIndex);
                int n5 = 0;
                if (Settings.enabled) {
                    n5 = 2;
                }
                // Framed items take 2 extra pixels per row, matching the frame added in paintItem.
                n4 += this.getRowHeight(n) + n5;
                if (n4 >= n2) {
                    return;
                }
            }
        } else {
            n = n2;
            for (int i = this.topIndex; i >= 0; --i) {
                int n6 = 0;
                if (Settings.enabled) {
                    n6 = 2;
                }
                n -= this.getRowHeight(i) + n6;
                this.paintItem(graphics, i, n + n3, i == this.selectedIndex);
                if (n <= 0) {
                    return;
                }
            }
        }
    }

    private void paintItem(Graphics graphics, int n, int n2, boolean n3) {
        int n4 = 0;
        if (Settings.enabled) {
            n4 = 2;
        }
        int n5 = this.getRowHeight(n) + n4;
        int n7 = Display.getBodyX();
        if (n3) {
            graphics.setColor(this.canvas.showingMenu ? Display.COLOR_ALT : 4007035);
            // When the list overflows, the highlight spans the canvas width plus 2. Otherwise it
            // spans the full displayable width.
            if (this.overflows) {
                graphics.fillRect(0, n2, this.canvas.getBodyWidth() + 2,
                                  n5);
                if (Settings.enabled) {
                    Display.drawButtonFrame(graphics, 0, n2,
                                          this.canvas.getBodyWidth() + 2, n5,
                                          this.canvas.showingMenu);
                }
            } else {
                graphics.fillRect(0, n2, ((Displayable) this.canvas).getWidth(),
                                  n5);
                if (Settings.enabled) {
                    Display.drawButtonFrame(graphics, 0, n2,
                                          ((Displayable) this.canvas).getWidth(),
                                          n5, this.canvas.showingMenu);
                }
            }
        }
        Object object = this.images[n];
        int n6 = Panel.getFont(this.fontIds[n]).getHeight();
        if (object != null) {
            // Anchor 6 is VCENTER|LEFT, so the image is centred on the first text line.
            int n8 = n2 + n6 / 2;
            graphics.drawImage((Image) object, n7, n8, 6);
            n7 += ((Image) object).getWidth() + 2;
        }
        if (n3) {
            graphics.setColor(this.canvas.showingMenu ? 4007035 : 16777215);
        } else {
            graphics.setColor(4007035);
        }
        object = this.texts[n];
        Display.drawSubstringFont(graphics, this.fontIds[n], (String) object,
                         0, this.textStarts[n], n7 + n4,
                         n2 + 1 + n4, 20);
        if (this.textEnds[n] > 0) {
            object =
                    ((String) object).substring(this.textStarts[n],
                    this.textEnds[n]);
            if (this.truncated[n]) {
                object = new StringBuffer().append((String) object).append("...")
                        .
                        toString();
            }
            Display.drawText(graphics, this.fontIds[n], (String) object,
                             n7 + n4, n2 + 1 + n6 + n4,
                             20);
        }
    }

    /**
     * Handles a key code. It returns 0 when the key was handled, 1 when the caller may handle it,
     * and 2 for key 7.
     */
    public final int handleKey(int n) {
        int n2;
        int n3 = 0;
        PersistentPaged bindingValue = this.getCurrentNode();
        switch (n) {
            case 2:
                this.executeCommand(Display.backCommand);
                return n3;
            case 5:
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                    if (this.scrollToSelection()) {
                        this.updateScrollBar();
                    }
                    if (bindingValue != null) {
                        n2 = 0;
                        this.canvas.commandsEnabled =
                                !(bindingValue.hasPrevPage() &&
                                  this.selectedIndex == 0);
                    }
                    return n3;
                }
                if (bindingValue != null &&
                    bindingValue.hasPrevPage()) {
                    // Pressing up on the top row with a previous page available moves to that page
                    // through executeCommand.
                    this.executeCommand(Display.backCommand);
                    return n3;
                }
                n3 = 1;
                return n3;
            case 6:
                if (this.selectedIndex < this.rowCount - 1) {
                    ++this.selectedIndex;
                    if (this.scrollToSelection()) {
                        this.updateScrollBar();
                    }
                    if (bindingValue != null) {
                        n2 = 0;
                        this.canvas.commandsEnabled =
                                !(bindingValue.hasNextPage()
                                  && this.selectedIndex == this.rowCount - 1);
                    }
                    return n3;
                }
                if (bindingValue != null &&
                    bindingValue.hasNextPage()) {
                    this.executeCommand(Display.backCommand);
                }
                return n3;
            case 7:
                n3 = 2;
                return n3;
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
                // Keys 8 to 17 map to command ids 1 to 10, key 18 to 11 (the previous-page id),
                // and key 19 to 13 (the next-page id).
                n2 = n == 18 ? 11 : (n == 19 ? 13 : n - 8 + 1);
                int n4 = this.indexOfCommandId(n2);
                if (n4 != -1) {
                    this.computeWindow(n4);
                    this.canvas.enterMenu();
                    this.executeCommand(Display.backCommand);
                    return n3;
                }
                if (n == 18) {
                    n3 = 1;
                    return n3;
                }
                return n3;
            }
        }
        return n3;
    }

    /**
     * Moves topIndex so that the selection stays in view. It returns true when the window changed
     * and the scroll bar needs an update.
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
        int n = this.scrollDown ? 1 : -1;
        int n2 = this.canvas.getBodyHeight();
        int n3 = 0;
        int n4 = this.scrollDown ? this.rowCount - 1 : 0;
        int i = this.topIndex;
        while (true) {
            n3 += this.getRowHeight(i);
            if (n3 > n2) {
                // lastVisible is the last row that fully fits in the direction of drawing.
                int lastVisible = i - n;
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
            if (i == n4) {
                // Reaching the end without meeting the selection means selectedIndex is outside
                // the rows.
                Logger.assertTrue(false,
                                  "DisplayMenuCanvas.checkOutsideWindow. Incorrect mSelectedItem.");
                return false;
            }
            i += n;
        }
    }

    private int indexOfCommandId(int n) {
        for (int i = 0; i < this.rowCount; ++i) {
            if (this.commandIds[i] != n) continue;
            return i;
        }
        return -1;
    }

    public final int getContentHeight() {
        int n = 0;
        for (int i = 0; i < this.rowCount; ++i) {
            n += this.getRowHeight(i);
        }
        return n;
    }

    /**
     * Counts the rows that fit from topIndex in the direction of drawing. The result is always at
     * least 1, even when the first row is taller than the screen.
     */
    private int countVisibleItems() {
        int n = this.canvas.getBodyHeight();
        int n2 = 0;
        int n3 = this.scrollDown ? 1 : -1;
        int n4 = this.scrollDown ? this.rowCount - 1 : 0;
        int i = this.topIndex;
        while (true) {
            n2 += this.getRowHeight(i);
            if (n2 > n) {
                i -= n3;
                break;
            }
            if (i == n4) {
                break;
            }
            i += n3;
        }

        return (i - this.topIndex) * n3 + 1;
    }

    private void updateScrollBar() {
        int n;
        if ((n = this.countVisibleItems()) < this.rowCount) {
            this.overflows = true;
            int n2 = this.topIndex;
            if (!this.scrollDown) {
                // When drawing bottom-up, topIndex is the last visible row, so the first visible
                // row is topIndex + 1 - n.
                n2 = this.topIndex + 1 - n;
            }
            this.canvas.setOverlay(n2, n, this.rowCount);
        } else {
            this.overflows = false;
            this.canvas.hideOverlay();
        }
    }

    public final void onResize() {
        this.updateScrollBar();
    }

    /**
     * Returns null when the bound object is not paged, so non-paged menus skip every paging
     * branch.
     */
    private PersistentPaged getCurrentNode() {
        try {
            return (PersistentPaged) RequestHandler.getDomainObject(this.domain);
        }
        catch (ClassCastException classCastException) {
            return null;
        }
    }

    public static void _touch() {
    }

    static {
        textBuilder = new StringBuffer(80);
    }

    public final void release() {
        this.clearItems();
        this.visibleItems = null;
        this.items = null;
    }

}
