/*
 * Java handle for a native engine object: each instance holds a refnum naming a Go-side object,
 * and every public method is native and runs on that object. Loading the class first initializes
 * Mobile, which loads the native library, so no native method here can run before that. Callbacks
 * run the other way: methods such as diagListen, rdListen, sessListen, setLogSink or download take
 * a Java interface implementation that the native side calls back into. Methods that declare
 * throws Exception report a native failure as an exception, and the rest have no way to signal
 * one.
 */
package net.melladex.mobile;

import go.Seq;

import java.util.Arrays;

public final class Engine implements Seq.Proxy {
  static {
    // Forces Mobile's static initializer, which runs Seq.touch and then _init, so the native
    // library is loaded before any native method of this class is called.
    Mobile.touch();
  }

  /**
   * Identifies the Go-side object this proxy stands for; it is fixed for the proxy's life and is
   * the only state held in Java.
   */
  private final int refnum;

  /**
   * Used when this object is handed to native code again: Seq.incGoRef adds a reference for the Go
   * object under refnum before the number is returned, so the Go side keeps the object while that
   * reference lives.
   */
  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  /**
   * Wraps an object that already exists on the Go side; trackGoRef registers the pair so Seq can
   * map this refnum back to this proxy.
   */
  Engine(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  // Creates a new instance of Engine
  public Engine() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

  /**
   * Allocates a fresh Go-side engine and returns its refnum; only the public no-argument
   * constructor calls it.
   */
  private static native int __New();
  
  // public methods

  public native String addAccount(String email, String password) throws Exception;
  public native String addresses() throws Exception;
  public native String addAccountGoogle() throws Exception;
  public native String answerJoin(String id, boolean accept) throws Exception;
  public native boolean answerTransfer(String answer);
  public native void attachTun(int fd) throws Exception;
  public native void cancelDownload();
  public native void cancelFetch();
  public native void cancelTransfer();
  public native String changePassword(String current, String next, boolean endOthers) throws Exception;
  public native String checkOwnTrafficIsOutsideTheTunnel();
  public native String console() throws Exception;
  public native String createJoinLink(String name, String role) throws Exception;
  public native void delete(String device) throws Exception;
  public native boolean detachTun();
  public native String diagCall(String method, String json) throws Exception;
  public native void diagListen(DiagListener listener);
  /**
   * Progress is called back during the download with done and total byte counts, and a failure
   * arrives as an exception instead of a result string.
   */
  public native String download(String url, String dir, String name, Progress progress) throws Exception;
  public native String drainLog();
  public native void dropDownload(String url, String dir, String name) throws Exception;
  public native String exportLogs(String logDir, String destDir) throws Exception;
  public native String fetch(String peer, String path, String intoDir, String saveName, Progress progress) throws Exception;
  public native String files(String peer, String action, String argsJson) throws Exception;
  public native void forgetAccount(String email) throws Exception;
  public native boolean isWired();
  public native byte[] joinLinkQR(String linkURL);
  public native String joinLinks() throws Exception;
  public native String joinOrg(String link) throws Exception;
  public native String joinRequests() throws Exception;
  public native String login(String serverURL, String secret, String name) throws Exception;
  public native String loginInfo() throws Exception;
  public native void machineWoke();
  public native void networkChanged();
  public native void pauseDownload();
  public native String peekJoin(String link) throws Exception;
  public native void rdClose(String id);
  public native void rdInput(String id, String eventJSON) throws Exception;
  public native void rdKeyframe(String id);
  public native void rdListen(RdListener listener);
  public native void rdOpen(String id, long fps, long kbps, long stageW, long stageH) throws Exception;
  public native void rdRebox(String id, long fps, long kbps, long stageW, long stageH) throws Exception;
  public native boolean rdSoundIsOn(String id);
  public native void rdSoundListen(RdSoundListener listener);
  public native void rdSoundOff(String id);
  public native void rdSoundOn(String id, long kbps) throws Exception;
  public native void rdView(String id, long x, long y, long side, long gen) throws Exception;
  public native void rename(String device, String name) throws Exception;
  public native String revokeJoinLink(String linkId) throws Exception;
  public native String sessCall(String peer, String method, String json) throws Exception;
  public native void sessDrop(String peer);
  public native void sessKnock(String peer);
  public native void sessListen(SessListener listener);
  public native void sessSend(String peer, String type, String json) throws Exception;
  public native void setActiveInterfaces(String ifaces) throws Exception;
  public native void setAllFilesAccess(boolean granted);
  public native void setDiagRecord(boolean enabled) throws Exception;
  public native void setExitDevice(String name) throws Exception;
  public native void setKillSwitch(boolean enabled) throws Exception;
  public native void setLanguage(String id) throws Exception;
  public native void setLinkInfo(LinkInfo li);
  public native void setLogSink(LogSink sink);
  public native String setMyTag(String tag) throws Exception;
  public native void setNameservers(Nameservers src);
  public native void setOfferExit(boolean enabled) throws Exception;
  public native void setPhoneFiles(PhoneFiles pf);
  public native void setSyncListener(SyncListener listener);
  public native void setTunRebuilder(TunRebuilder cb);
  public native void setUpstreamDNS(String addr) throws Exception;
  public native String settings() throws Exception;
  public native String shares() throws Exception;
  public native String state() throws Exception;
  public native String status();
  /**
   * Returns a StatusMark proxy that carries PNG bytes and a NextFrameMillis value; width, frame
   * and waiting are passed to the native side as given.
   */
  public native StatusMark statusIcon(long width, long frame, boolean waiting) throws Exception;
  public native void stop();
  public native String syncAdd(String from, String dev, String to) throws Exception;
  public native String syncList();
  public native void syncMove(String id, String dev, String to) throws Exception;
  public native void syncPause(String id, boolean paused) throws Exception;
  public native String syncPreview(String from, String dev, String to) throws Exception;
  public native String syncRecent(String id, long limit, boolean received) throws Exception;
  public native void syncRemove(String id) throws Exception;
  public native void syncResync(String id) throws Exception;
  public native void syncRun(String id);
  public native void syncSendNow(String id);
  public native void syncSetOnWifi(boolean onWifi);
  public native void syncSetWifiOnly(boolean wifiOnly) throws Exception;
  public native String syncUnsent(String id) throws Exception;
  public native void syncWarned(String id) throws Exception;
  public native String text(String key);
  public native String textWith(String key, String k1, String v1);
  public native String textWith2(String key, String k1, String v1, String k2, String v2);
  public native byte[] thumb(String peer, String path) throws Exception;
  /**
   * Unlike the other file calls, this returns a long and reports progress through
   * TransferProgress, whose onTransfer receives one string payload per call.
   */
  public native long transfer(String from, String pathsJson, String toDev, String toDir, boolean move, String relayDir, TransferProgress progress) throws Exception;
  public native void trimMemory();
  public native String tunRoutes();
  public native void tunnel(String device, boolean up) throws Exception;
  public native String updateOrg(String name, String tag) throws Exception;
  public native void useAccount(String email) throws Exception;
  public native String useOrg(String id) throws Exception;
  public native void watch(Watcher impl);
  /**
   * Returns a FolderWatch proxy for the new watch; onChange gets changed() calls from the native
   * side.
   */
  public native FolderWatch watchFolder(String device, String dir, FolderChanged onChange) throws Exception;
  public native void watchService(Watcher impl);
  /**
   * Any two Engine instances compare equal, because no field is compared, not even refnum; only
   * null and non-Engine objects give false.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Engine)) {
      return false;
    }
    return true;
  }

  /**
   * Hashes an empty array, which gives 1 for every Engine, so hashCode stays consistent with
   * equals.
   */
  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  /**
   * Always yields Engine{}, since no fields are appended.
   */
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Engine").append("{");
    return b.append("}").toString();
  }
}
