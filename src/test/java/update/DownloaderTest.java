/*
 * Checks that a progress handler which calls interrupt stops a download partway with a
 * DownloadException, and that the same destination can still be downloaded afterwards.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloaderTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  private Downloader downloader;

  @Test
  public void interruptOnNotificationStopsDownload() throws Exception {
    File source = temp.newFile("source");
    Files.write(source.toPath(), new byte[3 * 8192]);
    File dest = new File(temp.getRoot(), "dest");
    // The lambda reads the downloader field only when it is notified, after the assignment is
    // done, so it can interrupt the object being built.
    downloader = new Downloader(downloadedBytes -> downloader.interrupt());

    assertThrows(DownloadException.class, () -> downloader.download(source.toURI().toURL(), dest, 0));
    // The source holds 24576 zero bytes, so a smaller count shows the download stopped early.
    assertTrue(downloader.getDownloadedBytes() < 3 * 8192);
    // a failed download leaves no partial file, so it can be retried
    assertThrows(DownloadException.class, () -> new Downloader(null).download(source.toURI().toURL(), dest, 1));
    new Downloader(null).download(source.toURI().toURL(), dest, 3 * 8192);
    assertEquals(3 * 8192, dest.length());
  }
}
