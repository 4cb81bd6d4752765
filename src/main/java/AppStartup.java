import javax.microedition.midlet.MIDlet;

/**
 * AppStartup
 *
 */
public final class AppStartup extends AppScreen
{

//
// constructors
//

    // constructor
    public AppStartup(BaseMidlet midlet)
    {
        super(midlet);
    }
    
    public final void initUi()
    {
        // get the config file
        Preferences config = Application.getInstance().config;

        // start the media base's initial task
        MediaBase.startTask(7, config.properties, BaseMidlet2.getDefaultName());
        
        // launch the subscription flow when the subscription flag is set
        if (config.getBoolean("subscription", false)) {
            Launcher.launch();
        }
    }
    
    public final void showSplash()
    {
        // mark the player screen as centered
        WheelPlayerScreen.centered = true;
        
        // call parent
        super.showSplash();
    }
    
    //
    // method of AppScreen
    //

    public final void startServices()
    {
        // get the host and port from the jad
        String proxy = ((MIDlet)midlet).getAppProperty("SDC-proxy");
        if (proxy != null) {
            // Without an explicit port, or with a port that fails to parse, the default is 80; for
            // example, "host:8080" gives host "host" and port 8080.
            int port = 80;
            int ndx = proxy.indexOf(':');
            if (ndx != -1) {
                try {
                    port = Integer.parseInt(proxy.substring(ndx + 1));
                } catch (NumberFormatException e) {
                    port = 80;
                }
                proxy = proxy.substring(0, ndx);
            }
            // The proxy is only installed when the property is present; the boolean below tells
            // the network setup which case applies.
            SocketConnection2.setProxy(proxy, port, true);
        }
        
        // start the network setup
        new NetworkFactory(this, proxy != null).start(midlet);
    }

} // end of class AppStartup
