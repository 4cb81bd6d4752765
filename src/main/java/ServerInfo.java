/*
 * Reads numbered server entries from a property table into ServerInfo objects whose URLs carry a
 * VER parameter. Each constructed URL is recorded in a static registry that isRegistered queries.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ServerInfo {
    public String name;
    public String url;
    private static Hashtable registry = new Hashtable();

    public static final boolean isRegistered(String key) {
        if (key == null || !registry.containsKey(key)) {
            return false;
        }
        return true;
    }

    private ServerInfo(String name, String url, int version) {
        this.name = name;
        this.url = appendVersion(url, version);
        // The stored key is the versioned URL, so isRegistered only matches that form.
        registry.put(this.url, this.url);
    }

    public static final String appendVersion(String url, int version) {
        if (url.length() == 0) {
            return url;
        }
        int separator = url.indexOf(63) == -1 ? 63 : 38;
        return new StringBuffer().append(url).append((char) separator).append("VER=").append(version).toString();
    }

    public static ServerInfo[] parseServers(Hashtable props, int version) throws IOException {
        Vector vector = new Vector();

        // Reads server.1 to server.19 and stops at the first entry missing a name or shop; if none
        // is found, it reports an error and returns null.
        for (int i = 1; i < 20; i++) {
            String prefix = new StringBuffer().append("server.").append(i).append(".").toString();
            Object nameObj = props.get(new StringBuffer().append(prefix).append("name").toString());
            Object shopObj = props.get(new StringBuffer().append(prefix).append("shop").toString());

            if (nameObj == null || shopObj == null) break;
            ServerInfo server = new ServerInfo(nameObj.toString(), shopObj.toString(), version);
            vector.addElement(server);
        }

        if (vector.size() == 0) {
            Application.reportError(5423);
            return null;
        }

        ServerInfo[] servers = new ServerInfo[vector.size()];
        vector.copyInto(servers);
        return servers;
    }
}
