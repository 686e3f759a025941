/*
 * Checked exception reporting a failed or interrupted download, optionally wrapping its cause.
 */
package update;

/** Exception thrown on download issues */
public class DownloadException extends Exception {
  private static final long serialVersionUID = 1L;

  public DownloadException(String message) {
    super(message);
  }

  /**
   * Keeps the lower-level failure as cause, preserving its stack trace.
   */
  public DownloadException(String message, Throwable cause) {
    super(message, cause);
  }
}
