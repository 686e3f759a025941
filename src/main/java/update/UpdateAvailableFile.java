package update;

import java.net.MalformedURLException;
import java.net.URL;

/** Structure containing available file. */
public class UpdateAvailableFile {
	private final int versionId;
	private final String srcFilePath;
	private final String dstFilePath;
	private final URL url;

	/** Sole constructor.
	 * @param baseURL base directory URL for files
	 * @param versionId file version
	 * @param srcFilePath source relative file path (just file name is acceptable)
	 * @param dstFilePath destination relative file path (just file name is acceptable).
	 * @throws MalformedURLException
	 */
	public UpdateAvailableFile(URL baseURL, int versionId, String srcFilePath, String dstFilePath) throws MalformedURLException {
		this.versionId = versionId;
		this.srcFilePath = srcFilePath;
		this.dstFilePath = dstFilePath;
		url = new URL(baseURL, versionId + "/" + srcFilePath);
	}

	/** Return the file version ID */
	public int getVersionId() {
		return versionId;
	}

	/** @return destination relative file path (just file name is acceptable) */
	public String getFilePath() {
		return dstFilePath;
	}

	/** @return remote file URL (base URL, version ID and source file path) */
	public URL getURL() {
		return url;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("versionId = ").append(versionId).append('\n');
		sb.append("file = ").append(dstFilePath).append('\n');

		return sb.toString();
	}
}
