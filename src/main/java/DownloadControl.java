public interface DownloadControl {

  void    start(String s);

  void    setVerbose(boolean flag);

  void    cancel();

  void    closeStreams();

  void    togglePause();

  boolean isPaused();

}
