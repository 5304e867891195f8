// Run by Maven (exec-maven-plugin, phase generate-sources) as a single-file Java program:
//   java tools/AndroidPrep.java <basedir> <appPackage> <aapt> <framework-res.apk> [<more R packages>...]
// 1. explodes the AARs that maven-dependency-plugin copied to target/aars/{main,test}
// 2. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
// 3. rewrites the few aapt2-only spellings in library res/ that aapt1 rejects (class Aapt1Compat)
// 4. runs aapt once over the app's res/ (first = wins) and every library res/ (alphabetical) ->
//    R.java for the app and every library package that has res/ (same ids) + target/resources.ap_
//    (the binary resources Robolectric loads); the command line lands in target/aapt-command.txt
// 5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
  public static void main(String[] a) throws Exception {
    Path base = Paths.get(a[0]).toAbsolutePath(), target = base.resolve("target");
    String appPkg = a[1], aapt = a[2], framework = a[3];
    Path manifest = base.resolve("src/main/AndroidManifest.xml");
    Path appRes = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");
    Path genDir = target.resolve("generated-sources/aapt"), apk = target.resolve("resources.ap_");

    List<Path> resDirs = new ArrayList<>();
    Set<String> extraPkgs = new TreeSet<>();
    for (String kind : List.of("main", "test")) {
      Path aarDir = target.resolve("aars").resolve(kind);
      Path classesOut = target.resolve(kind.equals("main") ? "classes" : "test-classes");
      Files.createDirectories(classesOut);
      if (!Files.isDirectory(aarDir)) continue;
      List<Path> aars;
      try (Stream<Path> s = Files.list(aarDir)) {
        aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
      }
      for (Path aar : aars) {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path ex = aarDir.resolve("exploded").resolve(name);
        deleteTree(ex);
        unzip(aar, ex);
        for (Path jar : jarsOf(ex)) unzip(jar, classesOut);
        Path res = ex.resolve("res");
        if (kind.equals("main") && hasFiles(res)) {
          Aapt1Compat.fix(res);
          resDirs.add(res);
          Matcher m = Pattern.compile("package=\"([^\"]+)\"")
              .matcher(Files.readString(ex.resolve("AndroidManifest.xml")));
          if (m.find()) extraPkgs.add(m.group(1));
        }
      }
    }
    extraPkgs.addAll(Arrays.asList(a).subList(4, a.length)); // the app's own library packages
    extraPkgs.remove(appPkg);

    deleteTree(genDir);
    Files.createDirectories(genDir);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", framework, "-J", genDir.toString(),
        "-F", apk.toString(), "--output-text-symbols", target.toString(),
        "--custom-package", appPkg));
    if (hasFiles(appRes)) resDirs.add(0, appRes);
    resDirs.add(Aapt1Compat.declareIds(resDirs, target.resolve("generated-res/ids")));
    for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
    if (hasFiles(assets)) cmd.addAll(List.of("-A", assets.toString()));
    if (!extraPkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", extraPkgs)));
    Files.writeString(target.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) {
      System.err.println("[AndroidPrep] failed: " + String.join(" ", cmd));
      throw new IllegalStateException("aapt failed (exit " + p.exitValue() + ")");
    }

    Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + appPkg + "\n");
  }

  static List<Path> jarsOf(Path ex) throws IOException {
    List<Path> jars = new ArrayList<>();
    if (Files.exists(ex.resolve("classes.jar"))) jars.add(ex.resolve("classes.jar"));
    Path libs = ex.resolve("libs");
    if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
      s.filter(j -> j.toString().endsWith(".jar")).sorted().forEach(jars::add);
    }
    return jars;
  }

  static boolean hasFiles(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return false;
    try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
  }

  static void unzip(Path zip, Path dest) throws IOException {
    try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        Path out = dest.resolve(e.getName()).normalize();
        if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
        if (e.isDirectory()) { Files.createDirectories(out); continue; }
        if (e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
        Files.createDirectories(out.getParent());
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
    }
  }
}

// AARs are built with aapt2; Debian's aapt (aapt1) rejects a few aapt2-only spellings. Rewrite them
// in the exploded library res/ (same meaning):
//  - <id name="x"/>                      -> <item type="id" name="x"/>
//  - <attr format="float" name="android:alpha"/> inside declare-styleable -> drop the format
class Aapt1Compat {
  static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>");
  static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

  static void fix(Path res) throws IOException {
    List<Path> files;
    try (Stream<Path> s = Files.walk(res)) {
      files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
          && p.toString().endsWith(".xml")).collect(Collectors.toList());
    }
    for (Path f : files) {
      String in = Files.readString(f);
      String out = ID.matcher(in).replaceAll("<item type=\"id\" name=\"$1\"/>");
      Matcher m = ANDROID_ATTR.matcher(out);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(FORMAT.matcher(m.group()).replaceAll("")));
      m.appendTail(sb);
      out = sb.toString();
      if (!out.equals(in)) Files.writeString(f, out);
    }
  }

  // aapt1 rejects a forward reference "@id/x" that comes before its "@+id/x" (aapt2 allows it):
  // declare every "@+id/" name of all res dirs up front in one extra res dir
  static Path declareIds(List<Path> resDirs, Path outRes) throws IOException {
    Set<String> ids = new TreeSet<>();
    Pattern p = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    for (Path res : resDirs) try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        Matcher m = p.matcher(Files.readString(f));
        while (m.find()) ids.add(m.group(1));
      }
    }
    deleteTree(outRes);
    Files.createDirectories(outRes.resolve("values"));
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(outRes.resolve("values/aapt1_ids.xml"), sb.append("</resources>\n").toString());
    return outRes;
  }

  static void deleteTree(Path dir) throws IOException { AndroidPrep.deleteTree(dir); }
}
