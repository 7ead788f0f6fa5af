/*
 * Prepares Android resources for tests without the Android build plugin: the listed AARs are
 * unpacked, their classes merged into the output folders and their res trees rewritten for aapt
 * v1. One aapt package run then links the app and library resources against the installed
 * framework plus a generated extension APK. From its R.java and R.txt it writes the app R class
 * and one R class per library package, then a test config and a classpath file. main sets base and
 * target first; the helpers resolve their work folders against these fields.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: unpacks the library AARs, links all resources
 * with Debian's aapt (v1), writes the R classes and the files Robolectric loads.
 * Arguments: project dir, target dir, android-all jar.
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I, and dumped by buildFrameworkExtension to learn which framework names
     * already exist.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * aapt writes this package's R.java under aapt-gen; it is also the custom package in the test
     * config.
     */
    static final String APP_PACKAGE = "de.talrolor.haveltec.ilockit";
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        String androidAll = args[2];
        List<String> mainAars = readList(target.resolve("aar-main.txt"));
        // Copied because readList may return an immutable List.of(), on which removeAll throws;
        // AARs in both lists are unpacked only once, as main. E.g. main [a.aar], test [a.aar,
        // b.aar] unpacks only b.aar into test-classes.
        List<String> testAars = new ArrayList<>(readList(target.resolve("aar-test.txt")));
        testAars.removeAll(mainAars);

        List<Path> libDirs = new ArrayList<>();
        // Only main library folders are kept; test AARs add classes but no resources, assets or R
        // classes.
        for (String aar : mainAars) libDirs.add(unpackAar(Paths.get(aar), target.resolve("classes")));
        for (String aar : testAars) unpackAar(Paths.get(aar), target.resolve("test-classes"));

        // Built before linking because the aapt command includes it with -I ahead of the
        // framework.
        Path ext = buildFrameworkExtension(androidAll);
        Path manifest = target.resolve("AndroidManifest.xml");
        Files.copy(base.resolve("src/main/AndroidManifest.xml"), manifest, StandardCopyOption.REPLACE_EXISTING);
        Path assets = target.resolve("merged-assets");
        Files.createDirectories(assets);
        Path appAssets = base.resolve("src/main/assets");
        // App assets are copied first, so a library asset with the same relative path overwrites
        // it.
        if (Files.isDirectory(appAssets)) copyTree(appAssets, assets);
        for (Path lib : libDirs) {
            if (Files.isDirectory(lib.resolve("assets"))) copyTree(lib.resolve("assets"), assets);
        }

        Path gen = target.resolve("aapt-gen");
        // -m writes R.java into package folders under -J, --auto-add-overlay lets each later -S
        // folder add new resources instead of only overriding, and --output-text-symbols writes
        // the R.txt that readSymbols reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", ext.toString(), "-I", FRAMEWORK,
                "-A", assets.toString(), "-J", gen.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) {
            cmd.add("-S");
            cmd.add(base.resolve("src/main/res").toString());
        }
        List<String> packages = new ArrayList<>();
        for (Path lib : libDirs) {
            if (Files.isDirectory(lib.resolve("res-fixed"))) {
                cmd.add("-S");
                cmd.add(lib.resolve("res-fixed").toString());
            }
            // A library gets its own R class only with both a manifest package and an R.txt; the
            // entry is split with limit 2 later, so a folder path containing spaces survives.
            String pkg = libPackage(lib);
            if (pkg != null && Files.exists(lib.resolve("R.txt"))) packages.add(pkg + " " + lib);
        }
        Files.createDirectories(gen);
        // The full command is saved because run reports only its first two words on failure.
        Files.writeString(target.resolve("aapt-cmd.txt"), String.join(" ", cmd) + "\n");
        run(cmd, base);

        Path rOut = target.resolve("generated-sources/r");
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Path appRDest = rOut.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        Files.createDirectories(appRDest.getParent());
        writeIfChanged(appRDest, Files.readString(appR));
        // Ids of all linked resources, keyed type/name, which are the ids that end up in
        // resources.ap_.
        Map<String, String> symbols = readSymbols(target.resolve("R.txt"));
        // done.add returns false for a package already handled, so the two seeded packages are
        // skipped and two AARs sharing a package yield one R class, from the first in list order.
        Set<String> done = new HashSet<>(List.of(APP_PACKAGE, "com.cyritro.sweetblue"));
        for (String entry : packages) {
            String[] p = entry.split(" ", 2);
            if (!done.add(p[0])) continue;
            writeLibraryR(p[0], Paths.get(p[1]).resolve("R.txt"), symbols, rOut);
        }

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Paths are absolute because base and target were made absolute at the start.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_merged_assets=" + assets
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_") + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
        // android-all comes first, then classes, test-classes and the jars listed in jar-test.txt.
        List<String> cp = new ArrayList<>(List.of(androidAll, target.resolve("classes").toString(), target.resolve("test-classes").toString()));
        cp.addAll(readList(target.resolve("jar-test.txt")));
        Files.writeString(target.resolve("classpath.txt"), String.join(File.pathSeparator, cp));
    }

    static List<String> readList(Path file) throws IOException {
        // A missing file or blank content gives an empty immutable list; otherwise entries are
        // split on the platform path separator.
        if (!Files.exists(file)) return List.of();
        String s = Files.readString(file).trim();
        if (s.isEmpty()) return List.of();
        return new ArrayList<>(Arrays.asList(s.split(File.pathSeparator)));
    }

    /** Unzips an AAR once; its classes (and libs/*.jar) go to classesDir, its res is fixed for aapt v1. */
    static Path unpackAar(Path aar, Path classesDir) throws IOException {
        // The unpack folder is named after the AAR file without its extension.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = target.resolve("aar").resolve(name);
        Path marker = dir.resolve(".done");
        // Skipped only when the unpack marker and the marker in this classes folder both exist, so
        // a cleaned classes folder triggers a full redo.
        if (Files.exists(marker) && Files.exists(classesDir.resolve(".aar-" + name))) return dir;
        // Clears what an earlier, interrupted unpack may have left.
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir, null);
        Files.createDirectories(classesDir);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) {
                for (Path j : ds) jars.add(j);
            }
        }
        // META-INF entries are skipped so the manifests of several jars do not pile up in the
        // classes folder; a later jar overwrites same-named classes.
        for (Path j : jars) unzip(Files.newInputStream(j), classesDir, "META-INF/");
        if (Files.isDirectory(dir.resolve("res"))) fixRes(dir.resolve("res"), dir.resolve("res-fixed"));
        // Markers are written last, so a failure before this point leaves none and the next run
        // starts over.
        Files.writeString(classesDir.resolve(".aar-" + name), "");
        Files.writeString(marker, "");
        return dir;
    }

    static void unzip(InputStream in, Path dest, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
                // Entries whose normalized path leaves dest, such as one named "../x", are
                // skipped.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created because a zip need not contain directory entries.
                    Files.createDirectories(out.getParent());
                    // Copies only the current entry, since the zip stream ends at each entry's
                    // end.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Matches a macro whose text contains no '<'; group 1 is the name, group 2 the text.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    /**
     * DOTALL lets bodies span lines; the reluctant .*? stops at the first closing tag.
     */
    static final Pattern AAPT_ATTR = Pattern.compile("<aapt:attr\\s+name=\"([^\"]+)\"\\s*>(.*?)</aapt:attr>", Pattern.DOTALL);

    /** Rewrites a library's res folder into what aapt v1 accepts. */
    static void fixRes(Path res, Path out) throws IOException {
        // The output tree is rebuilt from scratch, so the plain copy at the non-XML branch never
        // meets an existing file.
        deleteTree(out);
        Map<String, String> macros = new HashMap<>();
        List<Path> files = new ArrayList<>();
        try (var walk = Files.walk(res)) {
            walk.filter(Files::isRegularFile).forEach(files::add);
        }
        // A first pass collects macros from every values folder, so any file can use a macro
        // defined elsewhere; a later definition of the same name wins.
        for (Path f : files) {
            if (f.toString().endsWith(".xml") && f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = MACRO.matcher(Files.readString(f));
                while (m.find()) macros.put("@macro/" + m.group(1), m.group(2).trim());
            }
        }
        for (Path f : files) {
            Path rel = res.relativize(f);
            Path dest = out.resolve(rel);
            Files.createDirectories(dest.getParent());
            String dirName = f.getParent().getFileName().toString();
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, dest);
                continue;
            }
            String s = Files.readString(f);
            // A reference is replaced only where a quote or '<' follows it, so the key for
            // "@macro/a" leaves "@macro/ab" alone.
            if (s.contains("@macro/")) for (Map.Entry<String, String> e : macros.entrySet()) s = s.replace(e.getKey() + "\"", e.getValue() + "\"").replace(e.getKey() + "<", e.getValue() + "<");
            // Values files lose their macro definitions; id tags become item type="id", format is
            // dropped from android: attrs and percent dimens become fractions, e.g. <dimen
            // name="w">50%</dimen> becomes <item type="dimen" format="fraction"
            // name="w">50%</item>.
            if (dirName.startsWith("values")) {
                s = MACRO.matcher(s).replaceAll("");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                s = s.replaceAll("<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"", "<attr name=\"$1\"");
                s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Turns each id reference into a declaration, so an id first referenced here still
                // gets created.
                s = s.replace("\"@id/", "\"@+id/");
                Matcher m = AAPT_ATTR.matcher(s);
                StringBuilder sb = new StringBuilder();
                String baseName = rel.getFileName().toString().replaceAll("\\.xml$", "");
                int n = 0;
                // Each aapt:attr body goes to a file named after its source and a running count,
                // e.g. the second one in ic_x.xml becomes drawable/ic_x__1.xml, or
                // color/ic_x__1.xml for a gradient; a marker comment takes its place.
                while (m.find()) {
                    String inline = baseName + "__" + n++;
                    String body = m.group(2).trim();
                    // The extracted file stands alone, so its first element gets the android
                    // namespace declaration.
                    if (!body.contains("xmlns:android")) body = body.replaceFirst("^<([\\w.:]+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
                    String type = body.startsWith("<gradient") ? "color" : "drawable";
                    Path extracted = out.resolve(type).resolve(inline + ".xml");
                    Files.createDirectories(extracted.getParent());
                    Files.writeString(extracted, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body);
                    m.appendReplacement(sb, Matcher.quoteReplacement("<!--" + m.group(1) + "=@" + type + "/" + inline + "-->"));
                }
                // Without a match sb stays empty, so s is kept as it was.
                if (n > 0) {
                    m.appendTail(sb);
                    s = moveInlineAttributes(sb.toString());
                }
            }
            Files.writeString(dest, s);
        }
    }

    /** Turns the markers left for extracted aapt:attr bodies into attributes of their enclosing element. */
    static String moveInlineAttributes(String s) {
        // Marker written by fixRes: an attribute name and a resource reference.
        Pattern marker = Pattern.compile("<!--([\\w:]+)=(@[\\w/]+)-->");
        // Group 1 is "/" for a closing tag, group 2 is "/" for a self-closing one; quoted values
        // may contain '>'; comments and declarations do not match because no name character
        // follows '<'.
        Pattern tag = Pattern.compile("<(/?)[\\w:.-]+(?:\"[^\"]*\"|[^>\"])*?(/?)>");
        Matcher m;
        // The search restarts from the beginning each time because every insertion shifts the
        // text; the loop ends when no marker remains.
        while ((m = marker.matcher(s)).find()) {
            // Holds the '>' positions of tags opened before the marker and not yet closed; the top
            // is the innermost enclosing element.
            Deque<Integer> open = new ArrayDeque<>();
            Matcher t = tag.matcher(s).region(0, m.start());
            while (t.find()) {
                if (!t.group(1).isEmpty()) open.pop();
                else if (t.group(2).isEmpty()) open.push(t.end() - 1);
            }
            int insertAt = open.peek();
            String attr = " " + m.group(1) + "=\"" + m.group(2) + "\"";
            // The attribute goes before that '>' and the marker is cut out, e.g.
            // <path><!--android:fillColor=@color/ic_x__0--></path> becomes <path
            // android:fillColor="@color/ic_x__0"></path>.
            s = s.substring(0, insertAt) + attr + s.substring(insertAt, m.start()) + s.substring(m.end());
        }
        return s;
    }

    static String libPackage(Path lib) throws IOException {
        Path man = lib.resolve("AndroidManifest.xml");
        if (!Files.exists(man)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
        // Takes the first package attribute in the library manifest; null without manifest or
        // match.
        return m.find() ? m.group(1) : null;
    }

    /** Package "android" with the framework resources newer than Debian's framework-res (API 29). */
    static Path buildFrameworkExtension(String androidAll) throws Exception {
        Path dir = target.resolve("fwext");
        Path apk = dir.resolve("android-ext.apk");
        // An existing APK is reused; delete fwext to rebuild it.
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+?):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = spec.matcher(line);
                if (m.find()) known.add(m.group(1) + "/" + m.group(2));
            }
        }
        // The dump is read to its end before waiting, so a full output pipe cannot stall aapt.
        p.waitFor();
        StringBuilder values = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        // A null parent limits lookups to the android-all jar.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{new File(androidAll).toURI().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "string", "integer", "bool")) {
                Class<?> c = cl.loadClass("android.R$" + type);
                Map<Integer, Integer> typeBytes = new HashMap<>();
                for (Field f : c.getFields()) {
                    // The type byte is bits 16 to 23 of an id, e.g. 0x01010000 gives 0x01; the
                    // most common byte counts as the class's own type, and fields with another
                    // byte are skipped.
                    if (f.getType() == int.class) typeBytes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
                }
                int mainType = Collections.max(typeBytes.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Field f : c.getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    String name = f.getName();
                    if (known.contains(type + "/" + name)) continue;
                    int id = f.getInt(null);
                    if (((id >> 16) & 0xff) != mainType) continue;
                    // Values are placeholders; only names and ids are used for linking.
                    values.append(switch (type) {
                        case "attr" -> "<attr name=\"" + name + "\" format=\"float|reference|color|dimension|boolean|integer|string|enum|flags\"/>";
                        case "color" -> "<color name=\"" + name + "\">#ff808080</color>";
                        case "dimen" -> "<dimen name=\"" + name + "\">0dp</dimen>";
                        case "string" -> "<string name=\"" + name + "\">" + name + "</string>";
                        case "integer" -> "<integer name=\"" + name + "\">0</integer>";
                        default -> "<bool name=\"" + name + "\">false</bool>";
                    }).append('\n');
                    // The public entry pins each name to its android-all id, so linked references
                    // match the runtime jar.
                    pub.append("<public type=\"").append(type).append("\" name=\"").append(name)
                            .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
                }
            }
        }
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values.append("</resources>\n").toString());
        Files.writeString(dir.resolve("res/values/public.xml"), pub.append("</resources>\n").toString());
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x makes aapt assign ids of package 0x01, the framework package, instead of an
        // application package.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()), dir);
        return apk;
    }

    /** type/name -> id line value, from aapt's R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // An R.txt line such as "int id foo 0x7f0a0001" gives key "id/foo" and value
            // "0x7f0a0001"; the limit of 4 keeps an int[] value "{ a, b }" whole.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) map.put(parts[1] + "/" + parts[2], parts[3]);
        }
        return map;
    }

    static void writeLibraryR(String pkg, Path libRTxt, Map<String, String> symbols, Path rOut) throws IOException {
        // TreeMap orders the inner classes, so unchanged input gives identical text and
        // writeIfChanged can skip the write.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(libRTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            // The library R.txt supplies only names and types; values come from the app R.txt, and
            // names missing there are skipped.
            String value = symbols.get(parts[1] + "/" + parts[2]);
            if (value == null) continue;
            // An int[] value is a brace list, so the prefix turns it into an array initializer.
            if (parts[0].equals("int[]")) value = "new int[]" + value;
            types.computeIfAbsent(parts[1], k -> new StringBuilder()).append("        public static final ")
                    .append(parts[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet()) {
            sb.append("    public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("    }\n");
        }
        Path dest = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(dest.getParent());
        writeIfChanged(dest, sb.append("}\n").toString());
    }

    /** Leaves an R class that did not change untouched, so the compiler does not rebuild everything. */
    static void writeIfChanged(Path file, String content) throws IOException {
        if (!Files.exists(file) || !Files.readString(file).equals(content)) {
            Files.writeString(file, content);
        }
    }

    static void run(List<String> cmd, Path dir) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // Output is read completely before waitFor, so a full pipe cannot block the child; stderr
        // arrives here too.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        StringBuilder shown = new StringBuilder();
        for (String line : out.split("\n")) {
            // Two known warning texts and blank lines are dropped.
            if (line.contains("beyond type entryCount") || line.contains("entry count inconsistent") || line.isBlank()) continue;
            shown.append(line).append('\n');
        }
        if (shown.length() > 0) System.out.print(shown);
        // Names only the first two words, e.g. "failed (1): aapt package".
        if (rc != 0) throw new IllegalStateException("failed (" + rc + "): " + String.join(" ", cmd.subList(0, 2)));
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            // Files.walk lists a folder before its contents, so each target folder exists before
            // files are copied into it.
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(dest);
                else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            List<Path> all = new ArrayList<>();
            walk.forEach(all::add);
            // Reversed so each folder's contents are deleted before the folder itself.
            Collections.reverse(all);
            for (Path f : all) Files.delete(f);
        }
    }
}
