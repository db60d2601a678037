// Stand-in for the app's native engine (not in this repository, served by no registry): a
// Robolectric shadow of Mobile's static native entry points. Its static initializer replaces
// Mobile's, which would load the native library.
package net.melladex.stand;

import net.melladex.mobile.Engine;
import net.melladex.mobile.Mobile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mobile.class)
public class ShadowMobile {
  @Implementation
  protected static void __staticInitializer__() {}

  @Implementation
  protected static String build() {
    return "stand-in";
  }

  @Implementation
  protected static String deviceType() {
    return "phone";
  }

  @Implementation
  protected static String downloadDirName() {
    return "MellaDex";
  }

  @Implementation
  protected static Engine start(String accountsJson, String workDir, String hostName, String hostOS, String cacheDir) {
    World w = World.it();
    w.workDir = workDir;
    w.cacheDir = cacheDir;
    w.hostName = hostName;
    w.started = true;
    return new Engine();
  }

  @Implementation
  protected static String text(String key) {
    return World.text(key);
  }

  @Implementation
  protected static String textWith(String key, String k1, String v1) {
    return World.textWith(key, v1);
  }

  @Implementation
  protected static String sessOverlay(String state) {
    return Terms.overlay(state);
  }

  @Implementation
  protected static String tunAddress() {
    return Net.ADDRESS;
  }

  @Implementation
  protected static int tunPrefixBits() {
    return Net.PREFIX_BITS;
  }

  @Implementation
  protected static int tunMTU() {
    return Net.MTU;
  }

  @Implementation
  protected static String tunResolver() {
    return Net.RESOLVER;
  }
}
