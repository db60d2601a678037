/*
 * Handle to a native session held by refnum and returned by Mobile.login; devices() runs on the
 * Go-side object and may throw.
 */
package net.melladex.mobile;

import go.Seq;

import java.util.Arrays;

public final class Session implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  private final int refnum;

  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  Session(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  // Creates a new instance of Session
  public Session() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

  /**
   * Creates a Go-side object and returns its refnum.
   */
  private static native int __New();
  
  // public methods
  public native String devices() throws Exception;
  /**
   * All Session instances compare equal and share the hash 1, since no state is compared.
   */
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Session)) {
      return false;
    }
    return true;
  }

  @Override public int hashCode() {
    return Arrays.hashCode(new Object[] {});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Session").append("{");
    return b.append("}").toString();
  }
}
