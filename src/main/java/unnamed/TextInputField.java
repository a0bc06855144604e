/*
 * Implements an on-screen field that either edits text, on one line or wrapped over several, or
 * cycles through a list of items. It is driven by key codes and by a periodic timer. configureText
 * or configureList set the mode, and handleKey dispatches on m_state: default ignores keys, list
 * cycles the selection, and changed commits a pending multitap character before falling through to
 * focused caret and content handling. updateTimers scrolls list items too wide for the view and
 * commits a pending multitap character after TIMEOUT milliseconds. Multiline fields wrap into the
 * shared Panel.textLineEnds array, which lineStart, placeCaret, paintLines and the caret moves all
 * read, so layout must run after each change in text length.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * m_state picks the behaviour. STATE_DEFAULT paints nothing and ignores keys, STATE_FOCUSED shows
 * a caret, STATE_CHANGED holds a multitap character pending at m_caretIdx, and STATE_LIST shows
 * one selectable item between arrows.
 */
public final class TextInputField {
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_FOCUSED = 1;
    private static final int STATE_CHANGED = 2;
    private static final int STATE_LIST = 3;
    /**
     * Milliseconds a pending multitap character waits after its last key press before updateTimers
     * commits it.
     */
    private static final int TIMEOUT = 1000;
    /**
     * Index of the wrapped line that holds the caret; in multiline mode it indexes
     * Panel.textLineEnds, and caretPosY measures it against m_lineIdx.
     */
    private int m_currItem;
    private int m_lineCount;
    private boolean m_multiline;
    private int m_posX;
    private int m_posY;
    private int m_contentWidth;
    private int m_viewHeight;
    private int m_maxLength;
    private int m_length;
    /**
     * Character index of the caret in m_text, from 0 to m_length; in STATE_CHANGED it points at
     * the pending character rather than after it.
     */
    public int m_caretIdx;
    /**
     * Caret pixel offset from m_posX, measured from the caret line's start in multiline mode or
     * from m_viewStartX on a single line.
     */
    private int m_caretPosX;
    /**
     * First character drawn by a single-line field; the caret moves shift it so the caret stays
     * inside m_contentWidth.
     */
    private int m_viewStartX;
    private String m_text;
    private String[] m_items;
    /**
     * Static, so every instance and the static selectListItem/getListSelectedItem share one
     * selection; configureList does not reset it.
     */
    private static int m_listIdx;
    public int m_state;
    /**
     * 0 keeps typed case, any other value upper-cases inserted characters; 1 is cleared by
     * detectSentenceCapsLock after the next commit, while 2 stays until shift or space cycles it.
     */
    private int m_caseMode;
    /**
     * Last inserted or replaced character; the commit paths pass it to detectSentenceCapsLock to
     * decide sentence capitalisation.
     */
    private char m_insertChar;
    public int m_fontId;
    /**
     * Key that produced the pending character; in STATE_CHANGED any other key commits it, and -1
     * makes every key count as different.
     */
    private int m_keyCode;
    private static final int SCROLL_STATE_NEXT = 1;
    private static final int SCROLL_STATE_PAUSE_FINAL = 2;
    private static final int SCROLL_STATE_PAUSE_INIT = 0;
    private static final int SCROLL_STEP = 1;
    private static final int SCROLL_STEP_TIME = 200;
    private static final int SCROLL_WAIT_PAUSE_TIME = 1200;
    /**
     * Static character offset from which the selected list item is drawn; updateTimers advances it
     * and list navigation resets it to 0.
     */
    private static int m_scrollBaseOff = 0;
    private int m_scrollState;
    /**
     * System time of the last list scroll step or pause change, compared against the step and
     * pause durations.
     */
    private long m_scrollTimer;
    private final Display canvas;
    private int m_keyCounter;// counts number of same key press, used for key cycling
    /**
     * Start time of the pending multitap character, or 0 when none is pending; updateTimers skips
     * the commit check on 0.
     */
    private long m_counter;

    public TextInputField(Display canvas) {
        this.canvas = canvas;
        this.m_fontId = 0;
    }

    /**
     * m_items must hold at least one entry, because list navigation takes the index modulo its
     * length. The static m_listIdx keeps its old value, so it must already lie inside the new
     * array.
     */
    public final void configureList(int posX, int posY, int width, int height, String[] items) {
        deactivate();
        m_posX = posX;
        m_posY = posY;
        m_items = items;
        m_contentWidth = width;
        m_viewHeight = height;
        m_state = STATE_LIST;
        m_constraints = 16;
        // A new list starts unscrolled and waits the initial pause before any scrolling.
        m_scrollBaseOff = 0;
        m_scrollTimer = 0;
        m_scrollState = SCROLL_STATE_PAUSE_INIT;
    }

    public final void configureText(int posX, int posY, int width, int height, int length, String text, int constraints, boolean multiline) {
        deactivate();
        // Truncation keeps m_length within m_maxLength, e.g. a limit of 5 turns "abcdefg" into
        // "abcde".
        if (text.length() > length) {
            text = text.substring(0, length);
        }
        m_posX = posX;
        m_posY = posY;
        m_text = text;
        m_maxLength = length;
        m_constraints = constraints;
        m_contentWidth = width;
        m_viewHeight = height;
        m_multiline = multiline;
        m_viewStartX = 0;
        m_caretIdx = 0;
        m_caretPosX = 0;
        m_length = text.length();
        m_state = STATE_FOCUSED;
        // capitalize the first letter of a sentence
        m_caseMode = (m_constraints & 0x80) != 0 ? 1 : 0;
        m_currItem = 0;
        m_lineCount = 0;
        m_lineIdx = 0;
        // Only multiline fields wrap the text into Panel.textLineEnds; single-line fields never
        // touch that shared buffer.
        if (multiline) {
            layout();
            updateScrollBar();
        }
    }

    private void layout() {
        StringBuffer sb = new StringBuffer(m_text);
        // Panel.textLineEnds receives the end index of each wrapped line, with room for 40 lines;
        // lineStart, placeCaret and the caret moves read these offsets, so they hold only after
        // this call.
        m_lineCount = Display.wrapText(sb, Panel.textLineEnds, m_fontId, m_contentWidth, 40);
        // The text is read back from the buffer because wrapText may change it while wrapping.
        m_text = sb.toString();
    }

    private void updateScrollBar() {
        // Example: a view 60 px high with a 13 px font gives 60 / 15 = 4 visible lines, so 6
        // wrapped lines show the bar with m_lineIdx as the first shown line.
        int lines = visibleLines();
        // The canvas scrolls only when the wrapped lines exceed the view; otherwise the scroll bar
        // is hidden.
        if (m_lineCount > lines) {
            canvas.setOverlay(m_lineIdx, lines, m_lineCount);
        } else {
            canvas.hideOverlay();
        }
    }

    // cursor handling
    private void startCounter() {
        // Marks when the current multitap character became pending; updateTimers commits it once
        // TIMEOUT has passed since this time.
        m_counter = System.currentTimeMillis();
    }

    private void stopCounter() {
        // Zero is the "no pending timer" marker tested by updateTimers.
        m_counter = 0;
    }

    /**
     * Text, caret and list data are kept; only painting and key handling stop until a configure
     * call or setInputMode changes the state again.
     */
    public final void deactivate() {
        stopCounter();
        m_state = STATE_DEFAULT;
    }

    public final String getText() {
        // In list mode the selected item's text is returned instead of the edit buffer.
        if (m_state == STATE_LIST) {
            return m_items[m_listIdx];
        } else
            return m_text;
    }

    public static final int getListSelectedItem() {
        return m_listIdx;
    }

    /**
     * Selects the list entry at idx, or the first one when idx is negative; returns the index.
     */
    public static final int selectListItem(int idx) {
        m_listIdx = Math.max(idx, 0);
        return m_listIdx;
    }

    /**
     * Keeps only bits 0x08, 0x20 and 0x40 of the old constraints and ORs in mode, so the
     * text/digit bits and the sentence-caps bit 0x80 are replaced; e.g. 0x89 with mode 2 gives
     * 0x0A. Any pending multitap character stays in the text, and the caret is not moved past it.
     */
    public final void setInputMode(int mode) {
        stopCounter();
        m_state = STATE_FOCUSED;
        m_constraints = (m_constraints & 0x68) | mode;
    }

    private final Font getFont() {
        return Display.getFont(m_fontId);
    }

    private int caretPosY() {
        // each line is followed by 2 pixels of spacing
        return m_posY + ((getFont().getHeight() + 2) * (m_currItem - m_lineIdx));
    }

    public static void paintListItem(Graphics g, int curPosY, boolean focused, String[] items, int selected,
            int textOffset) {
        // Draws with font 0 and the whole body width whatever the field's own font or width, and
        // the text is clipped to the band between the arrows.
        Display screen = Display.instance;
        int sx = Display.getBodyX(), sw = screen.getWidth();
        int arrWidth = screen.itemHeight / 2;

        // visual aid - draw left and right arrows
            g.fillTriangle(sx, curPosY + arrWidth, sx + arrWidth, curPosY,
                    sx + arrWidth, curPosY + screen.itemHeight);
            g.fillTriangle(sx + sw - 1, curPosY + arrWidth, sx + sw - 1
                    - arrWidth, curPosY, sx + sw - 1 - arrWidth, curPosY
                    + screen.itemHeight);

            // leave room for the arrows on both sides
            sx += (arrWidth + 3);
            // Width shrinks by twice the margin because both arrows are reserved; with an item
            // height of 16 the arrow is 8 wide and the text loses 22 px on each side.
            sw -= (arrWidth + 3) * 2;

        if (focused) {
                g.setColor(0xB4B2B4);
            g.fillRect(sx, curPosY, sw, screen.itemHeight);
        }
            g.setColor(0x3D247B);
            g.clipRect(sx, curPosY, sw, screen.itemHeight);
            // textOffset is the character offset where drawing starts, so increasing it scrolls
            // the item left one character at a time.
            Display.drawSubstringFont(g, 0, items[selected],
                    textOffset, items[selected].length() - textOffset, sx,
                    curPosY, Graphics.TOP | Graphics.LEFT);
    }

    // paint the item's content
    public final void paint(Graphics g) {
        // A deactivated or released field draws nothing.
        if (m_state == STATE_DEFAULT)
            return;

        if (m_state == STATE_LIST) {
            paintListItem(g, m_posY, true, m_items, m_listIdx, m_scrollBaseOff);
            return;
        }

        if (!m_multiline) {
            // Passing the caret index to maskText leaves the pending character visible in a masked
            // field while it is still being chosen.
            int insertIdx = -1;
            if (m_state == STATE_CHANGED)
                insertIdx = m_caretIdx;

            g.setColor(0x3D247B);
            Display.drawSubstringFont(g, m_fontId, maskText(m_text, m_constraints, insertIdx),
                    m_viewStartX, m_length - m_viewStartX, m_posX, m_posY,
                    Graphics.TOP | Graphics.LEFT);
        } else {

            paintLines(g);
        }

        // paint caret or highlight the pending character
        if (m_state == STATE_FOCUSED)
            paintCaret(g, m_posX + m_caretPosX, caretPosY());
        else
            paintCharHighlight(g, m_posX + m_caretPosX, caretPosY());
    }

    private static int lineStart(int currLineIdx) {
        // Line i starts where line i - 1 ended in Panel.textLineEnds; line 0 always starts at index
        // 0.
        return currLineIdx == 0 ? 0 : Panel.textLineEnds[currLineIdx - 1];
    }

    /**
     * Lines are drawn from m_lineIdx at the body's left edge; the loop stops once the next row
     * would start at or below m_viewHeight. Example: height 45 and 15 px rows draw rows at 0, 15
     * and 30.
     */
    private void paintLines(Graphics g) {
        g.setColor(0x3D247B);
        int ch = getFont().getHeight() + 2;
        int posY = 0;
        int startIdx = lineStart(m_lineIdx);

        for (int i = m_lineIdx; i < m_lineCount; i++) {
            int posX = Display.getBodyX();
            Display.drawSubstringFont(g, m_fontId, m_text, startIdx,
                    Panel.textLineEnds[i] - startIdx, posX, m_posY + posY,
                    Graphics.TOP | Graphics.LEFT);
            startIdx = Panel.textLineEnds[i];

            posY += ch;

            // vertical clip check
            if (posY >= m_viewHeight)
                break;
        }
    }

    /**
     * Example: a 16 px font draws the bar from y + 2 to y + 14, with end strokes from x - 2 to x +
     * 2 since 16 / 8 = 2.
     */
    private void paintCaret(Graphics g, int x, int y) {
        int h = Display.fontHeight(m_fontId);

        g.setColor(0x3D247B);
        g.drawLine(x, y + 2, x, y + h - 2);
        int dw = h / 8;

        g.drawLine(x - dw, y + 2, x + dw, y + 2);
        g.drawLine(x - dw, y + h - 2, x + dw, y + h - 2);
    }

    private void paintCharHighlight(Graphics g, int x, int y) {
        // Requires a character at the caret, which holds in STATE_CHANGED because the pending
        // character sits at m_caretIdx; it is drawn in white on a filled box.
        char pendingChar = m_text.charAt(m_caretIdx);

        int insertCharWidth = Display.charWidth(pendingChar, m_fontId);

        g.setColor(0x3D247B);
        g.fillRect(x, y, insertCharWidth, Display.fontHeight(m_fontId));
        g.setColor(0xFFFFFF);
        Display.drawCharFont(g, m_fontId, pendingChar, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Inserts at the caret without advancing it; callers either advance it or keep the character
     * pending. Multiline fields are re-wrapped here.
     */
    private final void insertChar(char ch) {
        Logger.assertTrue(m_caretIdx >= 0 && m_caretIdx <= m_length, "addChar: wrong position");

        if (m_caseMode != 0)
            ch = Character.toUpperCase(ch);

        m_insertChar = ch;
        String newText = m_text.substring(0, m_caretIdx) + m_insertChar;
        // With the caret at the end the tail is empty and is skipped.
        if (m_caretIdx < m_length)
            newText += m_text.substring(m_caretIdx);
        m_text = newText;
        m_length++;

        if (!m_multiline)
            return;

        layout();
        updateScrollBar();
        // The line end index equals the caret when wrapping pushed the just-inserted character
        // onto the next line, e.g. a line ending at 10 with the caret at 10; the caret then
        // follows it to column 0 of the next line, scrolling the view if needed.
        if (m_caretIdx == Panel.textLineEnds[m_currItem]) {
            m_currItem++;
            if (m_currItem - m_lineIdx >= visibleLines())
                m_lineIdx++;
            updateScrollBar();
            m_caretPosX = 0;
        }
    }

    public final void typeChar(char ch) {
        // A full buffer silently drops the character.
        if (m_text.length() >= m_maxLength) {
            return;
        }
        insertChar(ch);
        moveCaretRight();
    }

    private final void replaceChar(char ch) {
        // Replaces the pending character in place while cycling a multitap key; the length does
        // not change.
        Logger.assertTrue(m_caretIdx >= 0 && m_caretIdx < m_length, "replaceChar: wrong position");

        if (m_caseMode != 0)
            ch = Character.toUpperCase(ch);

        m_insertChar = ch;
        String s = m_text.substring(0, m_caretIdx) + m_insertChar
                + m_text.substring(m_caretIdx + 1);
        m_text = s;
    }

    private final void deleteChar() {
        // Removes the character after the caret; with the caret at the end there is nothing to
        // remove.
        if (m_caretIdx == m_length)
            return;

        Logger.assertTrue(m_caretIdx >= 0 && m_caretIdx < m_length, "deleteChar: wrong position");

        String s = m_text.substring(0, m_caretIdx)
                + m_text.substring(m_caretIdx + 1);
        m_text = s;
        m_length--;

        if (!m_multiline)
            return;

        layout();
        updateScrollBar();
    }

    public final void reset() {
        // Clears text, caret and scroll position but keeps the limits, constraints and case mode;
        // updateScrollBar then hides the bar because no lines remain.
        m_state = STATE_FOCUSED;
        m_caretIdx = 0;
        m_viewStartX = 0;
        m_caretPosX = 0;
        m_text = "";
        m_length = 0;
        m_lineIdx = 0;
        m_currItem = 0;
        m_lineCount = 0;
        updateScrollBar();
    }

    private void notifyOwnerEdited() {
        canvas.setForceRepaint(false);
    }

    private void notifyOwnerRefresh() {
        canvas.setForceRepaint(false);
    }

    /**
     * Returns the pixel width of the caret's line in multiline mode or of the whole text
     * otherwise, measured on the unmasked text.
     */
    private int measureText() {
        int c;
        if (m_multiline) {
            int startIdx = lineStart(m_currItem);
            c = Display.substringWidth(m_text, m_fontId, startIdx, Panel.textLineEnds[m_currItem] - startIdx);
        } else {
            c = Display.stringWidth(m_text, m_fontId);
        }
        return c;
    }

    /**
     * Finds the first column whose prefix width reaches the requested x, so vertical moves keep
     * the caret near the same horizontal spot. Example: prefix widths 0, 7, 14, 21 and a target of
     * 20 give column 3 at x = 21; if no prefix reaches it, the caret lands at the line end.
     */
    private void placeCaret(int caretPosX) {
        int startIdx = lineStart(m_currItem);
        int endIdx = Panel.textLineEnds[m_currItem];
        int caretIdx, x = 0;
        for (caretIdx = 0; caretIdx < endIdx - startIdx; caretIdx++) {
            x = Display.substringWidth(m_text, m_fontId, startIdx, caretIdx);
            if (x >= caretPosX)
                break;
        }
        m_caretIdx = startIdx + caretIdx;
        m_caretPosX = Display.substringWidth(m_text, m_fontId, startIdx, caretIdx);
    }

    private int m_lineIdx;// line index of the first line in the view

    public static String maskText(String s, int constraints, int idx) {
        // Bit 0x08 replaces characters with '*'; with 0x20 as well the last 4 stay readable, e.g.
        // "123456789" becomes "*****6789", and strings of 4 or fewer characters stay plain. Index
        // idx is never masked.
        if ((constraints & 0x08) != 0) {
            int len = s.length();
            int maskedLength = len;
            // leave the last 4 characters unmasked
            if ((constraints & 0x28) == 0x28) {
                maskedLength = len - 4;
                if (maskedLength < 0)
                    maskedLength = 0;
            }
            // populate the string buffer
            StringBuffer sb = new StringBuffer(len);
            for (int i = 0; i < maskedLength; i++) {
                char ch = '*';
                if (i == idx) {
                    ch = s.charAt(i);
                }
                sb.append(ch);
            }
            for (int i = maskedLength; i < len; i++) {
                char ch = s.charAt(i);
                sb.append(ch);
            }
            s = sb.toString();
        }
        return s;

    }

    private void moveCaretRight() {
        // Widths are measured on the masked string so the caret lines up with the glyphs paint
        // draws.
        String s = maskText(m_text, m_constraints, -1);

        if (m_caretIdx < m_length) {
            // move caret right
            m_caretIdx++;

            // if MULTILINE, try to select the appropriate line
            if (m_multiline) {
                int startIdx = lineStart(m_currItem);
                m_caretPosX = Display.substringWidth(s, m_fontId, startIdx, m_caretIdx
                        - startIdx);

                boolean lineBreak = false;

                if (m_currItem != m_lineCount - 1) {
                    // non-last line
                    if (m_caretIdx > Panel.textLineEnds[m_currItem] - 1)
                        lineBreak = true;
                } else {
                    // this is the last line
                    if (m_caretIdx > Panel.textLineEnds[m_currItem])
                        lineBreak = true;
                }

                if (lineBreak) {
                    m_currItem++;
                    if (m_currItem - m_lineIdx >= visibleLines()) {

                        // move the view down the text
                        m_lineIdx++;

                        updateScrollBar();
                    }
                    m_caretPosX = 0;
                }
                return;
            }
            // single-line
            if (m_caretPosX >= m_contentWidth) {
                m_viewStartX = m_caretIdx - 1;
                m_caretPosX = Display.substringWidth(s, m_fontId, m_viewStartX, 1);
                notifyOwnerEdited();
            } else
                m_caretPosX = Display.substringWidth(s, m_fontId, m_viewStartX, m_caretIdx
                        - m_viewStartX);
        }
        // wrap to the start
        else {
            // Moving right from the end wraps the caret to the start and scrolls the view back to
            // the top.
            m_caretIdx = 0;
            m_caretPosX = 0;

            // reset view
            m_viewStartX = 0;
            if (m_multiline) {
                m_lineIdx = 0;

                m_currItem = 0;
                // move the view up to the text top
                updateScrollBar();
            }
        }
    }

    public final boolean isEmpty() {
        return m_length == 0 ? true : false;
    }

    private void moveCaretLeft() {
        // Mirror of moveCaretRight: steps left, changing line or scrolling the single-line view as
        // needed, and wraps to the end from index 0.
        String s = maskText(m_text, m_constraints, -1);

        if (m_caretIdx > 0) {
            // move caret left
            m_caretIdx--;

            // if MULTILINE, try to select the appropriate line
            if (m_multiline) {
                int startIdx = lineStart(m_currItem);
                // A caret before its line's start belongs to the previous line; the column is then
                // measured from that line's start.
                if (m_caretIdx < startIdx) {
                    m_currItem--;
                    startIdx = lineStart(m_currItem);
                    // scroll the view one line up
                    if (m_currItem < m_lineIdx) {
                        m_lineIdx = m_currItem;
                        updateScrollBar();
                    }
                }
                m_caretPosX = Display.substringWidth(s, m_fontId, startIdx, m_caretIdx
                        - startIdx);
                return;
            }

            // single-line
            if (m_caretIdx < m_viewStartX) {
                // move the view one char left
                m_viewStartX = m_caretIdx;
                m_caretPosX = 0;
                notifyOwnerEdited();
            } else
                m_caretPosX = Display.substringWidth(s, m_fontId, m_viewStartX, m_caretIdx
                        - m_viewStartX);
        }
        // wrap to the end
        else {
            // Wrapping from index 0 puts the caret after the last character.
            m_caretIdx = m_length;

            // move cursor to the bottom
            if (m_multiline) {
                if (m_lineCount > 1) {
                    m_currItem = m_lineCount - 1;

                    // move the view to text bottom
                    if (m_currItem - m_lineIdx >= visibleLines()) {
                        m_lineIdx = m_currItem - visibleLines() + 1;
                        updateScrollBar();
                    }
                }
                m_caretPosX = measureText();
                return;
            }
            // move the view to the last char
            m_caretPosX = Display.substringWidth(s, m_fontId, 0, m_length);
            m_viewStartX = 0;
            while (m_caretPosX - m_contentWidth > 0) {
                m_viewStartX++;
                m_caretPosX = Display.substringWidth(s, m_fontId, m_viewStartX, m_length
                        - m_viewStartX);
            }
        }
    }

    // return number of visible lines
    private int visibleLines() {
        int ch = getFont().getHeight() + 2;
        // Integer division drops a partial row, e.g. 50 px with a 13 px font gives 3; a view
        // shorter than one row gives 0.
        int lineCount = m_viewHeight / ch;
        return lineCount;
    }

    private void moveUp() {
        // placeCaret receives the old caret x so the column is kept across lines.
        if (m_currItem > 0) {
            m_currItem--;

            // scroll the view one line up
            if (m_currItem < m_lineIdx) {
                m_lineIdx = m_currItem;

                updateScrollBar();
            }
            placeCaret(m_caretPosX);
        }
    }

    private void moveDown() {
        // Stops at the last wrapped line; the view scrolls one line when the caret would leave the
        // bottom.
        if (m_currItem < m_lineCount - 1) {
            m_currItem++;

            // scroll the view one line down
            if (m_currItem - m_lineIdx >= visibleLines()) {
                m_lineIdx++;

                updateScrollBar();
            }
            placeCaret(m_caretPosX);
        }
    }

    // digit keys enter the digit itself; ignores additions exceeding the length limit
    private void handleDigitKey(int keyCode) {
        // Key codes 8 to 17 map to '0' to '9' (8 gives '0', 17 gives '9'); other codes are
        // ignored.
        switch (keyCode) {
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
            char ch = (char) ('0' + (keyCode - 8));

            if (m_text.length() >= m_maxLength) {
                return;
            }

            insertChar(ch);

            // With bits 0x08 and 0x40 both set, the digit stays pending and visible through
            // maskText until the timeout or the next key commits it.
            if ((m_constraints & 0x48) == 0x48) {
                // keep the digit pending until the timeout commits it
                startCounter();
                m_state = STATE_CHANGED;

                // forget the last key so the next press starts a new character
                m_keyCode = -1;
            } else {
                moveCaretRight();
            }
            break;
        }
    }

    private void handleKeyInText(int keyCode) {
        // Multitap entry: the first press of a key inserts the first character of page keyCode - 8
        // and enters STATE_CHANGED, and each repeat of that key replaces it with the next
        // character. Keyboard mode 3 types digits instead, and the meaning of shift and space
        // depends on keyboard mode 2.
        switch (keyCode) {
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
            // qwerty layout
            if (Display.keyboardMode == 3) {
                Logger.assertTrue(m_state == STATE_FOCUSED, "keyPressedInTextMode: unexpected state for qwerty layout=" + m_state );
                handleDigitKey(keyCode);
                break;
            }

            m_keyCode = keyCode;// detect key change

            int cyclePage = keyCode - 8;

            // we are picking up a new key - start next page
            if (m_state == STATE_FOCUSED) {
                // if text buffer is full, forget adding new characters
                if (m_text.length() >= m_maxLength) {
                    break;
                }
                m_keyCounter = 0;// reset counter

                char ch = Display.getT9Char(cyclePage, 0);
                insertChar(ch);
                startCounter();
                m_state = STATE_CHANGED;
            } else {
                // Same key again: m_keyCounter selects the next character on the page and the
                // timeout restarts.
                m_keyCounter++;
                char ch = Display.getT9Char(cyclePage, m_keyCounter);

                replaceChar(ch);
                startCounter();
            }
            break;
        case 18: // shift
            Logger.assertTrue(m_state == STATE_FOCUSED, "keyPressedInTextMode: unexpected state="
                    + m_state);

            if (Display.keyboardMode == 2) {
                // The case mode cycles 0, 1, 2, 0.
                m_caseMode = (m_caseMode + 1) % 3;
            } else {
                canvas.showKeypad(this);
            }
            break;
        case 19: // space
            Logger.assertTrue(m_state == STATE_FOCUSED, "keyPressedInTextMode: unexpected state="
                    + m_state);

            if (Display.keyboardMode == 2) {

                // if text buffer is full, forget adding new characters
                if (m_text.length() >= m_maxLength) {
                    break;
                }

                insertChar(' ');
                moveCaretRight();
            } else {
                m_caseMode = (m_caseMode + 1) % 3;
            }
            break;
        case 20: // character waiting in the keyboard buffer
            Logger.assertTrue(m_state == STATE_FOCUSED, "keyPressedInTextMode: unexpected state for qwerty layout=" + m_state);

            // poll the character from the pending buffer
            char ch = Display.getLastEventChar();

            if (ch != 0) {
                // if text buffer is full, forget adding new characters
                if (m_text.length() >= m_maxLength) {
                    break;
                }
                insertChar(ch);
                moveCaretRight();
            }
        }
    }

    public final void nextItem() {
        // The modulo wraps the selection to 0 after the last item; an empty array would throw
        // ArithmeticException.
        m_listIdx = (m_listIdx + 1) % m_items.length;
        m_scrollState = SCROLL_STATE_PAUSE_INIT;
        m_scrollBaseOff = 0;
    }

    /**
     * Always returns 0. The labelled breaks leave the outer state switch, so navigation keys skip
     * content handling.
     */
    public final int handleKey(int keyCode) {
        char ch;

        handling: switch (m_state) {
        case STATE_DEFAULT:
            return 0;
        case STATE_LIST:
            switch (keyCode) {
            case 3:
                // Adding the length first keeps the result non-negative: from index 0 of 5 items,
                // (0 + 4) % 5 = 4.
                m_listIdx = (m_listIdx + m_items.length - 1) % m_items.length;
                m_scrollState = SCROLL_STATE_PAUSE_INIT;
                m_scrollBaseOff = 0;
                break;
            case 4:
            case 9:
                m_listIdx = (m_listIdx + 1) % m_items.length;
                m_scrollState = SCROLL_STATE_PAUSE_INIT;
                m_scrollBaseOff = 0;
                break;
            }
            break;

        case STATE_CHANGED:
            // a different key commits the pending character
            if (keyCode != m_keyCode) {
                // Key 4 does not advance here because the focused handling below moves right
                // itself, so the caret moves past the committed character only once.
                if (keyCode != 4)
                    moveCaretRight();
                detectSentenceCapsLock(m_insertChar);
                m_state = STATE_FOCUSED;
            }
            // The timer stops on every key; a repeat of the same key restarts it in
            // handleKeyInText after replacing the character.
            stopCounter();
            // continue with the focused handling

        case STATE_FOCUSED:
            // navigation keys only move the caret
            switch (keyCode) {
            case 3:
                moveCaretLeft();
                break handling;

            case 4:
                moveCaretRight();
                break handling;

            case 5:
                if (m_multiline)
                    moveUp();
                break handling;

            case 6:
                if (m_multiline)
                    moveDown();
                break handling;

            case 7: // BS
                // At index 0 backspace clears the whole field; otherwise the caret steps left and
                // the character it lands on is deleted.
                if (m_caretIdx == 0) {
                    reset();
                } else {
                    moveCaretLeft();
                    deleteChar();
                }
                // A caret at 0 counts as following a space, so with bit 0x80 the next letter is
                // capitalised again.
                ch = m_caretIdx > 0 ? m_text.charAt(m_caretIdx - 1) : ' ';
                detectSentenceCapsLock(ch);
                // This break leaves only the inner switch; content handling still runs with code
                // 7, which both handlers ignore.
                break;
            }

            // handle the content
            if ((m_constraints & 1) != 0)
                handleKeyInText(keyCode);
            else {
                // The digit handler is used only when the text bit 1 is clear.
                if ((m_constraints & 2) != 0)
                    handleDigitKey(keyCode);
            }
            break;
        }
        return 0;
    }

    /**
     * Bit meanings as the code uses them: 1 text entry, 2 digit entry, 0x08 masked display, 0x20
     * (with 0x08) last four characters shown, 0x40 (with 0x08) digits kept pending, 0x80 sentence
     * capitalisation.
     */
    public int m_constraints;

    /**
     * Returns true when the list scroll offset changed or a pending character was committed, so
     * the caller knows to repaint.
     */
    public final boolean updateTimers(long systemTime) {
        // scroll the selected list item
            boolean timerFired = false;
            if (m_state == STATE_LIST) {
                // This margin matches the arrow width plus 3 that paintListItem reserves on each
                // side, and font 0 matches its drawing, so dX is the visible text width.
                int margin = (canvas.itemHeight / 2) + 3;
                int dX = canvas.getWidth() - margin - margin;

                String s = m_items[m_listIdx];
                int len = Display.stringWidth(s, 0);
            // only animate if the text exceeds the view area
                if (len > dX) {
                switch (m_scrollState) {
                case SCROLL_STATE_PAUSE_INIT:
                        // Cycle: wait 1200 ms, step one character every 200 ms until the rest
                        // fits, wait 1200 ms, then jump back to offset 0. Example: dX 100 and 13
                        // characters of 10 px need offsets 1, 2 and 3, about 600 ms of stepping.
                        if (m_scrollTimer + SCROLL_WAIT_PAUSE_TIME < systemTime) {
                            // proceed to the next state
                            m_scrollTimer = systemTime;
                        m_scrollState = SCROLL_STATE_NEXT;
                    }
                    break;
                case SCROLL_STATE_NEXT:
                        if (m_scrollTimer + SCROLL_STEP_TIME < systemTime) {
                            m_scrollBaseOff += SCROLL_STEP;

                            len = Display.stringWidth(m_items[m_listIdx].substring(m_scrollBaseOff),
                                0);
                        // move to the last state
                        if (len <= dX)
                            m_scrollState = SCROLL_STATE_PAUSE_FINAL;

                        notifyOwnerRefresh();
                        timerFired = true;
                            m_scrollTimer = systemTime;
                    }

                    break;
                case SCROLL_STATE_PAUSE_FINAL:
                        if (m_scrollTimer + SCROLL_WAIT_PAUSE_TIME < systemTime) {
                            m_scrollTimer = systemTime;
                            m_scrollBaseOff = 0;
                        // move to the initial
                        m_scrollState = SCROLL_STATE_PAUSE_INIT;
                        notifyOwnerRefresh();
                        timerFired = true;
                    }
                    break;
                }
            }

        }

        // multitap: commit the pending character after the timeout
        if (m_counter == 0)
            return timerFired;

        if (m_state == STATE_CHANGED) {
            // Same commit as a different key press in handleKey: advance past the character,
            // update sentence caps and return to focused.
            if (m_counter + TIMEOUT < systemTime) {
                // commit the character
                moveCaretRight();

                detectSentenceCapsLock(m_insertChar);

                m_state = STATE_FOCUSED;
                m_counter = 0;

                notifyOwnerEdited();
                timerFired = true;
            }
        }
        return timerFired;
    }

    private void detectSentenceCapsLock(char ch) {
        // Mode 1 lasts for one committed character. With bit 0x80, a committed space re-arms it
        // unless mode 2 is active.
        if (m_caseMode == 1)
            m_caseMode = 0;

        // a space starts a new sentence: capitalize the next letter
        if ((m_constraints & 0x80) != 0 && ch == ' ' && m_caseMode == 0)
            m_caseMode = 1;
    }

    public static void touch() {
    }
    
    public final void release() {
        // After release the field paints nothing, and getText returns the now-null text because
        // the state is default.
        m_items = null;
        m_text = null;
        m_state = STATE_DEFAULT;
    }

}
