/*
 * Animated image that pairs each frame of its MngImage base with a NinePatchImage built against
 * the first child, and paints the child for the current frame over the background. setPosition
 * forwards a changed position to every child, and getParent returns a copy whose children are
 * copied one by one and then given the source's position.
 */
import javax.microedition.lcdui.Graphics;

public final class ViewGroup extends MngImage
{

    private int width3;
    private int height3;
    private NinePatchImage children[];

    public ViewGroup(byte abyte0[])
        throws Exception
    {
        super(abyte0);
        children = new NinePatchImage[frames.length];
        for(int i = 0; i < children.length; i++)
            children[i] = new NinePatchImage(frames[i], children[0]);

    }

    public final void setPosition(int i, int j)
    {
        // Unchanged positions are skipped; width3 and height3 start at 0, so an initial call with
        // (0, 0) forwards nothing.
        if(i != width3 || j != height3)
        {
            width3 = i;
            height3 = j;
            for(int k = 0; k < children.length; k++)
                children[k].setPosition(i, j);

        }
    }

    public final Component getParent()
    {
        return new ViewGroup(this);
    }

    private ViewGroup(ViewGroup viewgroup)
    {
        super(viewgroup);
        children = new NinePatchImage[viewgroup.children.length];
        int i = 0;
        do
        {
            if(i >= viewgroup.children.length)
                break;
            children[i] = new NinePatchImage(viewgroup.children[i]);
            i++;
        } while(true);
        // The copy's own width3 and height3 start at 0, so the source's position reaches the
        // copied children unless it is (0, 0).
        setPosition(viewgroup.width3, viewgroup.height3);
    }

    private NinePatchImage getActiveChild()
    {
        // frameIndex must lie within children, which has one entry per frame.
        return children[frameIndex];
    }

    public final void paint(Graphics g, int x3, int y, int xOffset, int yOffset, int x, int y2, Rect Rect)
    {
        paintBackground(g, x, y2, xOffset, yOffset);
        getActiveChild().paint(g, x3, y, xOffset, yOffset, x, y2, Rect);
    }
}
