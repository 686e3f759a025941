package update;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Contains method to open URL streams, reading file URLs with a host
 * through the Path API.
 *
 */
public final class URLStreamHelper {
	private URLStreamHelper() { }

	/** Opens URL to InputStream
	 *
	 * @param url URL to open
	 * @return InputStream
	 * @throws IOException
	 */
	public static InputStream openStream(URL url) throws IOException
	{
		//Path API works on file URL
		if ("file".equals(url.getProtocol())
				&& url.getHost().length() > 0)
		{
			// only if a network host is present in URL (typically "\\server").
			Path path =  Paths.get(url.toString().substring("file:".length()));
			return Files.newInputStream(path);
		}
		return url.openStream();
	}
}
