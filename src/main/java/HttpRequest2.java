/*
 * HTTP request that can travel over a SocketConnection2 and can stream a named stored resource as
 * its POST body. The sample constructor marks the request as needing registration. For such a
 * request, prepareRequest sets POST with a length taken from the resource size, and writeBody then
 * copies that same resource to the connection. On HTTP, prepareRequest also adds RCID/WCID and
 * MSISDN headers. Static flags stop those lookups for every later request once a value is found
 * missing. getUserAgent builds a vendor token followed by a configurable prefix and the version.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;

/**
 * HTTP request that can use a socket connection and send a stored sample as POST body.
 */
public final class HttpRequest2 extends HttpRequest {

    /**
     * Should we use socket connection regardless of 'useHttpSocketConnection' switch in preferences
     */
    private boolean secure;

    /**
     * send sample as POST body
     */
    private boolean fromSample;

    /**
     * POST body source name
     */
    private String sampleName;

    /**
     * Set once no RCID value is available
     */
    private static boolean rcidSent;

    /**
     * Set once no MSISDN value is available
     */
    private static boolean msisdnSent;
	
    /**
     * secure forces openConnection onto a socket connection, and debug is passed straight to the
     * base request.
     */
    public HttpRequest2(String url, byte[] content, Hashtable headers, boolean debug, boolean secure) {
		super(url, content, headers, debug);
        this.secure = secure;
    }

    /**
     * No byte content is stored and debug is always on; the body is read from the named resource
     * only when the request is sent.
     */
    public HttpRequest2(String url, String sampleName, Hashtable headers, boolean secure) {
		super(url, null, headers, true);
        this.secure = secure;
        this.fromSample = true;
        this.sampleName = sampleName;
    }

    public final Connection openConnection(boolean useHttp) throws Exception {
        // && binds tighter than ||, so secure alone picks the socket. Otherwise the socket is used
        // only when plain HTTP is not requested and the useHttpSocketConnection preference
        // (default false) is set.
        if(secure || !useHttp && Application.getInstance().config.getBoolean("useHttpSocketConnection", false)) {
            return new SocketConnection2(url);
        }
        return super.openConnection(useHttp);
    }

    public final boolean needsRegistration() {
    	// Sample uploads always need registration; for other requests the base class decides.
    	if (fromSample || super.needsRegistration()) {
    		return true;
    	}
    	return false;
    }

    public final void prepareRequest(HttpConnection h, boolean useHttp) throws Exception {
        if(fromSample) {
        	h.setRequestMethod(HttpConnection.POST);
        	ResourceStore rs = Application.getInstance().createSource(sampleName);
        	// Both length headers carry the resource size, read from a separate createSource call
        	// from the one writeBody makes, so the two must describe the same data.
        	String length = Long.toString(rs.getSize());
        	h.setRequestProperty("Content-Length", length);
        	h.setRequestProperty("X-Content-Length", length);
        }
        else {
            super.prepareRequest(h, useHttp);
        }

        // The headers are sent only as a pair. A missing RCID sets the static flag, so no later
        // request looks it up again. A missing WCID alone just omits both headers this time.
        if(useHttp && !rcidSent) {
            PlayerController mp = PlayerController.current();
            String rcid = mp.resolveName("RCID");
            if(rcid != null) {
                String wcid = mp.resolveName("WCID");
                if(wcid != null) {
                    h.setRequestProperty("X-RCID", rcid);
                    h.setRequestProperty("X-WCID", wcid);
                }
            } else {
                rcidSent = true;
            }
        }
        
        if(useHttp && !msisdnSent) {
            String msisdn = null;
            // send.msisdn defaults to true. The MSISDN property is tried first and com.lge.msisdn
            // second. If neither is set, or the preference is off, the flag disables the header
            // for the rest of the run.
            if(Application.getInstance().config.getBoolean("send.msisdn", true)) {
                msisdn = System.getProperty("MSISDN");
                if(msisdn == null) {
                    msisdn = System.getProperty("com.lge.msisdn");
                }
            }
            if(msisdn != null) {
                h.setRequestProperty("X-MSISDN", msisdn);
            } else {
                msisdnSent = true;
            }
        }

    }
    
    public final void writeBody(HttpConnection h) throws Exception {
    	if (fromSample) {
        	ResourceStore rs = Application.getInstance().createSource(sampleName);
        	InputStream sis = rs.openInput();
        	try {
	            OutputStream os = ((OutputConnection) h).openOutputStream();
	            try {
	    	        // Copies the input in 512-byte chunks until read returns -1, then flushes
	    	        // before the stream is closed.
	    	        byte []  rbuf = new byte[512];
	                int lenin = sis.read(rbuf);
	                while(lenin != -1) {
	                	os.write(rbuf, 0, lenin);
	                	lenin = sis.read(rbuf);
	                }
                    os.flush();
	            }
	            finally {
	                try {
	                    os.close();
	                }
	                catch(java.lang.Exception e) {
	                	// A failure closing the output is reported and rethrown. The outer finally
	                	// still closes the input first.
	                	Application.reportException(646261723, e);
	                	throw e;
	                }
	            }
        	}
        	finally {
        		try {
        			sis.close();
        		}
        		catch(Exception e) {
        			// Errors closing the input are only reported, so they never replace an
        			// exception already propagating.
        			Application.reportMessage(21114, "Error closing sample file");
        		}
        		try {
        			rs.isReadOnly();
        		}
        		catch(Exception e) {
        			Application.reportMessage(562622, "Error deleting file");
        		}
        	}
    	}
    	else {
    		super.writeBody(h);
    	}
    }

    public final String getUserAgent() {
    	Preferences tconfig = Application.getInstance().config;

    	String vendorName = null;
        // The vendor token is the platform user agent cut at its first space, so "Abc/2.0
        // Profile/MIDP-2.0" gives "Abc/2.0". If no platform user agent is set, the base value is
        // used, or "unknown".
        String ua = System.getProperty("USER_AGENT");
		if (ua == null) { ua = System.getProperty("browser.user.agent.profile"); }
		if (ua != null) {
			int idx = ua.indexOf(' ');
			if (idx != -1) {
				ua = ua.substring(0,idx);	
			}
			vendorName = ua;
		} else {
			vendorName = super.getUserAgent();
			if (vendorName == null) {
				vendorName= "unknown";
			}
		}
    	// The result is vendor, a space, the prefix (default MOBILEMP), a slash and the version
    	// string.
    	String name = tconfig.getString("userAgentPrefix");
    	if (name == null) {
    		name = "MOBILEMP";
    	}
        String userAgent = vendorName + " " + name + "/" + Version.getVersionString();

        return userAgent;
    }
    
}
