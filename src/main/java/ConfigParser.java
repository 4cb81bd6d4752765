/*
 * Turns a space-separated string into three settings, in this order: timeoutSeconds, maxRetries
 * and retryDelay. Each parse first restores the defaults of -1, 500 and 10. It then overwrites
 * only as many of them as the string supplies.
 */
import java.util.Vector;

public final class ConfigParser {
    public int minX, minY, minWidth, minHeight, maxWidth,
    timeoutSeconds, maxRetries, retryDelay;
    public Vector tokens;
  
    public ConfigParser(String config) {
        parse(config);
    }

    public final void parse(String encodedConfig) {
        timeoutSeconds = -1;
        maxRetries = 500;
        retryDelay = 10;

        if(encodedConfig != null) {
            DelimitedReader paramReader = new DelimitedReader(encodedConfig, ' ');
            try {
                if(paramReader.hasNext()) {
                    // Each value is clamped from below, so "-5 50 0" gives -1, 100 and 1. A field
                    // that fails to parse stops the reading, and the values set before it are
                    // kept.
                    timeoutSeconds = Math.max(Integer.parseInt(paramReader.readField()), -1);
                }
                if(paramReader.hasNext()) {
                    maxRetries = Math.max(Integer.parseInt(paramReader.readField()), 100);
                }
                if(paramReader.hasNext()) {
                    retryDelay = Math.max(Integer.parseInt(paramReader.readField()), 1);
                }
            } catch(Exception e) {
                // a malformed value leaves the remaining fields at their defaults
            }
        }
    }
}
