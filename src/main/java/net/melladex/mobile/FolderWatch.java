/*
 * Handle to a native folder watch, held by refnum in the same way as Engine; alive, is and stop
 * all run on the Go-side object.
 */
package net.melladex.mobile;

import go.Seq;

import java.util.Arrays;

public final class FolderWatch implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  private final int refnum;

  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  FolderWatch(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  // Creates a new instance of FolderWatch
  public FolderWatch() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

  /**
   * Creates a new Go-side object and returns its refnum.
   */
  private static native int __New();
  
  // public methods
  public native boolean alive();
  public native boolean is(String device, String dir);
  public native void stop();
  /**
   * Every FolderWatch equals every other one and hashes to 1, since no state is compared.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof FolderWatch)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("FolderWatch").append("{");
    return b.append("}").toString();
  }
}
