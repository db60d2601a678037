/*
 * Package entry point: its static initializer loads the native library through Seq.touch and then
 * runs _init, and each proxy class in this package calls touch first so this setup is done before
 * its own native methods run. Static natives start an Engine, log in to get a Session, and return
 * text, build and tunnel values. The private proxy classes wrap callback objects that live on the
 * Go side: each holds a refnum, registers it with Seq, and forwards every interface method to
 * native code, so Go objects can be passed wherever Java expects a listener.
 */
package net.melladex.mobile;

import go.Seq;

public abstract class Mobile {
  static {
    Seq.touch(); // for loading the native library
    // Must come after Seq.touch: _init is native, and calling it before the library is loaded
    // would throw UnsatisfiedLinkError.
    _init();
  }
  
  private Mobile() {} // uninstantiable

  // touch is called from other bound packages to initialize this package
  public static void touch() {}
  
  private static native void _init();
  
  /**
   * Compile-time constant with the value 3128; as a static final primitive it is inlined into
   * calling classes, so changing it requires recompiling them.
   */
  public static final long ProxyPort = 3128;
  
  // public methods
  public static native String build();
  public static native String deviceType();
  public static native String downloadDirName();
  /**
   * Returns a Session proxy, unlike Engine.login, which returns a string; a failure surfaces as an
   * exception.
   */
  public static native Session login(String serverURL, String secret, String name, String label) throws Exception;
  /**
   * Returns an Engine proxy; it declares no checked exception, so unlike login it cannot report a
   * failure by throwing one.
   */
  public static native Engine start(String accountsJson, String workDir, String hostName, String hostOS, String cacheDir);
  public static native String sessOverlay(String state);
  public static native String text(String key);
  public static native String textWith(String key, String k1, String v1);
  public static native String tunAddress();
  public static native int tunMTU();
  public static native int tunPrefixBits();
  public static native String tunResolver();
  /**
   * Stands for a Watcher implemented on the Go side; changed() is forwarded to that object by
   * refnum.
   */
  private static final class proxyWatcher implements Seq.Proxy, Watcher {
    private final int refnum;
    
    /**
     * Adds a Go-side reference before the refnum goes back into native code; every proxy below
     * repeats this pattern.
     */
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    /**
     * Takes the refnum of an existing Go object; trackGoRef links it to this proxy so Seq can find
     * the proxy again.
     */
    proxyWatcher(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void changed();
  }
  /**
   * The rebuild() call carries no arguments and no result, so the call itself is the whole
   * message.
   */
  private static final class proxyTunRebuilder implements Seq.Proxy, TunRebuilder {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyTunRebuilder(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void rebuild();
  }
  /**
   * Each onTransfer call forwards one string payload to the Go implementation.
   */
  private static final class proxyTransferProgress implements Seq.Proxy, TransferProgress {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyTransferProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void onTransfer(String payload);
  }
  /**
   * Each onSync call forwards one string payload to the Go implementation.
   */
  private static final class proxySyncListener implements Seq.Proxy, SyncListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxySyncListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void onSync(String payload);
  }
  /**
   * Forwards two callbacks: down with a machine and a reason, and push with a machine, a type and
   * a payload.
   */
  private static final class proxySessListener implements Seq.Proxy, SessListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxySessListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void down(String machine, String reason);
    @Override public native void push(String machine, String type, String payload);
  }
  private static final class proxyRdSoundListener implements Seq.Proxy, RdSoundListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyRdSoundListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * sound carries a sequence number and a byte array of AAC data, while soundFormat and soundEnd
     * carry only strings.
     */
    @Override public native void sound(String id, long seq, byte[] aac);
    @Override public native void soundEnd(String id, String reason, String error);
    @Override public native void soundFormat(String id, String header);
  }
  private static final class proxyRdListener implements Seq.Proxy, RdListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyRdListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void end(String id, String reason, String error);
    /**
     * frame passes a sequence number, a keyframe flag, a generation and the frame bytes; end and
     * push carry only strings.
     */
    @Override public native void frame(String id, long seq, boolean key, long gen, byte[] annexb);
    @Override public native void push(String id, String type, String payload);
  }
  /**
   * Go-implemented Progress; onProgress forwards both counts and the line.
   */
  private static final class proxyProgress implements Seq.Proxy, Progress {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * The counts are longs, so sizes above 2,147,483,647 bytes pass through without truncation.
     */
    @Override public native void onProgress(long doneBytes, long totalBytes, String line);
  }
  private static final class proxyPhoneFiles implements Seq.Proxy, PhoneFiles {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyPhoneFiles(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * create and openRead return a long from the Go side, and every method here declares throws
     * Exception.
     */
    @Override public native long create(String item) throws Exception;
    @Override public native boolean isDir(String item) throws Exception;
    @Override public native String list(String item) throws Exception;
    @Override public native void mkdir(String item, String name) throws Exception;
    @Override public native long openRead(String item) throws Exception;
    @Override public native void remove(String item) throws Exception;
    @Override public native void rename(String item, String name) throws Exception;
  }
  /**
   * Forwards now() to a Go-side Nameservers; it has the same shape as the LinkInfo proxy.
   */
  private static final class proxyNameservers implements Seq.Proxy, Nameservers {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyNameservers(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native String now();
  }
  /**
   * Forwards each log line to the Go-side LogSink.
   */
  private static final class proxyLogSink implements Seq.Proxy, LogSink {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyLogSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void line(String text);
  }
  /**
   * Forwards now() to a Go-side LinkInfo and returns its string.
   */
  private static final class proxyLinkInfo implements Seq.Proxy, LinkInfo {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyLinkInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native String now();
  }
  /**
   * Has the same shape as the Watcher proxy, but implements FolderChanged, so it fits
   * watchFolder's onChange.
   */
  private static final class proxyFolderChanged implements Seq.Proxy, FolderChanged {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyFolderChanged(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void changed();
  }
  /**
   * Forwards each diagnostic message to the Go-side DiagListener.
   */
  private static final class proxyDiagListener implements Seq.Proxy, DiagListener {
    private final int refnum;
    
    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }
    
    proxyDiagListener(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    @Override public native void point(String message);
  }
}
