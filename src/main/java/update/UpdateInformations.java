package update;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

/** Contains information on available updates.
 *
 */
public class UpdateInformations {
  /** file names and version information associated to it.
   *  Filename can be a file name or a source=destinationFilename entry
   */
  private final SortedMap<String, Integer> availableFilesMap = new TreeMap<>();
  /** message associated to each version */
  private final SortedMap<Integer, String> versionMessages = new TreeMap<>();

  private UpdateInformations() {
    //empty constructor
  }

  /** Returns files from remote repository that must be downloaded to upgrade to last version.
  *
  * @param baseURL base directory URL for files
  * @param currentVersion current application version
  * @return array of files that must be downloaded
  * @throws UpdateException
  */
  public UpdateAvailableFile[] getFilesToDownload(URL baseURL, int currentVersion) throws UpdateException {
    try {
      List<UpdateAvailableFile> list = new ArrayList<>();
      for (Map.Entry<String, Integer> entry : availableFilesMap.entrySet()) {
        String fileEntry = entry.getKey();
        Integer version = entry.getValue();
        String srcFilePath = fileEntry;
        String dstFilePath = fileEntry;
        int iEqual = srcFilePath.indexOf('=');
        if (iEqual >= 0) {
          //Source and destination file is present:
          srcFilePath = fileEntry.substring(0, iEqual);
          dstFilePath = fileEntry.substring(iEqual + 1);
        }
        if (version > currentVersion) {
          if (!isContainedRelativePath(dstFilePath)) {
            throw new UpdateException("Invalid destination file path : [" + dstFilePath + "]");
          }
          list.add(new UpdateAvailableFile(baseURL, version, srcFilePath, dstFilePath));
        }
      }
      return list.toArray(new UpdateAvailableFile[0]);
    } catch (MalformedURLException e) {
      throw new UpdateException("Can't build URL : " + e.getMessage(), e);
    } catch (InvalidPathException e) {
      throw new UpdateException("Invalid destination file path : " + e.getMessage(), e);
    }
  }

  /** Checks that a file path is relative and stays below the directory it is resolved against.
   *
   * @param filePath relative file path
   * @return true if the path has no root and does not leave its base directory
   */
  private static boolean isContainedRelativePath(String filePath) {
    Path path = Paths.get(filePath);
    return path.getRoot() == null && !path.normalize().startsWith("..");
  }

  /** Returns last version ID available.
  *
  * @return last version available
  */
  public int getLastVersion() {
    int maxVersion = -1;
    for (Integer version : availableFilesMap.values()) {
      if (version > maxVersion) {
        maxVersion = version;
      }
    }
    return maxVersion;
  }

  /** Gets concatenated messages between currentVersion and last version to upgrade
   *
   * @param currentVersion current version id
   * @return concatenated messages
   */
  public String getMessages(int currentVersion) {
    StringBuilder sb = new StringBuilder();
    if (versionMessages.isEmpty()) {
      return sb.toString();
    }
    int lastVersion = versionMessages.lastKey();
    for (int v = lastVersion; v > currentVersion; v--) {
      if (versionMessages.containsKey(v)) {
        String message = versionMessages.get(v);
        StringTokenizer t = new StringTokenizer(message, "|");
        while (t.hasMoreTokens()) {
          sb.append(t.nextToken());
          sb.append('\n');
        }
        sb.append("--\n");
      }
    }
    return sb.toString();
  }

  /** Processes "<version>.files" type entry
  *
  * @param result instance to fill
  * @param version version ID of the entry
  * @param filesName comma-separated file names
  */
  private static void parseFilesKey(UpdateInformations result, Integer version, String filesName) {
    StringTokenizer tokenizer = new StringTokenizer(filesName, ",");
    while (tokenizer.hasMoreTokens()) {
      String fileName = tokenizer.nextToken().trim();
      if (result.availableFilesMap.containsKey(fileName)) {
        Integer registered = result.availableFilesMap.get(fileName);
        if (version > registered) {
          result.availableFilesMap.put(fileName, version);
        }
      } else {
        result.availableFilesMap.put(fileName, version);
      }
    }
  }

  /** Processes "<version>.message" type entry
  *
  * @param result instance to fill
  * @param version version ID of the entry
  * @param message message for this version
  */
  private static void parseMessageKey(UpdateInformations result, Integer version, String message) {
    result.versionMessages.put(version, message);
  }

  /** Inits a UpdateInformations instance from a ResourceBundle
  *
  * @param baseURL URL of the parsed update file (not used for parsing)
  * @param bundle ResourceBundle to parse
  * @return UpdateInformations
  */
  public static UpdateInformations parseResourceBundle(URL baseURL, PropertyResourceBundle bundle) {
    UpdateInformations result = new UpdateInformations();

    Enumeration<String> keys = bundle.getKeys();
    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      int iPoint = key.indexOf('.');
      if (iPoint < 0) {
        System.out.println("Badly formatted key : [" + key + "]");
      } else {
        String versionIdStr = key.substring(0, iPoint);
        String subKeyStr = key.substring(iPoint + 1);
        Integer versionId = Integer.valueOf(versionIdStr);
        if ("files".equalsIgnoreCase(subKeyStr)) {
          parseFilesKey(result, versionId, bundle.getString(key));
        } else if ("message".equalsIgnoreCase(subKeyStr)) {
          parseMessageKey(result, versionId, bundle.getString(key));
        } else {
          System.out.println("Unknown key : [" + key + "]");
        }
      }
    }

    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass());
    sb.append(" : ").append(availableFilesMap.size()).append(" files\n");
    for (Map.Entry<String, Integer> entry : availableFilesMap.entrySet()) {
      String file = entry.getKey();
      Integer version = entry.getValue();
      sb.append(file).append(" : ").append(version).append('\n');
    }
    return sb.toString();
  }
}
