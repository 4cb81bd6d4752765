/*
 * Subclass of BaseEntry with no state of its own: each constructor hands its arguments to a
 * BaseEntry constructor, including one that reads the entry from a DataInputStream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class StoredRecord extends BaseEntry {
    public StoredRecord(String targetSite) throws Exception {
        super(targetSite);
    }

    public StoredRecord() {
    }

    public StoredRecord(String host, ContentInfo contentInfo) throws Exception {
        super(host, contentInfo);
    }

    public StoredRecord(String siteName, String realm, String scheme, String origin) {
        super(siteName, realm, scheme, origin);
    }

    public StoredRecord(DataInputStream in, int remainingBudget) throws IOException {
        super(in);
    }
}
