import java.util.Hashtable;

public class ConfigItem {
	
	private DelimitedReader tokens = null;
	public static Hashtable colorCache = new Hashtable();
	
	/**
	 * The first field, the type, is skipped here, so subclasses start reading at the first
	 * argument.
	 */
	public ConfigItem(String line) throws Exception
	{
		//parse line into csv's
		tokens = new DelimitedReader(line, ',');
		//remove type
		nextString();
		
	}
	
	/**
	 * This leaves tokens null, so every next call fails until tokens is set.
	 */
	public ConfigItem()
	{
		
	}
	
	/**
	 * creates the config item matching the type at the start of the line,
	 * failures are reported and give null
	 * @param line a config line, type and its arguments seperated by commas
	 */
	
	public static ConfigItem create(String line)
	{
		try
		{
			final ConfigItem currItem;
			// Types are matched by prefix in this order, so a new type whose name begins with an
			// existing type's name must be checked before that shorter one, or the shorter type's
			// branch will take it.
			if(line.startsWith("animation"))
			{
				
				currItem = new AnimationItem(line);
			}
			else if (line.startsWith("softkeyBar"))
			{
				
				currItem = new RecordHeader2(line);
			}
			else if (line.startsWith("slider"))
			{
				
				currItem = new TagHeader(line);
			}
			else if (line.startsWith("mediaTime"))
			{
				
				currItem = new ConfigRecord(line);
			}
			else if (line.startsWith("page"))
			{
				
				currItem = new TextStyle(line);
			}
			else if (line.startsWith("progressBar"))
			{
				
				currItem = new ProgressBarItem(line);
			}
			else if (line.startsWith("string"))
			{
				
				currItem = new ImageHolder(line);
			}
			else if (line.startsWith("pushButton"))
			{
				
				currItem = new Settings(line);
			}
			else if (line.startsWith("scrollbar"))
			{
				
				currItem = new SkinSettings(line);
			}
			else if (line.startsWith("wheelPage"))
			{
				
				currItem = new RecordHeader(line);
			}
			else if (line.startsWith("graphical_title"))
			{
				
				currItem = new RecordEntry(line);
			}
			else if (line.startsWith("text"))
			{
				
				currItem = new TextStyle2(line);
			}
			else
			{
				throw new IllegalArgumentException("unknown config \"" + line + "\"");
			}
			
			return currItem;
		}
		catch(Exception e)
		{
			// Any failure, including an unknown type or a bad argument, is reported with code 1203
			// and the method returns null, so callers must check for null.
			Application.reportFailure(1203, e, line);
		}
		
		return null;
	}
	/**
	 * reads a single int from the CSV
	 * @return the parsed int
	 */
	public final int nextInt() throws Exception
	{
		return (Integer.parseInt(tokens.readField().trim()));
	}
	/**
	 * reads a single boolean from the CSV
	 * @return the parsed boolean
	 */
	public final boolean nextBoolean() throws Exception
	{
		// Only the exact lowercase text "true" gives true. Anything else reads as false.
		return (tokens.readField().trim().equals("true"));
	}
	/**
	 * reads a string from the CSV
	 * @return the string parsed
	 */
	public final String nextString() throws Exception
	{
		return tokens.readField().trim();
	}
	/**
	 * reads 3 ints from the CSV as a single color
	 * @return the color parsed
	 */
	public final int nextColor() throws Exception
	{
		int red;
		int green;
		int blue;
		final String firstColor = tokens.readField().trim();
		// A named colour uses up only one field of the line. Its three components come from the
		// registry entry instead.
		if (firstColor.startsWith("@")) {
			/**
			 * A named color from the skin registry is used instead of hard color
			 */
			final String color = firstColor.substring(1, firstColor.length());
			Object oldColor;
			if ((oldColor = ConfigItem.colorCache.get(color)) != null) {
				return ((Integer) oldColor).intValue();
			}
			String values = (String) SkinRegistry.getInstance().skins.get(color);
			DelimitedReader tokens2 = new DelimitedReader(values, ',');
			red = Integer.parseInt(tokens2.readField().trim());
			green = Integer.parseInt(tokens2.readField().trim());
			blue = Integer.parseInt(tokens2.readField().trim());
		}
		else {
			/**
			 * Normal hard color coded
			 */
			red = Integer.parseInt(firstColor);
			green = Integer.parseInt(tokens.readField().trim());
			blue = Integer.parseInt(tokens.readField().trim());
		}
		// A packed colour is never negative, so -1 cannot be confused with a real colour.
		if (red == -1 && green == -1 && blue == -1) {
			/**
			 * all components -1 means no color
			 */
			return -1;
		}
		// Packs the components as 0xRRGGBB, keeping only the low 8 bits of each. For example,
		// 255,128,0 gives 0xFF8000 = 16744448, and a component of 256 wraps to 0.
		return ((red & 0xFF) << 16) + ((green & 0xFF) << 8) + (blue & 0xFF);
	}
	/**
	 * method to see if there is another item to be read
	 * @return if there are further items
	 */
	public final boolean isEnabled() {
		return tokens.hasNext();
		
	}

}
