/**
 * Config record whose field initializers read four version ints, then flags and length, in order;
 * text is read only when isEnabled holds, otherwise null.
 */
public final class TagHeader extends ConfigItem
{
	public int majorVersion =nextInt();
	public int minorVersion =nextInt();
	public int buildVersion =nextInt();
	public int revision     =nextInt();
	public int flags          =nextColor();
	public int length      =nextColor();
	public String text;

	public TagHeader(String s) throws Exception{
	super(s);
		if(isEnabled()){
		text=nextString();
		}else{
		text=null;
		}
		
		}
}
