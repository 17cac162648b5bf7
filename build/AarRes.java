// Resource step of the Maven-only Android build (run with: java build/AarRes.java --key=value ...).
//
// Input : files listing the AARs (written by maven-dependency-plugin:build-classpath), the
//         app manifest/res/assets, Debian's aapt (v1) and its framework-res.apk (API 29).
// Output: 1. classes.jar and libs/*.jar of every AAR unpacked into the class output folder
//            (test-only AARs into the test class folder), since Maven puts no AAR on a class path;
//         2. res/, R.txt, AndroidManifest.xml, assets/ of each AAR under --aar-dir/<name>/;
//         3. R.java for the app package and for every library package that has an R.txt
//            (aapt --extra-packages, so all ids match the one resource table);
//         4. the resource APK (resources.arsc + binary manifest + res/) that Robolectric loads.
//
// Two adaptations make AAR resources (written for aapt2 and a newer platform) acceptable
// to aapt v1 without changing their meaning:
//  * <id name="x"/> in values files is rewritten to the equivalent <item type="id" name="x"/>.
//  * Framework attributes newer than API 29 that the resources reference (androidx.core uses
//    android:lStar, API 31) are declared in a small extra "android" package built with
//    aapt -x, at their real public ids taken from android.R$attr of the android-all jar.
//    The compiled table therefore carries the same attribute ids as an API 35 build.
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarRes {
  // Formats of the post-API-29 framework attributes we know to be used by AndroidX.
  static final Map<String, String> KNOWN_FORMATS = Map.of("lStar", "float");

  static final Pattern PKG = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
  static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
  static final Pattern ID_TAG2 = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>");
  static final Pattern ANDROID_ATTR_REF = Pattern.compile(
      "name=\"android:([A-Za-z0-9_]+)\"|\\sandroid:([A-Za-z0-9_]+)\\s*=|\\?android:(?:attr/)?([A-Za-z0-9_]+)");

  public static void main(String[] argv) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : argv) {
      int i = s.indexOf('=');
      if (!s.startsWith("--") || i < 0) throw new IllegalArgumentException("bad argument " + s);
      a.put(s.substring(2, i), s.substring(i + 1));
    }
    String aapt = a.getOrDefault("aapt", "aapt");
    Path frameworkRes = Paths.get(req(a, "framework-res"));
    Path androidAll = Paths.get(req(a, "android-all"));
    Path manifest = Paths.get(req(a, "manifest"));
    Path appRes = Paths.get(req(a, "res"));
    Path appAssets = a.containsKey("assets") ? Paths.get(a.get("assets")) : null;
    Path aarDir = Paths.get(req(a, "aar-dir"));
    Path work = Paths.get(req(a, "work"));
    Path gen = Paths.get(req(a, "gen"));
    Path apk = Paths.get(req(a, "apk"));
    if (!Files.isRegularFile(frameworkRes))
      fail(frameworkRes + " missing: apt-get install aapt android-framework-res");

    int collisions = unpackAars(readList(a.get("aars")), aarDir, Paths.get(req(a, "classes")));
    if (a.containsKey("test-aars"))
      collisions += unpackAars(readList(a.get("test-aars")), aarDir, Paths.get(req(a, "test-classes")));
    if (collisions > 0) System.out.println("[aar] " + collisions + " class-path entries present in more than one AAR (first kept)");

    deleteTree(work);
    deleteTree(gen);
    Files.createDirectories(work);
    Files.createDirectories(gen);
    Files.createDirectories(apk.toAbsolutePath().getParent());

    String appPackage = pkg(manifest);
    List<Path> libRes = new ArrayList<>();
    List<Path> libAssets = new ArrayList<>();
    SortedSet<String> extraPackages = new TreeSet<>();
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      aars = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
    }
    for (Path aar : aars) {
      Path m = aar.resolve("AndroidManifest.xml");
      if (!Files.isRegularFile(m)) continue;
      String p = pkg(m);
      Path rtxt = aar.resolve("R.txt");
      if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0 && !p.equals(appPackage)) extraPackages.add(p);
      Path res = aar.resolve("res");
      if (Files.isDirectory(res)) {
        Path copy = work.resolve("res").resolve(aar.getFileName().toString());
        copyNormalized(res, copy);
        libRes.add(copy);
      }
      if (Files.isDirectory(aar.resolve("assets"))) libAssets.add(aar.resolve("assets"));
    }

    // Framework attributes referenced by app + library resources but absent from framework-res.apk.
    Set<String> referenced = new TreeSet<>();
    if (Files.isDirectory(appRes)) collectAndroidAttrs(appRes, referenced);
    for (Path r : libRes) collectAndroidAttrs(r, referenced);
    Set<String> known = frameworkAttrs(aapt, frameworkRes);
    List<String> missing = referenced.stream().filter(n -> !known.contains(n)).collect(Collectors.toList());

    // aapt compiles a copy without android:foregroundServiceType: its values (such as "microphone",
    // API 30) are newer than the API 29 framework-res.apk, and only an installing device reads them.
    Path aaptManifest = work.resolve("AndroidManifest.xml");
    Files.writeString(aaptManifest,
        Files.readString(manifest).replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", ""));
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", aaptManifest.toString()));
    // The extra package goes first: aapt sizes the shared attr type from the first package with
    // id 0x01, and only then finds the extra attrs' formats (else android:lStar="80" in a compiled
    // XML file is stored as an int instead of a float).
    if (!missing.isEmpty()) cmd.addAll(List.of("-I", frameworkExtra(aapt, androidAll, missing, work).toString()));
    cmd.addAll(List.of("-I", frameworkRes.toString()));
    if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
    for (Path r : libRes) cmd.addAll(List.of("-S", r.toString()));
    if (appAssets != null && Files.isDirectory(appAssets)) cmd.addAll(List.of("-A", appAssets.toString()));
    for (Path as : libAssets) cmd.addAll(List.of("-A", as.toString()));
    if (!extraPackages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", extraPackages)));
    cmd.addAll(List.of("-J", gen.toString(), "-F", apk.toString()));
    Files.write(work.resolve("aapt-command.txt"), List.of(String.join(" ", cmd)));
    run(cmd);
    System.out.printf("[aapt] %s: %d library res dirs, R for %s + %d library packages, extra framework attrs %s%n",
        apk.getFileName(), libRes.size(), appPackage, extraPackages.size(), missing);
  }

  static List<Path> readList(String file) throws IOException {
    if (file == null) return List.of();
    String s = Files.readString(Paths.get(file)).trim();
    if (s.isEmpty()) return List.of();
    return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
  }

  /**
   * Unpacks each AAR: classes.jar and libs/*.jar entries go to classesDir, the resource parts to
   * aarDir/<file name without .aar>/. An AAR already unpacked (stamp newer than the file) is skipped.
   */
  static int unpackAars(List<Path> aars, Path aarDir, Path classesDir) throws IOException {
    int collisions = 0;
    Files.createDirectories(classesDir);
    for (Path aar : aars) {
      String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = aarDir.resolve(name);
      Path stamp = dir.resolve(".unpacked");
      Path classStamp = classesDir.resolve("META-INF/aar/" + name);
      if (Files.exists(stamp) && Files.exists(classStamp)
          && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0) continue;
      deleteTree(dir);
      Files.createDirectories(dir);
      try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
            collisions += unpackJar(zin, classesDir);
          } else if (n.startsWith("res/") || n.startsWith("assets/") || n.equals("R.txt")
              || n.equals("AndroidManifest.xml")) {
            Path t = dir.resolve(n);
            Files.createDirectories(t.getParent());
            Files.copy(zin, t, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      Files.createDirectories(classStamp.getParent());
      Files.writeString(classStamp, aar.toString());
      Files.writeString(stamp, aar.toString());
    }
    return collisions;
  }

  static int unpackJar(InputStream in, Path classesDir) throws IOException {
    int collisions = 0;
    ZipInputStream jar = new ZipInputStream(in);  // not closed: it wraps the AAR stream
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
      Path t = classesDir.resolve(n).normalize();
      if (!t.startsWith(classesDir)) throw new IOException("bad entry " + n);
      if (Files.exists(t)) {
        collisions++;
        continue;
      }
      Files.createDirectories(t.getParent());
      Files.copy(jar, t);
    }
    return collisions;
  }

  static String req(Map<String, String> a, String k) {
    String v = a.get(k);
    if (v == null) throw new IllegalArgumentException("missing --" + k);
    return v;
  }

  static void fail(String msg) {
    System.err.println("[aapt] ERROR: " + msg);
    System.exit(1);
  }

  static String pkg(Path manifest) throws IOException {
    Matcher m = PKG.matcher(Files.readString(manifest));
    if (!m.find()) throw new IOException("no package in " + manifest);
    return m.group(1);
  }

  /** Copies a res/ tree, rewriting aapt2-only syntax in values files into aapt v1 syntax. */
  static void copyNormalized(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.resolve(from.relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(t);
        } else if (p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")) {
          String x = Files.readString(p);
          x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
          x = ID_TAG2.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
          Files.writeString(t, x);
        } else {
          Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  static void collectAndroidAttrs(Path res, Set<String> out) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        if (!p.toString().endsWith(".xml") || !Files.isRegularFile(p)) continue;
        Matcher m = ANDROID_ATTR_REF.matcher(Files.readString(p));
        while (m.find()) {
          String n = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
          // style/theme names such as parent="android:Theme" are not attributes
          if (Character.isLowerCase(n.charAt(0))) out.add(n);
        }
      }
    }
  }

  static Set<String> frameworkAttrs(String aapt, Path frameworkRes) throws Exception {
    Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)");
    Set<String> out = new HashSet<>();
    Process pr = new ProcessBuilder(aapt, "dump", "resources", frameworkRes.toString())
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(pr.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        Matcher m = spec.matcher(l);
        if (m.find()) out.add(m.group(1));
      }
    }
    if (pr.waitFor() != 0 || out.isEmpty()) fail("aapt dump resources " + frameworkRes + " failed");
    return out;
  }

  /** Builds a tiny "android" package (id 0x01) declaring the given attrs at their API 35 ids. */
  static Path frameworkExtra(String aapt, Path androidAll, List<String> attrs, Path work) throws Exception {
    Map<String, Integer> ids = new TreeMap<>();
    try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
      Class<?> rAttr = Class.forName("android.R$attr", false, cl);
      for (String n : attrs) {
        try {
          Field f = rAttr.getField(n);
          ids.put(n, f.getInt(null));
        } catch (NoSuchFieldException e) {
          fail("resources reference android:" + n + ", which is not a public framework attribute of "
              + androidAll.getFileName());
        }
      }
    }
    Path dir = work.resolve("framework-extra");
    Files.createDirectories(dir.resolve("res/values"));
    Files.writeString(dir.resolve("AndroidManifest.xml"),
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
    StringBuilder sb = new StringBuilder("<resources>\n");
    for (Map.Entry<String, Integer> e : ids.entrySet()) {
      String fmt = KNOWN_FORMATS.get(e.getKey());
      if (fmt == null)
        System.out.println("[aapt] WARNING: format of android:" + e.getKey() + " unknown, declared without format");
      sb.append(String.format("  <attr name=\"%s\"%s/>%n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>%n",
          e.getKey(), fmt == null ? "" : " format=\"" + fmt + "\"", e.getKey(), e.getValue()));
    }
    Files.writeString(dir.resolve("res/values/attrs.xml"), sb.append("</resources>\n").toString());
    Path out = work.resolve("framework-extra.apk");
    run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
        "-S", dir.resolve("res").toString(), "-F", out.toString()));
    return out;
  }

  /** Runs a command; aapt's per-lookup warnings about the split attr type are dropped. */
  static void run(List<String> cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    List<String> out = new ArrayList<>();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
      for (String l; (l = r.readLine()) != null; ) {
        if (l.contains("is beyond type entryCount") || l.contains("entry count inconsistent")) continue;
        out.add(l);
      }
    }
    int rc = p.waitFor();
    out.forEach(l -> System.out.println("[aapt] " + l));
    if (rc != 0) fail("command failed (" + rc + "): " + String.join(" ", cmd));
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
