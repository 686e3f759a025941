package update;

/** Receives the download progress of a {@link Downloader}. */
public interface DownloaderProgressHandler {
  /** Called after each downloaded block.
   *
   * @param downloadedBytes total number of bytes downloaded so far
   */
  void bytesDownloaded(long downloadedBytes);
}
