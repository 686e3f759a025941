/*
 * Runs Updater end to end against a repository folder reached by a file URL, with standard output
 * and error redirected into byte buffers. Each test writes an update.conf and versioned files
 * under repo, runs update, and compares snapshot maps of the app folder with the expected content.
 * Failure and interruption cases go through assertFailsUnchanged, which requires the app folder to
 * be identical before and after, including no leftover temporary directory.
 */
package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();
  /**
   * The real streams are kept so tearDown can restore them after setUp redirects them.
   */
  private final PrintStream systemOut = System.out;
  private final PrintStream systemErr = System.err;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  private Path app;
  private Path repo;

  @Before
  public void setUp() throws IOException {
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    app = temp.newFolder("app").toPath();
    repo = temp.newFolder("repo").toPath();
    // The app starts at version 1; its version file is named after the application name "app" that
    // is passed to the updater.
    write(app.resolve("app.version"), "1");
    write(app.resolve("app.txt"), "app 1");
  }

  @After
  public void tearDown() {
    System.setOut(systemOut);
    System.setErr(systemErr);
  }

  /**
   * Parent directories are created first, so repo paths such as 2/app.txt can be written directly.
   */
  private static void write(Path file, String content) throws IOException {
    Files.createDirectories(file.getParent());
    Files.write(file, content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  private Updater updater() {
    // toUri on an existing directory ends with '/', so relative names such as update.conf resolve
    // inside repo.
    return new Updater(app.toString(), "app", repo.toUri().toString());
  }

  /** relative path -> content of each file of the application folder */
  private Map<String, String> snapshot() throws IOException {
    Map<String, String> files = new TreeMap<>();
    try (Stream<Path> paths = Files.walk(app)) {
      for (Path path : (Iterable<Path>) paths::iterator) {
        // Directories map to "/" so that new folders like lib are compared too; the app root
        // itself appears under the empty key.
        files.put(app.relativize(path).toString(), Files.isDirectory(path) ? "/" : read(path));
      }
    }
    return files;
  }

  @Test
  public void updatesToLastVersionThenIsUpToDate() throws Exception {
    write(app.resolve("old.txt"), "old 1");
    // The version 1 entry is not above the current version, so old.txt keeps "old 1". Versions 2
    // and 3 both list app.txt, and "app 3" must win. conf.src=lib/conf.txt installs the downloaded
    // conf.src at lib/conf.txt.
    write(repo.resolve("update.conf"), "1.files = old.txt\n"
        + "2.files = app.txt\n2.message = Version 2|Second line\n"
        + "3.files = app.txt, conf.src=lib/conf.txt\n3.message = Version 3\n");
    write(repo.resolve("2/app.txt"), "app 2");
    write(repo.resolve("3/app.txt"), "app 3");
    write(repo.resolve("3/conf.src"), "conf 3");

    updater().update();

    Map<String, String> expected = new TreeMap<>();
    expected.put("", "/");
    expected.put("app.version", "3");
    expected.put("app.txt", "app 3");
    expected.put("old.txt", "old 1");
    expected.put("lib", "/");
    expected.put("lib/conf.txt", "conf 3");
    assertEquals(expected, snapshot());
    String output = out.toString("UTF-8");
    // Messages are printed newest first, each followed by "--", with '|' turned into a line break.
    assertTrue(output, output.contains("from version 1 to version 3\nVersion 3\n--\nVersion 2\nSecond line\n--\n"));

    out.reset();
    // A second run finds nothing newer and must leave the folder as it is.
    updater().update();
    assertEquals(expected, snapshot());
    assertTrue(out.toString("UTF-8").contains("up to date (version 3)"));
  }

  private void assertFailsUnchanged(Class<? extends Exception> expected, ThrowingRunnable run) throws IOException {
    // The snapshot is taken before the run, so any change, even a temporary directory left in app,
    // fails the comparison.
    Map<String, String> before = snapshot();
    assertThrows(expected, run);
    assertEquals(before, snapshot());
  }

  @Test
  public void failuresLeaveApplicationUnchanged() throws Exception {
    write(repo.resolve("2/app.txt"), "app 2");
    write(repo.resolve("2/b.txt"), "b 2");
    // update.conf missing
    assertFailsUnchanged(UpdateException.class, updater()::update);
    // A version key that is not a number must fail.
    write(repo.resolve("update.conf"), "x.files = app.txt\n");
    assertFailsUnchanged(UpdateException.class, updater()::update);
    // A target that climbs out of the app folder with ../ must fail before anything is installed.
    write(repo.resolve("update.conf"), "2.files = app.txt, b.txt=../b.txt\n");
    assertFailsUnchanged(UpdateException.class, updater()::update);
    // app.txt downloaded before c.txt is missing on the server
    write(repo.resolve("update.conf"), "2.files = app.txt, c.txt\n");
    assertFailsUnchanged(DownloadException.class, updater()::update);
    // "nothing" is not a known URL protocol, so building the URL fails.
    assertFailsUnchanged(UpdateException.class, new Updater(app.toString(), "app", "nothing:/")::update);
    // No other.version file exists for the application name "other".
    assertFailsUnchanged(UpdateException.class, new Updater(app.toString(), "other", repo.toUri().toString())::update);
    write(app.resolve("app.version"), "");
    assertFailsUnchanged(UpdateException.class, updater()::update);
    write(app.resolve("app.version"), "one");
    assertFailsUnchanged(UpdateException.class, updater()::update);
  }

  @Test
  public void interruptedUpdateInstallsNothing() throws Exception {
    write(repo.resolve("update.conf"), "2.files = app.txt, b.txt\n");
    write(repo.resolve("2/app.txt"), "app 2");
    write(repo.resolve("2/b.txt"), "b 2");
    Updater updater = updater();
    // The interrupt flag is set before update starts, so it is seen during or after the download,
    // before install.
    updater.interrupt();
    assertFailsUnchanged(UpdateInterruptException.class, updater::update);
  }

  @Test
  public void mainPrintsStartMessageOrUsage() throws Exception {
    Updater.main(new String[] {app.toString(), "other", repo.toUri().toString()});
    assertTrue(out.toString("UTF-8").startsWith(UpdateCommon.UPDATER_START_MESSAGE + "\n"));
    String error = err.toString("UTF-8");
    assertTrue(error, error.contains("other.version] doesn't exist"));
    // Stack trace lines start with a tab and "at", so their absence shows only the message was
    // printed.
    assertFalse(error, error.contains("\tat "));

    out.reset();
    // A single argument is the wrong count, so main prints usage and returns before the start
    // message.
    Updater.main(new String[] {app.toString()});
    String usage = out.toString("UTF-8");
    assertTrue(usage, usage.startsWith("Usage : java -jar Updater.jar"));
    assertFalse(usage, usage.contains(UpdateCommon.UPDATER_START_MESSAGE));
  }
}
