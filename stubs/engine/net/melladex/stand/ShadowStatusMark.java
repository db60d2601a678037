// Stand-in for the app's native engine: a Robolectric shadow of StatusMark, the browser's status
// icon that Engine.statusIcon returns; it keeps the fields that the engine would keep.
package net.melladex.stand;

import net.melladex.mobile.StatusMark;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StatusMark.class)
public class ShadowStatusMark {
  private static int next = 1;
  private byte[] png;
  private long nextFrameMillis;

  @Implementation
  protected static synchronized int __New() {
    return next++;
  }

  @Implementation
  protected byte[] getPNG() {
    return png;
  }

  @Implementation
  protected void setPNG(byte[] v) {
    png = v;
  }

  @Implementation
  protected long getNextFrameMillis() {
    return nextFrameMillis;
  }

  @Implementation
  protected void setNextFrameMillis(long v) {
    nextFrameMillis = v;
  }
}
