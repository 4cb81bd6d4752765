/*
 * Single-line text input widget for keypads with multi-tap entry: repeated presses of one key
 * replace the last character until repeatDelay passes or another key is pressed. keyPending marks
 * that the character before the cursor can still be replaced; onKey sets it and paint ends it once
 * keyDeadline passes. paint also toggles the caret every blinkPeriod, masks password text,
 * highlights the pending character and draws a case or numeric indicator at the right. The field
 * is placed either in flow through onLayout or inside a scroll area through layoutInScroll.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextField extends BaseWidget
{
    public String text;
    /**
     * Insertion point from 0 to text.length(); characters are added just before it.
     */
    public int cursor;
    private int padding;
    private Font font;
    private PlaylistScreen listener;
    
    private int margin = 4;
    /**
     * Width kept free at the right for the mode indicator, zero when the indicator is hidden.
     */
    private int modeW;
    private TextStyle style = null;
    private boolean disabled;
    private boolean password;
    private boolean numeric;
    
    private boolean upperCase = false;
    private boolean showMode = true;
    
    private boolean caretVisible = true;
    private int blinkPeriod = 500;
    private long nextBlink = System.currentTimeMillis() + blinkPeriod;
    /**
     * Time after which a pending multi-tap character is committed.
     */
    private long keyDeadline;
    private int repeatDelay = 1000;
    private boolean keyPending;
    /**
     * Last multi-tap character, which is passed back to translateKey with the next press; zero
     * starts a new cycle.
     */
    private char lastKey = 0;
    private int lastKeyCode = 0;

    private int maxLength = Integer.MAX_VALUE;

    public TextField
        (String initText, String type, TextStyle style,
         boolean hideMode, PlaylistScreen listener)
    {
        this.keyDeadline = System.currentTimeMillis();
        this.keyPending = false;
        this.style = style;
        this.text = initText;
        this.listener = listener;
        // An empty string replaces null, so text is never null and the cursor can start at its
        // end.
        text = initText != null ? initText : "";
        font = AbstractMidpScreen.createFont(style.title);
        padding = 2;
        cursor = text.length();
        
        setShowMode(!hideMode);
    }

    public final void setShowMode (boolean showMode)
    {
        this.showMode = showMode;
        this.modeW =
            showMode ? font.stringWidth(numeric ? "123" : "ABC") : 0;
    }
    
    public final void paint (Graphics g)
    {
        Rect r = clip;
        int tClipX = g.getClipX();
        int tClipY = g.getClipY();
        int tClipW = g.getClipWidth();
        int tClipH = g.getClipHeight();

        if (System.currentTimeMillis() >= nextBlink)
        {
            nextBlink = System.currentTimeMillis() + blinkPeriod;
            caretVisible = !caretVisible;
        }
        
        if (keyPending && System.currentTimeMillis() >= keyDeadline)
        {
            lastKey = 0;
            keyPending = false;
        }
        
        // Width of the text box, which leaves out the indicator and the margin.
        int fw = r.width - this.modeW - margin;

        g.setClip(r.x, r.y, fw, r.height);
        g.setColor (style.fontSize);

        // When style.fallbackFontName is "O", the box is outlined rather than filled; the same
        // test chooses the highlight and caret colour.
        if (style.fallbackFontName.equals("O"))
        {
            g.drawRect(r.x, r.y, fw - 1, r.height - 1);
        }
        else
        {
            g.fillRect(r.x, r.y, fw, r.height);
        }

        String s = text;
        
        if (password)
        {
            char[] chars = new char[s.length()];
            
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] = '*';
            }
            
            s = new String(chars);
        }
        
        String before = s;
        String active = null;
        String after  = null;

        int beforeW = font.stringWidth(s);
        int currentW = 0;
        
        if (keyPending)
        {
            if (cursor > 0)
            {
                // The pending character is cut out as active so it can be drawn over a highlight.
                // In password mode it is taken from text, so the character being chosen shows in
                // clear while the rest stays masked.
                before = s.substring(0, cursor - 1);

                if (password)
                {
                    active = text.substring(cursor - 1, cursor);
                }
                else
                {
                    active = s.substring(cursor - 1, cursor);
                }

                after = s.substring(cursor);
                beforeW = font.stringWidth(before);
                currentW = font.stringWidth(active);

                if (style.fallbackFontName.equals("O"))
                {
                    g.setColor (style.fontSize);
                }
                else
                {
                    g.setColor (style.year);
                }
                
                g.fillRect(r.x + margin + beforeW, r.y + padding,
                    currentW, font.getHeight());
            }
        }
        else if (caretVisible)
        {
            // The caret sits one pixel left of the width of the text before the cursor, with short
            // bars at top and bottom.
            int caretX = font.stringWidth (s.substring(0, cursor));
            caretX += r.x + margin - 1;
            int top = r.y + padding;
            int bot = top + font.getHeight();

            if (style.fallbackFontName.equals("O"))
            {
                g.setColor (style.fontSize);
            }
            else
            {
                g.setColor (style.year);
            }
            
            g.drawLine (caretX, top, caretX, bot);
            g.drawLine (caretX - 2, top, caretX + 2, top);
            g.drawLine (caretX - 2, bot, caretX + 2, bot);
        }
        
        g.setColor (style.edition);
        g.setFont (font);
        g.drawString (before, r.x + margin, r.y + padding,
            Graphics.TOP | Graphics.LEFT);
        
        if (after != null)
        {
            g.drawString (after, r.x + margin + beforeW + currentW,
                r.y + padding, Graphics.TOP | Graphics.LEFT);
        }
        
        if (active != null)
        {
            g.setColor (style.width);
            g.drawString (active, r.x + margin + beforeW,
                r.y + padding, Graphics.TOP | Graphics.LEFT);
        }
        
        // Restores the caller's clip so the indicator can be drawn outside the text box.
        g.setClip(tClipX, tClipY, tClipW, tClipH);
        
        if (showMode)
        {
            String m;

            m = numeric ? "123" : "ABC";
            if (upperCase == false)
            {
                m = m.toLowerCase();
            }

            int x = r.x + fw + margin;
        
            g.setColor (style.edition);
            g.drawString (m, x, r.y + padding, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void insertChar (char ch)
    {
        if (numeric && (ch < '0' || ch > '9')) return;

        // Inserts only if the text with the new character still fits inside the margins, minus the
        // indicator, and is shorter than maxLength; otherwise the press changes nothing.
        if ((font.stringWidth(text + ch) < (clip.width - 2 * this.margin - this.modeW)) &&
              maxLength > text.length()) 
        { 
            String before = text.substring (0, cursor);
            String after = cursor < text.length () ? text.substring (cursor) : "";
            text = before + ch + after;
            cursor ++;
        }
    }

    /**
     * Replaces the character just before the cursor and leaves the cursor where it is, so the
     * cursor must be at least 1.
     */
    private void replaceBeforeCursor (char ch)
    {
        if (numeric && (ch < '0' || ch > '9')) return;

        String before = text.substring (0, cursor - 1);
        String after = cursor < text.length () ? text.substring (cursor) : "";
        text = before + ch + after;
    }

    private void deleteAtCursor ()
    {
        deleteCharAt(cursor);
    }

    /**
     * Any deletion commits a pending character. A position outside the text, such as -1 from
     * backspace at the start, changes nothing. The cursor moves back only when the removed
     * character was before it.
     */
    private void deleteCharAt (int position)
    {
        lastKey = 0;
        keyPending = false;

        if (position > -1 && position < text.length ())
        {
            String before = text.substring (0, position);
            String after = text.substring (position + 1, text.length ());

            text = before + after;

            if (position < cursor)
            {
                cursor --;
            }
        }
        
        resetBlink ();
    }
    
    public final void backspace ()
    {
        deleteCharAt(cursor - 1);
    }   

    public final void onLayout (Bounds bounds)
    {
        // The height is the font height plus 4, which gives the 2 pixels of padding above and
        // below the text.
        clip = new Rect(bounds.left, bounds.cursor,
            bounds.right, font.getHeight() + 4);
        bounds.advance(font.getHeight()+4);
    }

    private char applyCase (char ch)
    {
        // Case is applied only while the indicator is shown.
        return showMode ?
            (upperCase ? Character.toUpperCase (ch) : Character.toLowerCase (ch)) : ch;
    }
    
    public final boolean onKey (int keyCode, int type, boolean repeat)
    {
        // Positive key codes from a touch keypad are consumed with no effect unless the field is
        // disabled.
        if (!disabled && AbstractMidpScreen.isTouchKeypad() && keyCode > 0)
        {
            return true;
        }
        
        // Pressing a different key ends any multi-tap cycle and commits the pending character.
        if (keyCode != lastKeyCode) 
        {
            lastKey = 0;
            keyPending = false; 
        }

        if (keyCode == AbstractMidpScreen.getPoundKey ())
        {
            // Pound toggles case when there is a mode to show; otherwise it is left unhandled.
            if (showMode || numeric) 
            {
                lastKey = 0;
                upperCase = !upperCase;
                
                return true;
            }
            else
            {
                return false;
            }
        }

        // Key codes equal to getWidth and getHeight act as backspace and as delete at the cursor.
        if (keyCode == AbstractMidpScreen.getWidth ())
        {
            backspace ();
            return true;
        }

        if (keyCode == AbstractMidpScreen.getHeight ())
        {
            deleteAtCursor ();
            return true;
        }

        char ch = AbstractMidpScreen.getInstance().translateKey
            (lastKey, keyCode, repeat);
        
        // In numeric mode the raw key code is taken as the character, so a key code of 53 becomes
        // '5'.
        if (numeric && keyCode > 0) ch = (char)keyCode;
        
        lastKey = ch; 
        lastKeyCode = keyCode;
        
        if (ch != 0)
        {
            ch = applyCase (ch);
            int oldLength = text.length ();
            if (keyPending) replaceBeforeCursor (ch); else insertChar (ch);
            keyDeadline = System.currentTimeMillis() + this.repeatDelay;
            // keyPending is kept, or set after a successful insert, so the next press of the same
            // key within repeatDelay replaces this character; numeric entry never stays pending.
            if (!numeric && (keyPending || text.length () > oldLength)) keyPending = true;
            return true;
        }

        // Characters from getTextInputChar are entered directly and end any pending cycle.
        ch = AbstractMidpScreen.getInstance().getTextInputChar(type, keyCode);
        if (ch !=0)
        {
            ch = applyCase (ch);
            if (!keyPending) insertChar (ch); else replaceBeforeCursor (ch);
            keyPending = false;
            return true;
        }
        
        switch (type)
        {
            // Type 5 first commits a pending character, since the cursor already sits after it,
            // and moves right only when nothing was pending.
            case 5:
                lastKey = 0;
                if (keyPending) 
                {
                    keyPending = false;
                }
                else
                {
                    if (cursor < text.length ()) cursor ++;
                }
                resetBlink ();
                return true;

            // Type 2 commits any pending character and moves left in the same press.
            case 2:
                lastKey = 0;
                if (keyPending)
                {
                    keyPending = false;
                }
                if (cursor > 0) cursor --;
                resetBlink ();
                return true;
        }
        
        return false;
    }

    /**
     * Restarts the blink so the caret is visible right after an edit.
     */
    private void resetBlink ()
    {
        nextBlink    = System.currentTimeMillis() + blinkPeriod;
        caretVisible = true;
    }

    /**
     * Places the field inside a scroll area, inset from the left by the scrollbar's border
     * thickness. When negative is set it goes at y - 1; otherwise its bottom edge sits 2 pixels
     * above bottom.
     */
    public final void layoutInScroll
        (int width, int left, int bottom, boolean negative, int y)
    {
        Rect r;
        int scrollbarThickness = ((SkinSettings)SkinRegistry.getInstance().
            getSkin("scrollbar")).borderThickness;

        if (negative)
        {
            r = new Rect(left + scrollbarThickness, y - 1,
                width - (2 * scrollbarThickness - margin + 1), font.getHeight() + 4);
        }
        else
        {
            r = new Rect(left + scrollbarThickness, bottom - (font.getHeight() + 6),
                width - (2 * scrollbarThickness - margin + 1), font.getHeight() + 4);
        }

        this.clip = r;
    }
}
