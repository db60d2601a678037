// Stand-in for the app's native engine: Files. The peer's files are World.peerRoot() on this
// machine, the phone's are its real paths, and /saf/ paths go through the registered PhoneFiles.
package net.melladex.stand;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.melladex.mobile.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

final class Files {
  private Files() {}

  /** What a world's fetches and transfers are doing: cancel marks and the clash answers. */
  private static final class State {
    volatile boolean fetchCancelled, transferCancelled;
    final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
  }

  private static State state() {
    return World.it().part(State.class, State::new);
  }

  static boolean answerTransfer(String word) {
    return state().answers.offer(word);
  }

  static void cancelFetch() {
    state().fetchCancelled = true;
  }

  static void cancelTransfer() {
    State s = state();
    s.transferCancelled = true;
    s.answers.offer("cancel");
  }

  /** fetch(device, path, intoDir, saveName, progress|null): copies the file to exactly intoDir/saveName. */
  static String fetch(String device, String path, String intoDir, String saveName, Progress progress) throws Exception {
    State s = state();
    s.fetchCancelled = false;
    File src = inside(device, path);
    if (!src.isFile()) throw new Exception("not a file: " + path);
    File to = new File(intoDir, saveName);
    to.getParentFile().mkdirs();
    long[] done = {0};
    copy(src, to, n -> {
      if (s.fetchCancelled) throw new Exception("cancelled");
      done[0] += n;
      if (progress != null) progress.onProgress(done[0], src.length(), done[0] * 100 / Math.max(1, src.length()) + "%");
    });
    return to.getPath();
  }

  /** files(device, action, argsJson): the device "local" is this phone, PEER the peer's folder. */
  static String files(String device, String action, String argsJson) throws Exception {
    JSONArray args = new JSONArray(argsJson);
    boolean local = "local".equals(device);
    if (!local) World.it().device(device);
    String first = args.optString(0);
    switch (action) {
      case "fs.places": return places(local).toString();
      case "fs.list": {
        String base = args.optString(1);
        PhoneFiles saf = saf(device, base.isEmpty() ? first : base);
        if (saf != null) return saf.list(safPath(first, base));
        return list(local, resolve(local, first, base)).toString();
      }
      case "fs.rename": {
        String name = name(args.getString(1));
        PhoneFiles saf = saf(device, first);
        if (saf != null) saf.rename(first, name);
        else {
          File f = inside(device, first), to = new File(f.getParentFile(), name);
          if (to.exists()) throw new Exception("already there: " + name);
          if (!f.renameTo(to)) throw new Exception("cannot rename " + f.getName());
        }
        break;
      }
      case "fs.delete": {
        JSONArray paths = args.getJSONArray(0);
        for (int i = 0; i < paths.length(); i++) {
          PhoneFiles saf = saf(device, paths.getString(i));
          if (saf != null) saf.remove(paths.getString(i));
          else {
            File f = inside(device, paths.getString(i));
            if (f.equals(root(local).getCanonicalFile())) throw new Exception("cannot delete the root");
            erase(f);
          }
        }
        break;
      }
      case "fs.mkdir": {
        String name = name(args.getString(1));
        PhoneFiles saf = saf(device, first);
        if (saf != null) saf.mkdir(first, name);
        else if (!new File(inside(device, first), name).mkdir()) throw new Exception("cannot make " + name);
        break;
      }
      default: throw new Exception("unknown action " + action);
    }
    return "{}";
  }

  private static String name(String name) throws Exception {
    if (name.isEmpty() || name.contains("/") || name.equals("..") || name.equals(".")) throw new Exception("not a name: " + name);
    return name;
  }

  /** The registered PhoneFiles when a phone path is a /saf/ one, else null. */
  private static PhoneFiles saf(String device, String path) throws Exception {
    if (!"local".equals(device) || !path.startsWith("/saf/")) return null;
    PhoneFiles saf = World.it().phoneFiles;
    if (saf == null) throw new Exception("no picked folders");
    return saf;
  }

  /** A /saf/ path as the pane gives it: absolute, a child of base, or ".." of base (never above the picked folder). */
  private static String safPath(String dir, String base) {
    int cut = base.lastIndexOf('/');
    if ("..".equals(dir)) return cut > 4 ? base.substring(0, cut) : base;
    return base.isEmpty() || dir.startsWith("/") ? dir : base + "/" + dir;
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

  /** A path a change is asked for: it must lie under the device's root. */
  private static File inside(String device, String path) throws Exception {
    boolean local = "local".equals(device);
    if (!local) World.it().device(device);
    File f = new File(path).getCanonicalFile();
    if (!new File(path).isAbsolute() || !f.toPath().startsWith(root(local).getCanonicalFile().toPath()))
      throw new Exception("outside the shared folder: " + path);
    return f;
  }

  static JSONObject places(boolean local) throws Exception {
    File root = root(local).getCanonicalFile();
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

  /** thumb(device, path): the bytes of the device's image file. */
  static byte[] thumb(String device, String path) throws Exception {
    return java.nio.file.Files.readAllBytes(inside(device, path).toPath());
  }

  /**
   * transfer(from, pathsJson, toDev, toDir, move, relayDir, progress): copies (or moves) each path
   * with what is under it into toDir, asking on a name clash. Returns the files written.
   */
  static long transfer(String from, String pathsJson, String toDev, String toDir, boolean move, String relayDir,
      TransferProgress p) throws Exception {
    State s = state();
    s.transferCancelled = false;
    s.answers.clear();
    p.onTransfer("{\"state\":\"walk\"}");
    // /saf/ files are carried through the relay folder: pulled there first, or pushed from there last.
    File relay = new File(relayDir, "saf");
    erase(relay);
    PhoneFiles safTo = saf(toDev, toDir);
    File into = safTo != null ? new File(relay, "to") : inside(toDev, toDir);
    if (safTo != null) into.mkdirs();
    JSONArray paths = new JSONArray(pathsJson);
    File[] pulled = new File[paths.length()];
    // Each file with where it lands; folders first, so they exist before their files.
    List<File[]> plan = new ArrayList<>();
    List<File> dirs = new ArrayList<>();
    for (int i = 0; i < paths.length(); i++) {
      PhoneFiles safFrom = saf(from, paths.getString(i));
      File src = safFrom != null ? pulled[i] = pull(safFrom, paths.getString(i), new File(relay, "from")) : inside(from, paths.getString(i));
      if (!src.exists()) throw new Exception("not there: " + paths.getString(i));
      if (src.isDirectory() && into.toPath().startsWith(src.toPath())) throw new Exception("cannot put a folder into itself");
      walk(src, new File(into, src.getName()), plan, dirs);
    }
    String always = "";
    int total = plan.size() - dirs.size(), done = 0;
    long written = 0;
    for (int i = 0; i < plan.size(); i++) {
      File src = plan.get(i)[0], to = plan.get(i)[1];
      if (s.transferCancelled) throw new Exception("cancelled");
      if (src.isDirectory()) {
        to.mkdirs();
        continue;
      }
      if (to.equals(src)) continue;
      done++;
      if (to.exists()) {
        String word = always;
        if (word.isEmpty()) {
          p.onTransfer(new JSONObject().put("state", "ask").put("ask", new JSONObject().put("name", to.getName())
              .put("size", src.length()).put("mtime", src.lastModified() / 1000)
              .put("old_size", to.length()).put("old_mtime", to.lastModified() / 1000)).toString());
          word = s.answers.take();
          if (word.endsWith("-all")) always = word = word.substring(0, word.length() - 4);
        }
        if (word.equals("cancel") || s.transferCancelled) throw new Exception("cancelled");
        if (word.equals("skip")) continue;
        erase(to);
      }
      long[] bytes = {0};
      JSONObject line = new JSONObject().put("name", src.getName()).put("done", done).put("total", total)
          .put("of", src.length());
      p.onTransfer(line.put("bytes", 0).toString());
      copy(src, to, n -> {
        if (s.transferCancelled) throw new Exception("cancelled");
        p.onTransfer(line.put("bytes", bytes[0] += n).toString());
      });
      to.setLastModified(src.lastModified());
      if (move && !src.delete()) throw new Exception("cannot remove " + src.getName());
      written++;
    }
    // A moved folder goes once everything under it has gone; what was skipped keeps it.
    if (move) for (int i = dirs.size() - 1; i >= 0; i--) dirs.get(i).delete();
    if (safTo != null) push(safTo, into, toDir);
    // A moved /saf/ item goes once its relay copy has gone as a whole.
    for (int i = 0; i < pulled.length; i++)
      if (move && pulled[i] != null && !pulled[i].exists()) saf(from, paths.getString(i)).remove(paths.getString(i));
    erase(relay);
    return written;
  }

  /** Copies a /saf/ file, or folder with what is under it, into a local folder; gives the copy. */
  private static File pull(PhoneFiles saf, String path, File into) throws Exception {
    File f = new File(into, path.substring(path.lastIndexOf('/') + 1));
    if (saf.isDir(path)) {
      f.mkdirs();
      JSONArray entries = new JSONObject(saf.list(path)).getJSONArray("entries");
      for (int i = 0; i < entries.length(); i++) pull(saf, path + "/" + entries.getJSONObject(i).getString("name"), f);
    } else {
      f.getParentFile().mkdirs();
      try (InputStream in = new FileInputStream(fd(saf.openRead(path))); OutputStream out = new FileOutputStream(f)) {
        in.transferTo(out);
      }
    }
    return f;
  }

  /** Copies what is in a local folder into a /saf/ folder. */
  private static void push(PhoneFiles saf, File dir, String to) throws Exception {
    for (File c : dir.listFiles()) {
      if (c.isDirectory()) {
        saf.mkdir(to, c.getName());
        push(saf, c, to + "/" + c.getName());
      } else try (InputStream in = new FileInputStream(c); OutputStream out = new FileOutputStream(fd(saf.create(to + "/" + c.getName())))) {
        in.transferTo(out);
      }
    }
  }

  /** A descriptor number the PhoneFiles handed over, owned by its caller: closing the stream on it closes it. */
  private static FileDescriptor fd(long n) {
    FileDescriptor d = new FileDescriptor();
    ReflectionHelpers.setField(d, "fd", (int) n);
    return d;
  }

  private static void walk(File src, File to, List<File[]> plan, List<File> dirs) {
    plan.add(new File[] {src, to});
    if (!src.isDirectory()) return;
    dirs.add(src);
    File[] children = src.listFiles();
    if (children != null) for (File c : children) walk(c, new File(to, c.getName()), plan, dirs);
  }

  private interface Step {
    void moved(int n) throws Exception;
  }

  private static void copy(File src, File to, Step step) throws Exception {
    try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(to)) {
      byte[] buf = new byte[64 * 1024];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
        step.moved(n);
      }
    } catch (Exception e) {
      to.delete();
      throw e;
    }
  }

  private static void erase(File f) throws Exception {
    File[] children = f.isDirectory() && !java.nio.file.Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
    if (children != null) for (File c : children) erase(c);
    if (!f.delete() && f.exists()) throw new Exception("cannot delete " + f.getName());
  }

  /** watchFolder(device, dir, changed): a handle whose watch calls changed() when the folder's content changes. */
  static FolderWatch watchFolder(String device, String dir, FolderChanged host) throws Exception {
    File f = "local".equals(device) ? new File(dir) : inside(device, dir);
    FolderWatch handle = new FolderWatch();
    ShadowFolderWatch shadow = Shadow.extract(handle);
    shadow.watch = new Watch(device, dir, f, host);
    return handle;
  }

  /**
   * What one FolderWatch handle watches: a daemon thread that looks at the folder every 200 ms
   * while the engine runs.
   */
  static final class Watch {
    private final String device, dir;
    private final Thread thread;
    private volatile boolean stopped;

    Watch(String device, String dir, File folder, FolderChanged host) {
      this.device = device;
      this.dir = dir;
      World world = World.it();
      thread = new Thread(() -> {
        String was = look(folder);
        while (!stopped && world == World.it() && world.started && folder.isDirectory()) {
          try {
            TimeUnit.MILLISECONDS.sleep(200);
          } catch (InterruptedException e) {
            return;
          }
          String now = look(folder);
          if (!now.equals(was) && !stopped) host.changed();
          was = now;
        }
      }, "folder-watch");
      thread.setDaemon(true);
      thread.start();
    }

    /** The folder's content: each name with its size and time. */
    private static String look(File folder) {
      StringBuilder b = new StringBuilder();
      File[] children = folder.listFiles();
      if (children != null) {
        java.util.Arrays.sort(children);
        for (File c : children) b.append(c.getName()).append('|').append(c.length()).append('|').append(c.lastModified()).append('\n');
      }
      return b.toString();
    }

    boolean alive() {
      return !stopped && thread.isAlive();
    }

    boolean is(String device, String dir) {
      return this.device.equals(device) && this.dir.equals(dir);
    }

    void stop() {
      stopped = true;
      thread.interrupt();
    }
  }
}
