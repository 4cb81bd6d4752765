/*
 * Page that positions itself inside a containing box chosen by mode: the whole screen, or the
 * padding or viewport extents of the given parent, with target used instead in the two parent
 * modes when it is set. layout resolves size and offset from the default style, where an auto size
 * fills the box minus margins and auto margins center or align the box, then calls setBounds. All
 * of it runs while holding HtmlPage's shared lock.
 */
import java.util.Hashtable;

public final class ViewportLayout extends BrowserPage
{

    public BrowserPage target;
    /**
     * Starts at 0, PARENT_VIEWPORT_MODE.
     */
    private int mode;
    public static final int PARENT_VIEWPORT_MODE = 0;
    public static final int PARENT_MODE = 1;
    public static final int PAGE_VIEWPORT_MODE = 2;
    public static final int PAGE_MODE = 3;
    public static final int SCREEN_MODE = 4;

    public ViewportLayout(String url, FlowController navigator, String baseUrl, String baseTarget,
            Hashtable parameters, Marker listener)
    {
        super(url, navigator, baseUrl, baseTarget, parameters, listener);
    }

    public final boolean hasTarget()
    {
        return target != null;
    }

    private Style getDefaultStyle()
    {
        return stylesheet.getDefaultStyle();
    }

    public final void layout(HtmlPage parent, int _width, int _height)
    {
		synchronized(HtmlPage.getLock())
		{
        int x;
        int y;
        int width2;
        int height2;
        int leftMargin;
        int rightMargin;
        int topMargin;
        int bottomMargin;
        if(mode == SCREEN_MODE)
        {
            x = 0;
            y = 0;
            width2 = _width;
            height2 = _height;
        } else
        {
            HtmlPage a_parent = parent;
            if((mode == PARENT_MODE || mode == PARENT_VIEWPORT_MODE) && target != null)
            {
                a_parent = target;
            }
            x = a_parent.paddingLeft;
            width2 = a_parent.paddingRight;
            // Viewport modes take the vertical extent from the layout's indent and view height;
            // the two others use paddingTop and paddingBottom.
            if(mode != PARENT_MODE && mode != PAGE_MODE)
            {
                y = a_parent.layout.getIndent();
                height2 = a_parent.layout.viewHeight;
            } else
            {
                y = a_parent.paddingTop;
                height2 = a_parent.paddingBottom;
            }
        }
        Style style = getDefaultStyle();
        leftMargin = style.getMarginLeft(width2);
        rightMargin = style.getMarginRight(width2);
        int _x;
        int _width2;
        if((_width2 = style.computeWidth(width2)) == -1)
        {
            // 0x80000000, Integer.MIN_VALUE, marks an auto margin; with an auto width it counts as
            // 0.
            if(leftMargin == 0x80000000)
            {
                leftMargin = 0;
            }
            if(rightMargin == 0x80000000)
            {
                rightMargin = 0;
            }
            _width2 = width2 - leftMargin - rightMargin;
            _x = leftMargin;
        } else
        if(leftMargin == 0x80000000 && rightMargin == 0x80000000)
        {
            // Both margins auto centers the box: width2 300 and _width2 200 give _x 50.
            _x = (width2 - _width2) / 2;
        } else
        if(leftMargin == 0x80000000)
        {
            // Only the left margin auto aligns the right edge: width2 300, right margin 20 and
            // width 200 give _x 80.
            _x = width2 - rightMargin - _width2;
        } else
        {
            _x = leftMargin;
        }
        topMargin = style.getMarginTop(height2);
        bottomMargin = style.getMarginBottom(height2);
        int _height2;
        if((_height2 = style.computeHeight(height2)) == -1)
        {
            if(topMargin == 0x80000000)
            {
                topMargin = 0;
            }
            if(bottomMargin == 0x80000000)
            {
                bottomMargin = 0;
            }
            _height2 = height2 - topMargin - bottomMargin;
        } else
        if(topMargin == 0x80000000 && bottomMargin == 0x80000000)
        {
            // The vertical offset is stored in topMargin, which setBounds then adds to y.
            topMargin = (height2 - _height2) / 2;
        } else
        if(topMargin == 0x80000000)
        {
            topMargin = height2 - bottomMargin - _height2;
        }
        // By now neither _x nor topMargin holds the auto marker, since each auto case above
        // replaced it.
        super.setBounds(x + _x, y + topMargin, _width2, _height2);
		}
    }

	static
	{
		// The mode names sit in a local array in the order of the mode constants.
		String[] mode_txt = {"parentViewport", "parent", "pageViewport", "page", "screen"};
	}

}
