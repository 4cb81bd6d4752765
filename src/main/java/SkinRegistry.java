/*
 * Keeps one lazily created table of named skin entries loaded from a properties resource. The
 * constructor tries the resource named by the first config key, then the second, and ends with an
 * empty table if both fail. getSkin turns raw string entries into ConfigItem objects on first use.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class SkinRegistry {
	private static SkinRegistry instance;
	public Hashtable skins;

	public static SkinRegistry getInstance() {
		if (instance == null)
			instance = new SkinRegistry();
		return instance;
	}

	public final ConfigItem getSkinOrDefault(String name, String defaultName) {
		if (skins.get(name) != null)
			return getSkin(name);
		return getSkin(defaultName);
	}

	public final boolean hasSkin(String name) {
		if (skins.get(name) == null)
			return false;
		return true;
	}

	public final ConfigItem getSkin(String name) {
		Object obj;
		if ((obj = skins.get(name)) == null) {
			Application.reportMessage(4056, name);
			throw new IllegalArgumentException(new StringBuffer().append("4056 ").append(name).toString());
		}
		if (obj instanceof String) {
			String str;
			if ((str = ((String) obj).trim()).startsWith("@"))
				return getSkin(str.substring(1, str.length()));
			ConfigItem item = ConfigItem.create(str);
			skins.put(name, item);
			return item;
		}
		return (ConfigItem) obj;
	}

	private void loadConfig(String key) throws Exception {
		String path = Application.getInstance().config.getString(key);
		InputStream is = getClass().getResourceAsStream(path);
		skins = CodecUtil.loadProperties(is);
		is.close();
	}

	private SkinRegistry() {
		try {
			loadConfig("skin.config.name");
		} catch (Exception e1) {
			try {
				loadConfig("skin.config.name.2");
			} catch (Exception e2) {
				Application.reportException(4057, e2);
				skins = new Hashtable();
			}
		}
	}
}
