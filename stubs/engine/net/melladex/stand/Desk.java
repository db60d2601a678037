// Stand-in for the app's native engine: Desk.
package net.melladex.stand;

import net.melladex.mobile.*;

final class Desk {
  private Desk() {}

  static void rdClose(String id) {
  }

  static void rdInput(String id, String eventJSON) throws Exception {
  }

  static void rdKeyframe(String id) {
  }

  static void rdOpen(String id, long deviceW, long deviceH, long devicePPI, long appZoom) throws Exception {
  }

  static void rdRebox(String id, long contentW, long contentH, long devicePPI, long appZoom) throws Exception {
  }

  static boolean rdSoundIsOn(String id) {
    return false;
  }

  static void rdSoundOff(String id) {
  }

  static void rdSoundOn(String id, long ppi) throws Exception {
  }

  static void rdView(String id, long deviceW, long deviceH, long devicePPI, long appZoom) throws Exception {
  }
}
