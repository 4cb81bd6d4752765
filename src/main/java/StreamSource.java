import java.io.IOException;
import java.io.InputStream;

/**
 * Data stream source
 */
public interface StreamSource {
	/**
	 * Get stream as input stream
	 * 
	 * @return input stream
	 */
	InputStream openStream() throws IOException;
}
