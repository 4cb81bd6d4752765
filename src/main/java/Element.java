/*
 * Abstract base for a media element: it holds an attribute table, display name, kind, dimensions
 * and cache and streaming flags. Subclasses provide the locator and stream access.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class Element {
	
	// Common
	public Hashtable attributes;
	public String displayName;
	public int kind;
	public int width;
	public int height;
	public boolean cached;
	public boolean streaming;
	
	public Element (Hashtable attr, String display, int type, int aWidth, int aHeight, boolean aCache,
			boolean aStream) {
		attributes = attr;
		displayName = display;
		kind = type;
		width = aWidth;
		height = aHeight;
		cached = aCache;
		streaming = aStream;
	}
	
	public abstract String getLocator();
	
	public abstract void setStream (InputStream param1);
	
	public abstract InputStream reopen () throws IOException;
	
	public abstract boolean canRewind ();
	
	/**
	 * Replaces only the attributes and size; the name, kind and flags keep their values.
	 */
	public final void update (Hashtable newAttr, int w, int h) {
		attributes = newAttr;
		width = w;
		height = h;
	}
	
	public abstract InputStream openStream ();
}
