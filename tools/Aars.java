// Build step: puts the classes of each AAR on the class path and makes the resource apk and R classes with aapt.
// Args: aarDir mainClasses testClasses rDir resourceApk
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        // Resources, manifest and R.txt of each AAR go under aarDir/libs/<AAR name>, so a main and
        // a test AAR with the same file name share one directory.
        Path aars = Paths.get(a[0]), libs = aars.resolve("libs");
        List<String> res = new ArrayList<>(), packages = new ArrayList<>();
        for (String scope : new String[] {"main", "test"}) {
            File[] files = aars.resolve(scope).toFile().listFiles((d, n) -> n.endsWith(".aar"));
            // listFiles returns null when the scope folder is missing, so an absent main or test
            // folder is skipped instead of failing.
            if (files == null) continue;
            // Sorting fixes the order, so when two AARs hold the same class file the later name
            // wins through REPLACE_EXISTING, and the -S order given to aapt stays the same between
            // runs.
            Arrays.sort(files);
            Path classes = Paths.get(scope.equals("main") ? a[1] : a[2]);
            for (File aar : files) {
                Path lib = libs.resolve(aar.getName().replace(".aar", ""));
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // && binds tighter than ||, so this matches classes.jar or any jar under
                        // libs/.
                        if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                        } else if (!e.isDirectory() && (n.startsWith("res/") || n.equals("AndroidManifest.xml") || n.equals("R.txt"))) {
                            Path out = lib.resolve(n);
                            Files.createDirectories(out.getParent());
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                        }
                    }
                }
                // Only main AARs with a res folder reach aapt; test AARs add classes only.
                // readString below throws if such an AAR has no AndroidManifest.xml.
                if (!scope.equals("main") || !Files.isDirectory(lib.resolve("res"))) continue;
                fixValues(lib.resolve("res"));
                res.add(lib.resolve("res").toString());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));

                // A manifest without a package attribute adds no package, so aapt writes no R
                // class for that library.
                if (m.find()) packages.add(m.group(1));
            }
        }
        Path r = Paths.get(a[3]);
        Files.createDirectories(r);
        // -m makes aapt write R.java files under -J, and --auto-add-overlay lets later -S folders
        // add resources the app's folder lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String s : res) { cmd.add("-S"); cmd.add(s); }
        // The library packages are joined with ':' so aapt writes an R.java for each of them with
        // the same ids as the app.
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", r.toString(), "-F", a[4], "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R.java in the sources keeps its ids.
        Files.deleteIfExists(r.resolve("com/rentalin/tv/R.java"));
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            // Every jar unpacks into the same classes folder, so their manifests would overwrite
            // one another.
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // Files.copy reads the ZipInputStream only to the end of the current entry.
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt v1 knows neither <id name=".."/> in values nor API 31's android:lStar.
    static void fixValues(Path res) throws IOException {
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res, "values*")) {
            for (Path d : dirs) {
                try (DirectoryStream<Path> xmls = Files.newDirectoryStream(d, "*.xml")) {
                    for (Path x : xmls) {
                        String s = Files.readString(x);
                        // For example <id name="foo"/> becomes <item type="id" name="foo"/>.
                        String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                                .replaceAll("(?m)^\\s*<attr name=\"android:lStar\"\\s*/>\\s*$\\n?", "");
                        // A file is rewritten only when a replacement changed it.
                        if (!t.equals(s)) Files.writeString(x, t);
                    }
                }
            }
        }
    }
}
