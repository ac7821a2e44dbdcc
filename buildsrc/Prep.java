/*
 * Prepares the Android pieces of a plain Java build in one pass. It clears the generated folders
 * and walks every AAR. Each AAR's jars go into classes or test-classes, and main AARs also give up
 * their resources and manifest packages. The copied resources are rewritten in place, then one
 * aapt run compiles app and library resources together against the framework and a generated
 * supplement package, writing the app's R.java and a resource archive. Finally the app's R is
 * loosened, every library package gets an R extending it, and a properties file points tests at
 * the manifest, package and archive.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by the JDK from Maven before compiling: unpacks the AARs' classes onto the class
 * paths, compiles the app's and the libraries' resources with Debian's aapt, and writes the R
 * classes and Robolectric's test_config.properties.
 */
public class Prep {
    /**
     * The package aapt writes R into. Every library R extends it, and it is dropped from the
     * library package set so the app's own R is never overwritten.
     */
    static final String APP_PACKAGE = "com.brisania.earphonemodeoffon.beta";
    /**
     * Passed to aapt with -I so android: references resolve. If it is missing, aapt exits nonzero
     * and run throws.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project root and must be given. It is made absolute so the paths later
        // written into the test config hold from any working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path libres = target.resolve("libres");
        Path genR = target.resolve("generated-sources/r");
        // Cleared first because Files.copy below throws when a target file already exists, and so
        // that R files of libraries no longer present don't linger.
        deleteTree(libres);
        deleteTree(genR);
        // File names only. An AAR in aars/all counts as main when a file of the same name is in
        // aars/main.
        Set<String> mainAars = new TreeSet<>();
        try (Stream<Path> s = Files.list(target.resolve("aars/main"))) {
            s.forEach(p -> mainAars.add(p.getFileName().toString()));
        }
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars/all"))) {
            // Sorted so the -S order handed to aapt is stable between runs, and so is which AAR's
            // class file wins when two AARs hold the same path.
            aars = s.sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            boolean main = mainAars.contains(name);
            // Classes of non-main AARs go to test-classes. Only main AARs contribute resources and
            // packages.
            Path classes = target.resolve(main ? "classes" : "test-classes");
            // For example, lib-1.0.aar gives target/libres/lib-1.0/res.
            Path res = libres.resolve(name.replace(".aar", "")).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (main && n.startsWith("res/") && !e.isDirectory() && !newerThan29(n)) {
                        // substring(4) strips "res/", so res/values/values.xml lands at
                        // <res>/values/values.xml.
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        Files.copy(zip.getInputStream(e), out);
                    } else if (main && n.equals("AndroidManifest.xml")) {
                        // A text match on the manifest: only the first package attribute counts,
                        // and a manifest without one adds no library R.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // AARs without resources are left out, so aapt is never given a missing -S folder.
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        // Runs after every AAR is copied, because a macro defined in one library may be used in
        // another.
        rewriteLibraryResources(resDirs);
        Path supplement = supplement(target);

        Files.createDirectories(genR);
        Files.createDirectories(target.resolve("android"));
        // -m puts R.java in package folders under -J, --custom-package fixes R's package whatever
        // the manifest says, and --auto-add-overlay lets the extra -S folders add resources
        // instead of only overriding existing ones.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--custom-package", APP_PACKAGE,
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Library folders follow the app's own folder, in sorted AAR order.
        for (Path r : resDirs) {
            cmd.add("-S");
            cmd.add(r.toString());
        }
        // The supplement package is a second -I so android:lStar resolves alongside the framework.
        cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString(), "-I", FRAMEWORK,
                "-I", supplement.toString(), "-J", genR.toString(),
                "-F", target.resolve("android/resources.ap_").toString()));
        // A failing aapt throws here, before any R file is rewritten or generated.
        run(cmd);

        // The app's R gets non-final nested classes, so that each library's R can extend them.
        Path appR = genR.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Only the nested class declarations change; their fields keep final. The kinds scan below
        // depends on this rewrite having run first.
        String r = read(Files.newInputStream(appR)).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        List<String> kinds = new ArrayList<>();
        // Collects every nested class name in the app R, such as attr, id or string.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) kinds.add(m.group(1));
        // A library declaring the app's package would otherwise get an R written over the app's
        // own.
        packages.remove(APP_PACKAGE);
        for (String pkg : packages) {
            // For package a.b and kind id this yields: package a.b; public final class R { public
            // static final class id extends <APP_PACKAGE>.R.id {} }, so a.b.R.id.x resolves
            // through inheritance to the app's value.
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String kind : kinds) {
                sb.append("    public static final class ").append(kind).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(kind).append(" {}\n");
            }
            // Written beside the app R under genR, with dots turned into folders.
            Path out = genR.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.append("}\n"));
        }

        // Written under classes so it sits on the class path as
        // com/android/tools/test_config.properties.
        Path config = target.resolve("classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + target.resolve("android/resources.ap_")
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /** Folders such as values-v31 use framework attributes that API 29's framework-res lacks. */
    static boolean newerThan29(String entry) {
        // res/values-v31/x.xml gives 31, which is over 29, so it is skipped. res/values-night-v31/
        // matches too, because [^/]* takes "values-night". res/values-v21/ and res/layout/ are
        // kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    /** Generic rewrites that aapt v1 needs to take the libraries' resources. */
    static void rewriteLibraryResources(List<Path> resDirs) throws IOException {
        // Every XML file of every library is gathered first, so all macro definitions are known
        // before any file is rewritten.
        List<Path> files = new ArrayList<>();
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                s.filter(p -> p.toString().endsWith(".xml")).forEach(files::add);
            }
        }
        // Keyed by name: a later definition of the same name replaces an earlier one, in folder
        // and walk order. Bodies are trimmed.
        Map<String, String> macros = new HashMap<>();
        // DOTALL lets a body span lines, and the lazy .*? stops at the first closing tag.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String text = Files.readString(f);
            // Definitions are removed from every file they appear in.
            String out = macro.matcher(text).replaceAll("");
            // Up to three passes, so a macro whose body uses another macro still expands. Deeper
            // nesting leaves @macro/ text behind.
            for (int i = 0; i < 3 && out.contains("@macro/"); i++) {
                // quoteReplacement keeps a $ or \ in a body from being read as a group reference.
                out = use.matcher(out).replaceAll(x -> Matcher.quoteReplacement(macros.get(x.group(1))));
            }
            // The parent folder decides, so values, values-v21 and values-night all take this
            // branch.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // <id name="x"/> becomes an id item, format is dropped from android: attr
                // references in either attribute order, and a percent dimen becomes a fraction
                // item. For example, <dimen name="a">50%</dimen> becomes <item type="dimen"
                // format="fraction" name="a">50%</item>.
                out = out.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            } else {
                // Outside values folders, every "@id/ reference becomes "@+id/, so an id that is
                // only referenced still gets declared.
                out = out.replace("\"@id/", "\"@+id/");
            }
            // Only files that changed are written back.
            if (!out.equals(text)) Files.writeString(f, out);
        }
    }

    /** A tiny package named android that declares android:lStar, which API 29 lacks, with its real id. */
    static Path supplement(Path target) throws Exception {
        // The folder is kept between runs. Both files are overwritten each time, and -f replaces
        // the old APK.
        Path dir = target.resolve("supplement");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources>\n"
                + "  <attr name=\"lStar\" format=\"float\"/>\n"
                + "  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n</resources>\n");
        Path apk = dir.resolve("supplement.apk");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        // Reads entries until getNextEntry returns null.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String n = e.getName();
            // && binds tighter than ||, so what is skipped is directories plus META-INF entries
            // other than .kotlin_module files. META-INF/MANIFEST.MF is skipped, while
            // META-INF/x.kotlin_module is kept.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            // readAllBytes reads only to the end of the current entry. Files.write overwrites any
            // earlier file at the same path.
            Files.write(out, zip.readAllBytes());
        }
    }

    static void run(List<String> cmd) throws Exception {
        // Merging stderr into stdout means one read drains everything, so the child can't stall on
        // a full second pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the child can always finish writing.
        String out = read(p.getInputStream());
        if (p.waitFor() != 0) {
            System.err.println(out);
            // Output is printed only on failure, and the exception stops the build.
            throw new IllegalStateException("failed: " + String.join(" ", cmd));
        }
    }

    static String read(InputStream in) throws IOException {
        // try (in) closes the caller's stream, including the zip entry and file streams passed in
        // above.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path after its own children, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
