package update;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.PropertyResourceBundle;

/** Methods common to update classes
 *
 */
public class UpdateCommon {
  /** version file extension */
  protected static final String VERSION_FILE_EXTENSION = ".version";
  /** Version file charset */
  protected static final Charset VERSION_FILE_CHARSET = StandardCharsets.US_ASCII;
  /** Updater configuration file name on version server */
  protected static final String UPDATE_CONF_FILENAME = "update.conf";
  /** Updater jar file name */
  protected static final String UPDATER_FILENAME = "Updater.jar";
  /** Updater startup message */
  public static final String UPDATER_START_MESSAGE = "Updater started";

  protected UpdateCommon() {
  }

  /** Reads local version file and gets current version ID
   *
   * @param currentDir directory where version file is located
   * @param appName application name
   * @return current version ID
   * @throws UpdateException
   */
  protected int getLocalCurrentVersion(String currentDir, String appName) throws UpdateException {
    Path versionFile = Paths.get(currentDir).resolve(appName + VERSION_FILE_EXTENSION);
    if (!Files.exists(versionFile)) {
      throw new UpdateException("File [" + versionFile + "] doesn't exist !");
    }
    if (!Files.isWritable(versionFile)) {
      throw new UpdateException("Haven't write access to file [" + versionFile + "]");
    }

    String line = null;
    try {
      List<String> lines = Files.readAllLines(versionFile, VERSION_FILE_CHARSET);
      if (lines.size() < 1) {
        throw new UpdateException("Version file [" + versionFile + "] is empty");
      }
      line = lines.get(0).trim();
      return Integer.parseInt(line);
    } catch (IOException | SecurityException e) {
      throw new UpdateException("Can't read [" + versionFile + "] -> " + e, e);
    } catch (NumberFormatException e) {
      throw new UpdateException("Can't interpret [" + versionFile + "] -> read [" + line + "]", e);
    }
  }

  /** Downloads update.conf configuration file from remote repository and returns infos
  *
  * @param updateFileURL URL of update.conf file on remote repository
  * @return retrieved update infos
  * @throws UpdateException
  */
  protected UpdateInformations getUpdateInformations(URL updateFileURL) throws UpdateException {
    try (InputStream stream = URLStreamHelper.openStream(updateFileURL)) {
      PropertyResourceBundle bundle = new PropertyResourceBundle(stream);
      return UpdateInformations.parseResourceBundle(updateFileURL, bundle);
    } catch (IOException | IllegalArgumentException e) {
      throw new UpdateException("Can't parse URL [" + updateFileURL + "] -> " + e, e);
    }
  }

  /** Writes current version id to local version file.
   *
   * @param currentDir directory where version file is located
   * @param appName application name
   * @param newVersion version ID to write
   * @throws UpdateException
   */
  protected void setLocalCurrentVersion(String currentDir, String appName, int newVersion) throws UpdateException {
    Path versionFile = Paths.get(currentDir).resolve(appName + VERSION_FILE_EXTENSION);
    try (Writer writer = Files.newBufferedWriter(versionFile, VERSION_FILE_CHARSET)) {
      writer.write(Integer.toString(newVersion));
    } catch (IOException | SecurityException e) {
      throw new UpdateException("Can't write [" + versionFile + "] -> " + e, e);
    }
  }
}
