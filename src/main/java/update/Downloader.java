package update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;

/** Download class that allows to monitor progress and interrupt download on notification.
 *
 */
public class Downloader {
  /** size of a downloaded block */
  private static final int BUFFER_SIZE = 8192;
  private final DownloaderProgressHandler progressHandler;
  /** total number of downloaded bytes */
  private long downloadedBytes = 0;
  private volatile boolean interrupt;

  /** Downloader constructor.
   * @param progressHandler method called to notify state. Can be null.
   */
  public Downloader(DownloaderProgressHandler progressHandler) {
    this.progressHandler = progressHandler;
  }

  /** Downloads file from URL
  *
  * @param sourceURL URL for downloaded file
  * @param destFile destination file
  * @param bytesToDownload expected number of bytes to download (0 when unknown)
  * @throws DownloadException
  */
  public void download(URL sourceURL, File destFile, long bytesToDownload) throws DownloadException {
    if (destFile.exists()) {
      throw new DownloadException("Destination file :\n[" + destFile + "]\nalready exist");
    }
    File parentDirectories = destFile.getParentFile();
    if (!parentDirectories.exists()) {
      boolean directoriesCreated = parentDirectories.mkdirs();
      if (!directoriesCreated) {
        throw new DownloadException("Can't create directory :\n" + parentDirectories);
      }
    }

      long fileBytes = 0;
      interrupt = false;
      try (InputStream input = URLStreamHelper.openStream(sourceURL);
           OutputStream output = Files.newOutputStream(destFile.toPath())) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
          output.write(buffer, 0, bytesRead);
          fileBytes += bytesRead;
          downloadedBytes += bytesRead;
          if (progressHandler != null) {
            progressHandler.bytesDownloaded(downloadedBytes);
          }
          if (interrupt) {
            throw new DownloadException("Download interrupted");
          }
        }
      } catch (DownloadException ex) {
        destFile.delete();
        throw ex;
      } catch (IOException ex) {
        destFile.delete();
        throw new DownloadException("Download failed !\n" + ex, ex);
      }

      if (bytesToDownload > 0) {
        if (fileBytes != bytesToDownload) {
          destFile.delete();
          throw new DownloadException("Download failed : downloaded " + fileBytes + " / "
                  + bytesToDownload + " bytes");
        }
      }
  }

  /** Returns total number of downloaded bytes
  *
  * @return total number of downloaded bytes
  */
  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  /** Requests interruption. The current download stops after its next block. */
  public void interrupt() {
    interrupt = true;
  }
}
