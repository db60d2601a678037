// Stand-in for the app's native engine: Files.
package net.melladex.stand;

import java.io.File;

import net.melladex.mobile.*;

import org.json.JSONArray;
import org.json.JSONObject;

final class Files {
  private Files() {}

  static boolean answerTransfer(String id) {
    return false;
  }

  static void cancelFetch() {
  }

  static void cancelTransfer() {
  }

  static String fetch(String peer, String dir, String name, String purpose, Progress progress) throws Exception {
    return null;
  }

  /** files(device, action, argsJson): the device "local" is this phone, PEER the peer's folder. */
  static String files(String device, String action, String argsJson) throws Exception {
    JSONArray args = new JSONArray(argsJson);
    boolean local = "local".equals(device);
    if (!local) World.it().device(device);
    switch (action) {
      case "fs.places": return places(local).toString();
      case "fs.list": return list(local, resolve(local, args.getString(0), args.optString(1))).toString();
      default: throw new Exception("unknown action " + action);
    }
  }

  /** The root a device's paths stay under: the peer's folder, or the whole phone. */
  static File root(boolean local) {
    return local ? new File("/") : World.peerRoot();
  }

  /** A path as the pane gives it: absolute, a child of base, or ".." of base; never above the root. */
  static File resolve(boolean local, String dir, String base) throws Exception {
    File f = "..".equals(dir) ? new File(base).getParentFile()
        : base.isEmpty() || dir.startsWith("/") ? new File(dir) : new File(base, dir);
    File root = root(local).getCanonicalFile();
    if (f == null) return root;
    f = f.getCanonicalFile();
    return f.toPath().startsWith(root.toPath()) ? f : root;
  }

  static JSONObject places(boolean local) throws Exception {
    File root = World.peerRoot();
    return new JSONObject()
        .put("home", root.getPath())
        .put("folders", new JSONArray().put(new JSONObject().put("name", "Home").put("path", root.getPath())))
        .put("mounts", new JSONArray().put(new JSONObject().put("name", root.getName()).put("path", root.getPath())
            .put("total", root.getTotalSpace()).put("free", root.getUsableSpace())))
        .put("os", "linux").put("trash", false);
  }

  static JSONObject list(boolean local, File dir) throws Exception {
    File[] children = dir.listFiles();
    if (children == null) throw new Exception("cannot read " + dir);
    JSONArray entries = new JSONArray();
    for (File c : children) {
      entries.put(new JSONObject().put("name", c.getName()).put("dir", c.isDirectory())
          .put("size", c.isDirectory() ? 0 : c.length()).put("mtime", c.lastModified() / 1000)
          .put("hidden", c.getName().startsWith(".")));
    }
    return new JSONObject().put("path", dir.getPath()).put("entries", entries);
  }

  static byte[] thumb(String fileID, String mime) throws Exception {
    return null;
  }

  static long transfer(String bubble, String name, String dest, String mode, boolean ok, String kind, TransferProgress p) throws Exception {
    return 0;
  }

  static FolderWatch watchFolder(String dir, String perm, FolderChanged host) throws Exception {
    return null;
  }

  /** What one FolderWatch handle watches. */
  static final class Watch {
    boolean alive() {
      return false;
    }

    boolean is(String device, String dir) {
      return false;
    }

    void stop() {
    }
  }
}
