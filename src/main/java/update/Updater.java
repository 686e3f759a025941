package update;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

/** Updater program: brings an application directory up to the last version
 * available on an update repository.
 *
 */
public class Updater extends UpdateCommon {
  private final String currentDir;
  private final String appName;
  private final String updateURL;
  /** set when an interruption is requested, possibly from another thread */
  private volatile boolean interruptRequested;
  private Downloader downloader;

  /** Updater constructor.
   * @param currentDir application directory, where the version file is located
   * @param appName application name
   * @param updateURL URL of the update repository directory, ending with '/'
   */
  public Updater(String currentDir, String appName, String updateURL) {
    this.currentDir = currentDir;
    this.appName = appName;
    this.updateURL = updateURL;
  }

  /** Updates application directory to the last available version.
   *
   * @throws UpdateException
   * @throws DownloadException
   * @throws UpdateInterruptException when interruption has been requested before files are installed
   */
  public void update() throws UpdateException, DownloadException, UpdateInterruptException {
    URL baseURL;
    URL confURL;
    try {
      baseURL = new URL(updateURL);
      confURL = new URL(baseURL, UPDATE_CONF_FILENAME);
    } catch (MalformedURLException e) {
      throw new UpdateException("Invalid update URL [" + updateURL + "] -> " + e, e);
    }
    int currentVersion = getLocalCurrentVersion(currentDir, appName);
    UpdateInformations informations = getUpdateInformations(confURL);
    int lastVersion = informations.getLastVersion();
    if (lastVersion <= currentVersion) {
      System.out.println(appName + " is up to date (version " + currentVersion + ")");
      return;
    }
    System.out.println("Updating " + appName + " from version " + currentVersion + " to version " + lastVersion);
    System.out.print(informations.getMessages(currentVersion));
    UpdateAvailableFile[] files = informations.getFilesToDownload(baseURL, currentVersion);

    Path tempDir;
    try {
      tempDir = Files.createTempDirectory(Paths.get(currentDir), "update");
    } catch (IOException e) {
      throw new UpdateException("Can't create temporary directory in [" + currentDir + "] -> " + e, e);
    }
    try {
      download(files, tempDir);
      install(files, tempDir);
      setLocalCurrentVersion(currentDir, appName, lastVersion);
    } finally {
      delete(tempDir);
    }
    System.out.println(appName + " updated to version " + lastVersion);
  }

  /** Downloads files into temporary directory, printing progress on one line */
  private void download(UpdateAvailableFile[] files, Path tempDir) throws DownloadException, UpdateInterruptException {
    downloader = new Downloader(downloadedBytes -> {
      System.out.print("\rDownloaded " + downloadedBytes + " bytes");
      if (interruptRequested) {
        downloader.interrupt();
      }
    });
    try {
      for (UpdateAvailableFile file : files) {
        downloader.download(file.getURL(), tempDir.resolve(file.getFilePath()).toFile(), 0);
      }
    } catch (DownloadException e) {
      checkInterrupt();
      throw e;
    } finally {
      System.out.println();
    }
    checkInterrupt();
  }

  private void checkInterrupt() throws UpdateInterruptException {
    if (interruptRequested) {
      throw new UpdateInterruptException("Update interrupted, nothing installed");
    }
  }

  /** Moves downloaded files from temporary directory to application directory */
  private void install(UpdateAvailableFile[] files, Path tempDir) throws UpdateException {
    for (UpdateAvailableFile file : files) {
      Path target = Paths.get(currentDir).resolve(file.getFilePath());
      try {
        Files.createDirectories(target.getParent());
        Files.move(tempDir.resolve(file.getFilePath()), target, StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new UpdateException("Can't install [" + target + "] -> " + e, e);
      }
    }
  }

  /** Deletes a directory and its content, ignoring failures */
  private static void delete(Path directory) {
    try (Stream<Path> paths = Files.walk(directory)) {
      paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    } catch (IOException e) {
      System.err.println("Can't delete [" + directory + "] -> " + e);
    }
  }

  /** Requests interruption of a running update. Can be called from another thread. */
  public void interrupt() {
    interruptRequested = true;
  }

  /** Program entry point.
   *
   * @param args application directory, application name, update URL
   */
  public static void main(String[] args) {
    if (args.length != 3) {
      System.out.println("Usage : java -jar " + UPDATER_FILENAME
              + " <application directory> <application name> <update URL>");
      return;
    }
    System.out.println(UPDATER_START_MESSAGE);
    Updater updater = new Updater(args[0], args[1], args[2]);
    CountDownLatch finished = new CountDownLatch(1);
    // Ctrl-C or termination signal: interrupts update and waits until it has cleaned up
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      updater.interrupt();
      try {
        finished.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }));
    try {
      updater.update();
    } catch (UpdateException | DownloadException | UpdateInterruptException e) {
      System.err.println(e.getMessage());
    } finally {
      finished.countDown();
    }
  }
}
