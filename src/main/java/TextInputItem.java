/*
 * Editable text field widget driven by key events. Keys become characters through multi-tap
 * translation: a typed character stays pending, drawn highlighted, until a different key arrives
 * or a one-second timer commits it. Text is kept as one string. In multiline mode, wrapLines
 * splits it into lines and start offsets, and the caret is held as a line index plus a column that
 * is converted to and from an absolute offset around every edit. paint draws the text, masked with
 * '*' when required, along with the caret. Scrolling keeps the caret in view, horizontally or
 * through the scroll bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputItem extends AbstractTrack implements Chooser {
    private final boolean masked;
    private int maxCols;
    private int maxRows;
    /**
     * Character limit, or -1 for none; insertChar refuses characters beyond it, and the
     * constructor cuts the initial value to it.
     */
    private int maxChars;
    private final boolean multiline;
    private Font font;
    private int lineHeight;
    private String text;
    /**
     * Filled by wrapLines; lineOffsets[i] is where lines[i] starts in text. Both stay empty until
     * the first wrap.
     */
    private String[] lines = new String[0];
    private int[] lineOffsets = new int[0];
    /**
     * Value after construction-time truncation; hasItems restores it.
     */
    private String originalText;
    private int textColor;
    /**
     * Inverse of the text color, used to draw the pending multi-tap character over its
     * caret-colored box.
     */
    private int shadowColor;
    private int caretColor;
    private int visibleLines;
    // 0: capitalize next letter, 1: lower case, 2: upper case, 3: digits only, -1: no mode switching
    private int inputMode;
    /**
     * Set by the '*N' style format: digit mode that cycleInputMode never leaves.
     */
    private final boolean fixedMode;
    /**
     * Previous character passed to translateKey, so that pressing the same key again steps to the
     * next character; cleared when a pending character is committed or the mode changes.
     */
    private char lastChar;
    private int lastKeyCode;
    private boolean repeatPending;
    private boolean cursorBlink;
    /**
     * Column within lines[lineIndex] in multiline mode, or offset into text otherwise.
     */
    private int caretIndex;
    private int lineIndex;
    /**
     * Last canDelete value reported to the manager through onFocusChange.
     */
    private boolean notifyPending;
    /**
     * Pixel scroll of a single-line field, subtracted from the text x when painting.
     */
    private int scrollX;
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    private ScrollBar scrollbar;
    /**
     * Guard that lets wrapLines call itself at most once, nested, when the scroll bar's visibility
     * flips.
     */
    private boolean relayouting;
    /**
     * Set when a key release produced a character outside digit mode; test ignores further keys
     * until check clears it.
     */
    private boolean keyConsumed;
    /**
     * Result of the latest test call, OR-ed into the result of check.
     */
    private boolean lastResult;

    /**
     * Limits below -1 are clamped to -1, meaning unset. The value is truncated before it is saved
     * as originalText, so a reset restores the truncated value. Only expanded fields get a scroll
     * bar, and the multiline paths rely on that.
     */
    public TextInputItem(BrowserPage manager, Widget parent, Style style, boolean visible, FormPart editable, QueryForm form, String name, String value, boolean disabled, char accessKey, boolean masked, int minCols, int maxChars, int maxRows, boolean expanded) {
        super(manager, parent, style, visible, editable, form, name, value, disabled, accessKey, false);
        this.masked = masked;
        this.maxCols = Math.max(minCols, -1);
        this.maxRows = Math.max(maxRows, -1);
        this.multiline = expanded;
        this.text = value == null ? "" : value;
        truncateToMax(maxChars);
        this.originalText = this.text;
        this.caretIndex = 0;
        this.lineIndex = 0;
        this.notifyPending = false;
        if (expanded) {
            this.scrollbar = new ScrollBar(this);
        }
        if ("*N".equals(style.getFormat())) {
            this.fixedMode = true;
            this.inputMode = 3;
        } else {
            this.fixedMode = false;
            this.inputMode = 0;
        }
        registerWithManager();
    }

    /**
     * Mode -1 disables Pound-key cycling and case changes; it is used when the Pound key code is 0
     * or the keypad is a touch keypad.
     */
    private void resetInputModeIfUnsupported() {
        if (AbstractMidpScreen.getPoundKey() == 0 || AbstractMidpScreen.isTouchKeypad()) {
            this.inputMode = -1;
        }
    }

    public final void registerWithManager() {
        resetInputModeIfUnsupported();
        super.registerWithManager();
    }

    /**
     * Does nothing unless AbstractTrack.canStop() allows it. In multiline mode it inserts a
     * newline at the caret and moves the caret to column 0 of the next line, overwriting the caret
     * placement done inside wrapLines. Single-line fields detach their owner instead.
     */
    public final void resetState() {
        if (!AbstractTrack.canStop()) {
            return;
        }
        if (this.multiline) {
            int caret = getCaretPosition();
            this.text = this.text.substring(0, caret) + "\n" + this.text.substring(caret);
            wrapLines();
            this.caretIndex = 0;
            this.lineIndex++;
            ensureCaretVisible();
            notifyIfChanged();
            requestRedraw();
            return;
        }
        detachOwner();
    }

    /**
     * Always returns one element, even for empty text. Only with validate set does an empty
     * required field throw, naming this item as the source that submit selects.
     */
    public final String[] listItems(boolean validate) throws EmptyInputException {
        if (validate && this.text.length() == 0 && this.style.isRequired()) {
            throw new EmptyInputException(this);
        }
        return new String[]{this.text};
    }

    public final void setUri(String uri) {
        applyText(uri);
    }

    /**
     * Restores the construction-time value and returns false, so this item never makes
     * QueryForm.validateItems detach the form.
     */
    public final boolean hasItems() {
        applyText(this.originalText);
        return false;
    }

    private void applyText(String text) {
        if (text == null) {
            text = "";
        }
        this.text = text;
        resetCursor(false);
    }

    /**
     * Returns the caret, scrollX and, in multiline mode, the scroll bar to the start; the scroll
     * bar exists only in that mode.
     */
    private void resetCursor(boolean redraw) {
        if (this.multiline) {
            this.scrollbar.scrollTo(0, false);
            wrapLines();
        }
        this.scrollX = 0;
        this.caretIndex = 0;
        this.lineIndex = 0;
        notifyIfChanged();
        if (redraw) {
            requestRedraw();
        }
    }

    /**
     * Stores the limit, raising values below -1 to -1, cuts text to it and returns whether
     * anything was cut. For example, a limit of 3 on "hello" leaves "hel" and returns true.
     */
    private boolean truncateToMax(int maxChars) {
        this.maxChars = Math.max(maxChars, -1);
        if (this.maxChars == -1 || this.text.length() <= this.maxChars) {
            return false;
        }
        this.text = this.text.substring(0, this.maxChars);
        return true;
    }

    /**
     * On expanding, asks the page to bring the caret line into view.
     */
    public final void setExpanded(boolean expand) {
        super.setExpanded(expand);
        if (expand) {
            updateScroll();
        }
    }

    public final void onStyleChanged(Style style) {
        super.onStyleChanged(style);
        updateFontMetrics();
    }

    private void updateFontMetrics() {
        this.font = this.style.getFont();
        this.lineHeight = this.font.getHeight();
        int textColor = this.style.getTextColor();
        this.textColor = textColor;
        this.shadowColor = Widget.invert(textColor);
        this.caretColor = this.textColor;
    }

    /**
     * Width comes from the style, or from maxCols widths of 'm' when the field is hidden or the
     * style returns -1, with 5 when maxCols is unset. Multiline height is maxRows lines,
     * defaulting to 3. The width is capped at availWidth minus the outerWidth() and outerHeight()
     * values, so a style of 250, availWidth 200 and values 4 and 4 give 192 and a total width of
     * 200.
     */
    public final void layout(int originX, int originY, int availWidth, int availHeight, int[] outOverflow) {
        int contentWidth;
        super.layout(originX, originY, availWidth, availHeight, outOverflow);
        // Integer.MIN_VALUE marks an unset inset, which is treated as zero.
        if (super.rightInset == Integer.MIN_VALUE) {
            super.rightInset = 0;
        }
        if (super.leftInset == Integer.MIN_VALUE) {
            super.leftInset = 0;
        }
        updateFontMetrics();
        this.contentHeight = this.lineHeight;
        if (!super.hidden) {
            contentWidth = this.style.computeWidth(availWidth);
        } else {
            contentWidth = -1;
        }
        if (contentWidth == -1) {
            int charWidth = this.font.charWidth('m');
            if (this.maxCols == -1) {
                contentWidth = 5 * charWidth;
            } else {
                contentWidth = this.maxCols * charWidth;
            }
        }
        if (this.multiline) {
            this.visibleLines = this.maxRows == -1 ? 3 : this.maxRows;
            this.contentHeight = this.visibleLines * this.lineHeight;
            this.scrollbar.loadStyle(this.style, availWidth);
        }
        int left = super.outerWidth();
        int top = super.outerTop();
        int right = super.outerHeight();
        int bottom = super.outerBottom();
        this.contentX = left;
        this.contentY = top;
        this.contentWidth = Math.min(contentWidth, (availWidth - left) - right);
        super.width = left + this.contentWidth + right;
        super.height = top + this.contentHeight + bottom;
        // Rewraps because the content width may have changed.
        if (this.multiline) {
            wrapLines();
        }
    }

    /**
     * Asks TextWrapper for one line at a time from lineStart, advancing by the count it reports in
     * wrapResult[1]. It stops when wrapResult[0] is -1, when nothing comes back, or when the end
     * of the text is reached. The absolute caret is saved first and restored at the end, because
     * line offsets change. The wrap width leaves room for the scroll bar.
     */
    private void wrapLines() {
        int caret = getCaretPosition();
        Vector wrappedLines = new Vector();
        Vector offsets = new Vector();
        int[] wrapResult = new int[3];
        int lineStart = 0;
        int effectiveWidth = this.contentWidth - this.scrollbar.getBarTotalWidth();
        while (true) {
            String[] wrapped = TextWrapper.wrap(this.text.substring(lineStart), this.font, effectiveWidth, 1, null, wrapResult);
            if (wrapped.length <= 0) {
                break;
            }
            wrappedLines.addElement(wrapped[0]);
            offsets.addElement(new Integer(lineStart));
            if (wrapResult[0] == -1) {
                break;
            }
            lineStart += wrapResult[1];
            if (lineStart == this.text.length()) {
                break;
            }
        }
        int lineCount = wrappedLines.size();
        // Empty text still gets one empty line at offset 0, so lines[0] always exists after a
        // wrap.
        if (lineCount == 0) {
            wrappedLines.addElement("");
            offsets.addElement(new Integer(0));
            lineCount++;
        }
        // showing or hiding the scrollbar changes the wrap width, so wrap once more
        boolean needsRelayout = false;
        if (lineCount > this.visibleLines) {
            if (!this.scrollbar.visible) {
                this.scrollbar.visible = true;
                needsRelayout = true;
            }
        } else if (this.scrollbar.visible) {
            this.scrollbar.visible = false;
            needsRelayout = true;
        }
        // The outer call returns without building lines; the nested pass, using the new bar width,
        // builds them.
        if (needsRelayout) {
            if (!this.relayouting) {
                this.relayouting = true;
                wrapLines();
                this.relayouting = false;
            }
            return;
        }
        this.scrollbar.contentLength = this.contentHeight;
        // The total scroll length is lines times line height; for example, 5 lines of 12 px give
        // 60 px against a 36 px window of 3 lines.
        this.scrollbar.setBounds(super.x, super.y + super.outerTop(), super.width - super.outerHeight(), this.contentHeight, lineCount * this.lineHeight);
        this.lines = new String[lineCount];
        this.lineOffsets = new int[lineCount];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = (String) wrappedLines.elementAt(i);
            this.lineOffsets[i] = ((Integer) offsets.elementAt(i)).intValue();
        }
        setCaretPosition(caret);
    }

    /**
     * The argument is the new x. The scroll bar track moves by its difference from the current x,
     * which must be read before super.setX changes it.
     */
    public final void setX(int dy) {
        if (this.scrollbar != null) {
            this.scrollbar.setTrackX((this.scrollbar.getTrackX() + dy) - super.x);
        }
        super.setX(dy);
    }

    /**
     * Same as setX, on the vertical axis.
     */
    public final void setY(int dy) {
        if (this.scrollbar != null) {
            this.scrollbar.setTrackY((this.scrollbar.getTrackY() + dy) - super.y);
        }
        super.setY(dy);
    }

    /**
     * While selected, it clears lastChar, shows the mode on the manager's input box, activates the
     * box and starts the 500 ms blink timer (action 0). On deselection it cancels that timer and
     * deactivates the box.
     */
    public final boolean refreshStyle() {
        boolean changed = super.refreshStyle();
        InputTextBox inputBox = ((Widget) this).manager.style;
        if (super.selected) {
            this.lastChar = (char) 0;
            if (inputBox != null) {
                inputBox.setContentHeight(this.inputMode);
                inputBox.setActive(true);
            }
            this.cursorBlink = true;
            ((Widget) this).manager.schedule(500L, this, 0, false);
        } else {
            ((Widget) this).manager.cancelScheduled(this, 0);
            if (inputBox != null) {
                inputBox.setActive(false);
            }
        }
        return changed;
    }

    public final int step(int action) {
        // action 0: caret blink timer
        if (action == 0) {
            this.cursorBlink = !this.cursorBlink;
            requestRedraw();
            return 0;
        }
        // action 1: multi-tap timeout, the pending character is accepted
        if (action == 1) {
            if (this.repeatPending) {
                this.lastChar = (char) 0;
                this.repeatPending = false;
                setLowercaseMode();
                requestRedraw();
            }
            return -1;
        }
        return super.step(action);
    }

    /**
     * Draws the optional scroll bar, then clips to the content box and draws each line, shifted by
     * scrollX and the scroll bar offset. On the caret line of a selected field, a pending
     * multi-tap character is drawn unmasked in the shadow color on a caret-colored box between the
     * text before and after it; otherwise a blinking I-beam caret is drawn. The caller's clip is
     * restored at the end.
     */
    public final void paint(Graphics g, Rect clip) {
        super.paint(g, clip);
        if (this.scrollbar != null) {
            this.scrollbar.paint(g, this.style);
        }
        int textLeft = super.x + this.contentX;
        int baseTextTop = super.y + this.contentY;
        Rect contentClip = clip.intersect(textLeft, baseTextTop, this.contentWidth, this.contentHeight);
        contentClip.applyClip(g);
        int left = textLeft - this.scrollX;
        int top = baseTextTop;
        if (this.scrollbar != null) {
            top -= this.scrollbar.offset;
        }
        int lineCount = this.multiline ? this.lines.length : 1;
        for (int i = 0; i < lineCount; i++) {
            String line = this.multiline ? this.lines[i] : this.text;
            String displayBefore = line;
            if (this.masked) {
                char[] maskChars = new char[displayBefore.length()];
                for (int k = 0; k < maskChars.length; k++) {
                    maskChars[k] = '*';
                }
                displayBefore = new String(maskChars);
            }
            String lineAfterChar = null;
            String displayAfter = null;
            int beforeWidth = this.font.stringWidth(displayBefore);
            int afterWidth = 0;
            if (super.selected && this.lineIndex == i) {
                // The pending character is the one just before caretIndex, since typing leaves the
                // caret after it.
                if (this.repeatPending) {
                    if (this.caretIndex > 0) {
                        displayBefore = line.substring(0, this.caretIndex - 1);
                        lineAfterChar = line.substring(this.caretIndex - 1, this.caretIndex);
                        displayAfter = line.substring(this.caretIndex);
                        if (this.masked) {
                            char[] maskChars2 = new char[displayBefore.length()];
                            for (int k2 = 0; k2 < maskChars2.length; k2++) {
                                maskChars2[k2] = '*';
                            }
                            displayBefore = new String(maskChars2);
                            if (displayAfter != null) {
                                char[] maskChars3 = new char[displayAfter.length()];
                                for (int k3 = 0; k3 < maskChars3.length; k3++) {
                                    maskChars3[k3] = '*';
                                }
                                displayAfter = new String(maskChars3);
                            }
                        }
                        beforeWidth = this.font.stringWidth(displayBefore);
                        afterWidth = this.font.stringWidth(lineAfterChar);
                        g.setColor(this.caretColor);
                        g.fillRect(left + beforeWidth, top, afterWidth, this.lineHeight);
                    }
                } else if (this.cursorBlink) {
                    // The caret clip is widened by the padding so that a caret at the edge of the
                    // text box still shows; the content clip is reapplied afterwards.
                    Rect caretClip = clip.intersect(textLeft - super.paddingLeft, baseTextTop - super.paddingTop, this.contentWidth + super.paddingLeft + super.paddingRight, this.contentHeight + super.paddingTop + super.paddingBottom);
                    caretClip.applyClip(g);
                    int caretX = left + this.font.stringWidth(displayBefore.substring(0, this.caretIndex));
                    // Inside the text, the caret moves one pixel left so that it sits between
                    // glyphs.
                    if (this.caretIndex > 0 && this.caretIndex < line.length()) {
                        caretX--;
                    }
                    int yTop = top;
                    int yBottom = (top + this.lineHeight) - 1;
                    g.setColor(this.caretColor);
                    g.drawLine(caretX, yTop, caretX, yBottom);
                    g.drawLine(caretX - 2, yTop, caretX + 2, yTop);
                    g.drawLine(caretX - 2, yBottom, caretX + 2, yBottom);
                    contentClip.applyClip(g);
                }
            }
            g.setColor(this.textColor);
            g.setFont(this.font);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(displayBefore, left, top, 20);
            if (displayAfter != null) {
                g.drawString(displayAfter, left + beforeWidth + afterWidth, top, 20);
            }
            if (lineAfterChar != null) {
                g.setColor(this.shadowColor);
                g.drawString(lineAfterChar, left + beforeWidth, top, 20);
            }
            top += this.lineHeight;
        }
        clip.applyClip(g);
    }

    /**
     * Used to measure the caret for single-line scrolling. Masked text is all '*' except the
     * character at caretIndex while a character is pending.
     */
    private String getDisplayLine(int lineIndex) {
        String line = this.multiline ? this.lines[lineIndex] : this.text;
        if (this.masked) {
            char[] maskChars = new char[line.length()];
            for (int k = 0; k < maskChars.length; k++) {
                maskChars[k] = '*';
            }
            if (super.selected && this.repeatPending && this.caretIndex < maskChars.length) {
                maskChars[this.caretIndex] = line.charAt(this.caretIndex);
            }
            return new String(maskChars);
        }
        return line;
    }

    public final boolean canDelete() {
        if (this.text.length() <= 0 || (this.caretIndex <= 0 && this.lineIndex <= 0)) {
            return false;
        }
        return true;
    }

    private boolean delete() {
        return deleteChar(false);
    }

    /**
     * Guarded by canDelete; forward delete is not, because at the end of the text it leaves the
     * text unchanged.
     */
    public final boolean backspace() {
        if (canDelete() && deleteChar(true)) {
            return true;
        }
        return false;
    }

    /**
     * Cancels a pending multi-tap character first, so it stays as typed. In multiline mode, a
     * backspace at column 0 removes everything between the end of the previous line and the start
     * of this one. With lines "ab" at 0 and "cd" at 3 of "ab\ncd", it cuts text[2..3), the
     * newline, giving "abcd". Always returns true.
     */
    private boolean deleteChar(boolean goBack) {
        if (this.repeatPending) {
            this.lastChar = (char) 0;
            ((Widget) this).manager.cancelScheduled(this, 1);
            this.repeatPending = false;
        }
        String newText;
        if (this.multiline) {
            if (goBack) {
                if (this.caretIndex > 0) {
                    int caret = getCaretPosition();
                    newText = this.text.substring(0, caret - 1) + this.text.substring(caret);
                } else {
                    newText = this.text.substring(0, this.lineOffsets[this.lineIndex - 1] + this.lines[this.lineIndex - 1].length()) + this.text.substring(this.lineOffsets[this.lineIndex]);
                }
            } else {
                int caret2 = getCaretPosition();
                if (caret2 < this.text.length()) {
                    newText = this.text.substring(0, caret2) + this.text.substring(caret2 + 1);
                } else {
                    newText = this.text;
                }
            }
        } else if (goBack) {
            newText = this.text.substring(0, this.caretIndex - 1);
            if (this.caretIndex < this.text.length()) {
                newText = newText + this.text.substring(this.caretIndex);
            }
        } else {
            newText = this.text.substring(0, this.caretIndex);
            if (this.caretIndex + 1 < this.text.length()) {
                newText = newText + this.text.substring(this.caretIndex + 1);
            }
        }
        this.text = newText;
        // The caret is moved using the old lines, before rewrapping. Going below column 0 lands at
        // the end of the previous line, and wrapLines then maps that absolute position onto the
        // new lines.
        if (goBack) {
            this.caretIndex--;
            if (this.caretIndex < 0) {
                this.lineIndex--;
                this.caretIndex = this.lines[this.lineIndex].length();
            }
        }
        if (this.multiline) {
            wrapLines();
        }
        ensureCaretVisible();
        requestRedraw();
        notifyIfChanged();
        return true;
    }

    /**
     * A Pound key press is consumed, and the mode cycles later in check. The key codes equal to
     * AbstractMidpScreen.getWidth() and getHeight() delete backward and forward. Other keys either
     * type a character or, failing that, insert a mapped input character or move the caret by game
     * key. Any pending character is committed unless the same key is pressed again.
     */
    public final boolean test(int action, int gameKey, boolean released) {
        int prevKeyCode = this.lastKeyCode;
        if (!released) {
            this.lastResult = false;
        }
        this.lastKeyCode = action;
        boolean pending = false;
        boolean repeatWasPending = this.repeatPending;
        AbstractMidpScreen screen = AbstractMidpScreen.getInstance();
        if (action == AbstractMidpScreen.getPoundKey() && !released) {
            requestRedraw();
            this.lastResult = true;
            return true;
        }
        if (action == AbstractMidpScreen.getWidth()) {
            this.lastResult = backspace();
            return this.lastResult;
        }
        if (action == AbstractMidpScreen.getHeight()) {
            this.lastResult = delete();
            return this.lastResult;
        }
        boolean changed = false;
        boolean commit = false;
        char ch = 0;
        // Codes 48 to 57 are '0' to '9'. Releases are swallowed, and other presses fall through as
        // ch 0 to mapped input or caret movement.
        if (this.inputMode == 3) {
            if (action >= 48 && action <= 57 && !released) {
                ch = (char) action;
            } else {
                if (released) {
                    this.lastResult = true;
                    return true;
                }
                ch = 0;
            }
        } else if (this.keyConsumed) {
            this.lastResult = true;
            return true;
        } else {
            ch = screen.translateKey(this.lastChar, action, released);
            commit = ch != 0;
            if (released && commit) {
                this.keyConsumed = true;
            }
            // On a touch keypad the key is reported as handled without typing here.
            if (AbstractMidpScreen.isTouchKeypad() && (ch != 0 || screen.getTextInputChar(gameKey, action) != 0)) {
                ((Widget) this).manager.getDisplayable();
                this.lastKeyCode = action;
                this.lastResult = true;
                return true;
            }
        }
        if (ch != 0) {
            // On a press, the previous pending character is committed before typing; on a release,
            // the new character is typed first and the commit check runs afterwards.
            if (!released) {
                pending = tryCommitPending(action, prevKeyCode, false);
                this.lastChar = ch;
            }
            changed = typeChar(ch, commit);
            if (released) {
                pending = tryCommitPending(action, prevKeyCode, true);
                this.lastChar = ch;
            }
        } else {
            pending = tryCommitPending(action, prevKeyCode, false);
            this.lastChar = ch;
            char mapped = screen.getTextInputChar(gameKey, action);
            if (mapped != 0 && insertCharKey(mapped)) {
                changed = true;
            } else {
                changed = moveCursor(gameKey, repeatWasPending, released);
            }
        }
        this.lastKeyCode = action;
        if (changed || pending) {
            requestRedraw();
        }
        this.lastResult = changed;
        return changed;
    }

    /**
     * The Pound key with a false third argument cycles the mode. Clearing keyConsumed here ends
     * the block that test set after a released character.
     */
    public final boolean check(int keyCode, int value, boolean goBack) {
        boolean changed = false;
        if (keyCode == AbstractMidpScreen.getPoundKey() && !goBack) {
            changed = cycleInputMode();
        }
        this.keyConsumed = false;
        return changed | this.lastResult;
    }

    private boolean insertCharKey(char c) {
        if (this.inputMode == 3 && !Character.isDigit(c)) {
            return false;
        }
        return typeChar(c, false);
    }

    /**
     * Pressing the same key again keeps the pending character, so typeChar replaces it with the
     * next one in the cycle; any other key, or a release, commits it. Returns whether something
     * was committed.
     */
    private boolean tryCommitPending(int action, int lastAction, boolean released) {
        if (action == lastAction && !released) {
            return false;
        }
        if (!commitPending()) {
            return false;
        }
        return true;
    }

    /**
     * Committing also drops capitalize mode to lower case, so only the first letter is
     * capitalized.
     */
    private boolean commitPending() {
        this.lastChar = (char) 0;
        if (this.repeatPending) {
            ((Widget) this).manager.cancelScheduled(this, 1);
            this.repeatPending = false;
            setLowercaseMode();
            return true;
        }
        return false;
    }

    /**
     * Direction values match MIDP Canvas UP (1), LEFT (2), RIGHT (5) and DOWN (6). Up and down
     * keep the column, clamped to the new line's length; left and right cross line ends. RIGHT
     * while a character was pending only commits it, leaving the caret after it. Other values
     * return false; otherwise the result is true when the caret moved or on a release.
     */
    private boolean moveCursor(int direction, boolean wasPending, boolean released) {
        boolean moved = false;
        int newCaret = this.caretIndex;
        int newLine = this.lineIndex;
        switch (direction) {
            case 1:
                if (this.lineIndex > 0) {
                    moved = true;
                    newLine--;
                    newCaret = Math.min(this.caretIndex, lineLength(newLine));
                    break;
                }
                break;
            case 2:
                if (this.caretIndex > 0 || this.lineIndex > 0) {
                    moved = true;
                    newCaret--;
                    if (newCaret < 0) {
                        newLine--;
                        newCaret = this.lines[newLine].length();
                        break;
                    }
                }
                break;
            case 5:
                if (wasPending) {
                    moved = true;
                    break;
                } else {
                    int len = lineLength(this.lineIndex);
                    if (this.caretIndex < len) {
                        moved = true;
                        newCaret++;
                        break;
                    } else if (this.multiline && this.lineIndex < this.lines.length - 1) {
                        moved = true;
                        newLine++;
                        newCaret = 0;
                        break;
                    }
                }
                break;
            case 6:
                if (this.multiline && this.lineIndex < this.lines.length - 1) {
                    moved = true;
                    newLine++;
                    newCaret = Math.min(this.caretIndex, lineLength(newLine));
                    break;
                }
                break;
            default:
                return false;
        }
        if (moved) {
            commitPending();
            this.caretIndex = newCaret;
            this.lineIndex = newLine;
            ensureCaretVisible();
            this.cursorBlink = true;
            notifyIfChanged();
        }
        if (moved || released) {
            return true;
        }
        return false;
    }

    /**
     * Without a pending character, c is inserted; with one, c replaces the previous character. A
     * pending cycle with its one-second timer (action 1) starts only if something was inserted,
     * altMode is set and the mode is not digits, so a refused insert at maxChars starts none.
     * Always returns true.
     */
    private boolean typeChar(char c, boolean altMode) {
        boolean inserted = true;
        if (!this.repeatPending) {
            int previousLength = this.text.length();
            insertChar(c);
            inserted = this.text.length() > previousLength;
        } else {
            replaceChar(c);
        }
        if (inserted && altMode && this.inputMode != 3) {
            this.repeatPending = true;
            ((Widget) this).manager.schedule(1000L, this, 1, false);
        }
        return true;
    }

    /**
     * Steps through 0, 1, 2, 3 and back to 0, clearing lastChar and updating the input box.
     * Returns false only in fixed mode, and returns true even for mode -1, where nothing changes.
     */
    private boolean cycleInputMode() {
        if (!this.fixedMode && this.inputMode != -1) {
            this.lastChar = (char) 0;
            this.inputMode = (this.inputMode + 1) % 4;
            InputTextBox inputBox = ((Widget) this).manager.style;
            if (inputBox != null) {
                inputBox.setContentHeight(this.inputMode);
            }
        }
        if (this.fixedMode) {
            return false;
        }
        return true;
    }

    private void setLowercaseMode() {
        if (this.inputMode == 0) {
            this.inputMode = 1;
            InputTextBox inputBox = ((Widget) this).manager.style;
            if (inputBox != null) {
                inputBox.setContentHeight(this.inputMode);
            }
        }
    }

    /**
     * Modes 0 and 2 give upper case and mode 1 gives lower case; digit mode and -1 leave the
     * character as is.
     */
    private char applyCase(char c) {
        switch (this.inputMode) {
            case 0:
            case 2:
                return Character.toUpperCase(c);
            case 1:
                return Character.toLowerCase(c);
            default:
                return c;
        }
    }

    /**
     * Refuses the character once text already holds maxChars characters. caretIndex is advanced
     * before wrapLines, so the saved absolute caret already lies after the new character and lands
     * on whichever line it now falls in.
     */
    private void insertChar(char c) {
        if (this.maxChars != -1) {
            int projectedLength = this.text.length() + 1;
            if (projectedLength > this.maxChars) {
                return;
            }
        }
        int caret = getCaretPosition();
        String before = this.text.substring(0, caret);
        String after = caret < this.text.length() ? this.text.substring(caret) : "";
        this.text = before + applyCase(c) + after;
        this.caretIndex++;
        if (this.multiline) {
            wrapLines();
        }
        ensureCaretVisible();
        notifyIfChanged();
    }

    /**
     * Replaces the character just before the caret, which exists because a pending cycle starts
     * only after an insert; the caret does not move.
     */
    private void replaceChar(char c) {
        int caret = getCaretPosition();
        String before = this.text.substring(0, caret - 1);
        String after = caret < this.text.length() ? this.text.substring(caret) : "";
        this.text = before + applyCase(c) + after;
        if (this.multiline) {
            wrapLines();
        }
    }

    private int lineLength(int lineIndex) {
        if (this.multiline) {
            return this.lines[lineIndex].length();
        }
        return this.text.length();
    }

    private int getCaretPosition() {
        if (this.multiline) {
            return this.lineOffsets.length > 0 ? this.lineOffsets[this.lineIndex] + this.caretIndex : this.caretIndex;
        }
        return this.caretIndex;
    }

    private void setCaretPosition(int caret) {
        if (this.multiline) {
            this.lineIndex = 0;
            while (caret > this.lineOffsets[this.lineIndex] + this.lines[this.lineIndex].length() && this.lineIndex < this.lines.length - 1) {
                this.lineIndex++;
            }
            this.caretIndex = Math.min(caret - this.lineOffsets[this.lineIndex], this.lines[this.lineIndex].length());
        } else {
            this.caretIndex = caret;
        }
        ensureCaretVisible();
        notifyIfChanged();
    }

    /**
     * Reports only when canDelete flips, so repeated edits send no duplicate notifications.
     */
    private void notifyIfChanged() {
        if (this.notifyPending != canDelete()) {
            this.notifyPending = !this.notifyPending;
            ((Widget) this).manager.onFocusChange(this, this.notifyPending);
        }
    }

    /**
     * Asks the page layout to show one line height starting at the caret line's screen position,
     * measured against the scroll bar's target offset.
     */
    private void updateScroll() {
        if (this.multiline) {
            int caretY = (super.y + this.contentY) - this.scrollbar.getTargetOffset() + (this.lineIndex * this.lineHeight);
            ((Widget) this).manager.layout.ensureRangeVisible(caretY, this.lineHeight);
        }
    }

    private void ensureCaretVisible() {
        if (this.multiline) {
            int top = super.y + this.contentY;
            int caretY = top + (this.lineIndex * this.lineHeight);
            int offset = this.scrollbar.offset;
            if (caretY < top + offset) {
                this.scrollbar.scrollTo(caretY - top, true);
            } else if (caretY + this.lineHeight > top + offset + this.contentHeight) {
                this.scrollbar.scrollTo(((caretY + this.lineHeight) - top) - this.contentHeight, true);
            }
            updateScroll();
            return;
        }
        int textLeft = super.x + this.contentX;
        String displayLine2 = getDisplayLine(0);
        int caretX = textLeft + this.font.stringWidth(displayLine2.substring(0, this.caretIndex));
        if (caretX < textLeft + this.scrollX) {
            this.scrollX = caretX - textLeft;
        } else if (caretX >= (textLeft + this.scrollX) + this.contentWidth) {
            this.scrollX = (caretX - textLeft) - this.contentWidth;
        }
    }
}
