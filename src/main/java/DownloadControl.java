/**
 * Controls for a background download: start, cancel, pause flag and stream cleanup.
 */
public interface DownloadControl {

  void    start(String s);

  void    setResumable(boolean resumable);

  void    cancel();

  void    closeStreams();

  void    togglePause();

  boolean isPaused();

}
