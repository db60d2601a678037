// Build step run by exec-maven-plugin: unpacks the AARs that Maven copied into target/aars and
// target/test-aars, rewrites their resources into a form Debian's aapt (v1) reads, and runs aapt to
// make the resource APK that Robolectric loads and the R classes of the app and its libraries.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prep {
  static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

  public static void main(String[] args) throws Exception {
    Path base = Paths.get(args[0]), target = Paths.get(args[1]);
    Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
    Path libRes = target.resolve("aar-res"), gen = target.resolve("generated-sources/r");
    Path apk = target.resolve("resources.ap_");
    // The rebuild is skipped only when both outputs exist and nothing has changed since the APK
    // was written; paths under java/ are ignored by newer, so Java-only edits keep the old APK and
    // R classes.
    if (Files.exists(apk) && Files.exists(gen) && !newer(apk, base.resolve("src/main"), target.resolve("aars"),
        target.resolve("test-aars"), base.resolve("tools"))) return;
    Files.createDirectories(classes);
    Files.createDirectories(testClasses);
    delete(libRes);
    delete(gen);
    Files.createDirectories(gen);
    Set<String> packages = new TreeSet<>();
    List<Path> resDirs = new ArrayList<>();
    // The AARs come in sorted file-name order, so the order of the -S folders passed to aapt is
    // the same on every run.
    for (Path aar : list(target.resolve("aars"))) {
      String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        // Macros are collected from every res/values*.xml before any file is rewritten, so a
        // reference can be replaced whichever entry it sits in.
        Map<String, String> macros = new HashMap<>();
        for (ZipEntry e : Collections.list(zip.entries())) {
          if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>")
                .matcher(read(zip, e));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
          }
        }
        boolean any = false;
        for (ZipEntry e : Collections.list(zip.entries())) {
          String n = e.getName();
          // Library classes go into target/classes, which puts them on the main classpath next to
          // the app's own classes.
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            unjar(zip.getInputStream(e), classes);
          } else if (n.equals("AndroidManifest.xml")) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
            if (m.find()) packages.add(m.group(1));
          } else if (n.startsWith("res/") && !e.isDirectory()) {
            // dir is the folder under res/. For example, "res/values-v31/values.xml" gives
            // "values-v31", whose 31 is above 29, so that file is skipped; "values-v21" is kept.
            String dir = n.split("/")[1];
            Matcher v = Pattern.compile("-v(\\d+)$").matcher(dir);
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path out = libRes.resolve(name).resolve(n);
            Files.createDirectories(out.getParent());
            if (n.endsWith(".xml")) {
              // Files under values folders get the values rewrites; every other XML file gets the
              // id-reference rewrite.
              Files.writeString(out, rewrite(read(zip, e), dir.startsWith("values"), macros));
            } else {
              try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out); }
            }
            any = true;
          }
        }
        // An AAR is passed to aapt as an -S folder only if at least one of its resources was
        // written.
        if (any) resDirs.add(libRes.resolve(name).resolve("res"));
      }
    }
    Set<Path> main = new HashSet<>();
    for (Path aar : list(target.resolve("aars"))) main.add(aar.getFileName());
    // A test AAR whose file name is also in aars is skipped. For the rest, only classes.jar is
    // unpacked, into test-classes; their resources and libs/ jars are not used.
    for (Path aar : list(target.resolve("test-aars"))) {
      if (main.contains(aar.getFileName())) continue;
      try (ZipFile zip = new ZipFile(aar.toFile())) {
        ZipEntry e = zip.getEntry("classes.jar");
        if (e != null) unjar(zip.getInputStream(e), testClasses);
      }
    }
    packages.remove("net.melladex.android");
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
        "-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
        "-S", base.resolve("src/main/res").toString()));
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (Files.isDirectory(base.resolve("src/main/assets"))) {
      cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
    }
    // aapt writes an R class for each package in this colon-joined list, in addition to the
    // manifest's own package.
    cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    // A non-zero exit throws, which fails the build step; inheritIO sends aapt's messages to the
    // build log.
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
  }

  /** The rewrites each of which answers a real aapt v1 error on the libraries' resources. */
  static String rewrite(String xml, boolean values, Map<String, String> macros) {
    xml = xml.replaceAll("(?s)<macro name=\"[^\"]+\">[^<]*</macro>", "");
    // Up to five passes let a macro whose value names another macro resolve. For example, @macro/a
    // becomes @macro/b, which the next pass replaces. An unknown name is left as it is, so its
    // pass limit is what ends the loop.
    for (int i = 0; i < 5 && xml.contains("@macro/"); i++) {
      Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      m.appendTail(sb);
      xml = sb.toString();
    }
    if (values) {
      xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
      xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
      // The format is stripped from redeclared android: attributes in either attribute order; this
      // line and the next cover the two orders.
      xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
      xml = xml.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
      xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
      // lStar style items are dropped, and a bare lStar declaration is renamed to a local attr
      // with an explicit format.
      xml = xml.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
      xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float|reference\"/>");
    } else {
      // In layouts and other non-values XML, each @id/ reference becomes @+id/, so aapt defines
      // the id wherever it is used.
      xml = xml.replace("=\"@id/", "=\"@+id/");
    }
    return xml.replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
  }

  /** Whether anything under these folders (outside java/) changed since the APK was made. */
  static boolean newer(Path apk, Path... dirs) throws IOException {
    long made = Files.getLastModifiedTime(apk).toMillis();
    for (Path d : dirs) {
      // A missing folder counts as unchanged; test-aars, for example, may not exist.
      if (!Files.exists(d)) continue;
      try (var s = Files.walk(d)) {
        if (s.filter(p -> !p.toString().contains("/java/"))
            .anyMatch(p -> p.toFile().lastModified() > made)) return true;
      }
    }
    return false;
  }

  static List<Path> list(Path dir) throws IOException {
    // A missing folder gives an empty list, so a build without AARs still runs.
    if (!Files.isDirectory(dir)) return List.of();
    try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
  }

  static String read(ZipFile zip, ZipEntry e) throws IOException {
    try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes(), "UTF-8"); }
  }

  static void unjar(InputStream raw, Path into) throws IOException {
    try (ZipInputStream in = new ZipInputStream(raw)) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        // META-INF entries are skipped. REPLACE_EXISTING means that when two jars hold the same
        // class, the jar unpacked later wins.
        if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
        Path out = into.resolve(e.getName());
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void delete(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (var s = Files.walk(dir)) {
      // Paths are deleted in reverse sorted order, so a folder's contents are removed before the
      // folder itself.
      for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
    }
  }
}
