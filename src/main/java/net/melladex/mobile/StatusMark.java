/*
 * Handle to a native status icon result with two properties, PNG bytes and NextFrameMillis, each
 * read and written through native getters and setters. Unlike the other handles here, equals and
 * hashCode compare the property values.
 */
package net.melladex.mobile;

import go.Seq;

import java.util.Arrays;

public final class StatusMark implements Seq.Proxy {
  static {
    Mobile.touch();
  }

  private final int refnum;

  @Override public final int incRefnum() {
    Seq.incGoRef(refnum, this);
    return refnum;
  }

  StatusMark(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

  // Creates a new instance of StatusMark
  public StatusMark() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

  private static native int __New();
  
  public final native byte[] getPNG();
  public final native void setPNG(byte[] v);
  
  public final native long getNextFrameMillis();
  public final native void setNextFrameMillis(long v);
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof StatusMark)) {
      return false;
    }
    StatusMark that = (StatusMark)o;
    // Both arrays are read from the native side on every call; two nulls count as equal, null
    // against non-null does not, and otherwise the contents are compared byte by byte.
    byte[] thisPNG = this.getPNG();
    byte[] thatPNG = that.getPNG();
    if (thisPNG == null) {
      if (thatPNG != null) {
        return false;
      }
    } else if (!Arrays.equals(thisPNG, thatPNG)) {
      return false;
    }
    return this.getNextFrameMillis() == that.getNextFrameMillis();
  }

  @Override public int hashCode() {
    // deepHashCode hashes the byte array by its contents and the boxed long by its value, which
    // matches equals.
    return Arrays.deepHashCode(new Object[] {getPNG(), getNextFrameMillis()});
  }

  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("StatusMark").append("{");
    // Appending a byte array prints its type and identity hash, not its bytes.
    b.append("PNG:").append(getPNG()).append(",");
    b.append("NextFrameMillis:").append(getNextFrameMillis()).append(",");
    return b.append("}").toString();
  }
}
