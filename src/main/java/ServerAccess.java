/**
 * Base for media tasks that work against a server described by a BrowseEvent. setServer makes
 * isReady true once it receives a server with requiresChoice set, and nothing here clears that
 * flag. getDefaultServer builds an event from the configured server when exactly one exists,
 * naming it from the "shop.cmd.serverName" string when present. Otherwise it lazily creates and
 * reuses one shared event keyed "shop.cmd.download" with requiresChoice set.
 */
public abstract class ServerAccess extends MediaTask implements InputListener
{
  public BrowseEvent server;
  private boolean active;
  public static BrowseEvent defaultServer;
  public static final Object lock = new Object();

  public ServerAccess(BrowseEvent server)
  {
    setServer(server);
  }

  public void setServer(BrowseEvent server) {
    this.server = server;
    if(server != null && server.requiresChoice)
      active = true;
  }

  public final boolean isReady() {
    return active;
  }

  public static BrowseEvent getDefaultServer() {
    ServerInfo servers[];
    if((servers = Application.getInstance().config.servers).length == 1) {
      String name = Application.hasKey("shop.cmd.serverName") ? Application.getString("shop.cmd.serverName") : servers[0].name;
      return new BrowseEvent(name, false, servers[0].url);
    }
    if(defaultServer == null) 
      defaultServer = new BrowseEvent("shop.cmd.download", true, "dummy URL");
    
    return defaultServer;
  }

  public abstract void onClose();
  public abstract boolean isEnabled();
  public abstract void onSubmit(String form, String caption, String suffix);
  public abstract void onBack();
}
