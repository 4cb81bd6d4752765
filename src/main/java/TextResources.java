import java.util.Hashtable;

/**
 * Contains text resource keys and their corresponding textual values.
 */
public final class TextResources {

  /** The key-text resource map. */
  public Hashtable map;
  
  /** 
   * Creates and initializes the text resources with
   * a given text map. 
   */
  public TextResources(Hashtable id2messages) {
    map = id2messages;
  }

  /**
   * Verifies that the resources contain the given key.
   * 
   * @param key
   * The key to look for.
   * @return <code>true</code> if the resources contain the given key such
   * that {@link #getString(String)} will return an actual resource string
   * for it.
   */
  public final boolean containsKey(String key) {
    // A null key always gives false, so getString then returns the placeholder.
    return (key != null && map.get(key) != null);
  }

  /**
   * Queries a named string resource and returns it.
   * If there is not such resource, some error indication text is returned instead.
   * 
   * @param key
   * Name/id of the string resource.
   * @return
   * The string resource. Never <code>null</code>.
   */
  public final String getString(String key) {
    String value = (String) map.get(key);
    // A missing key yields "ID = key " instead of null, so callers need not check for null.
    return (value != null ? value : "ID = " + key + " ");
  }
}
