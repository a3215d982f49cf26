package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File helpers. */
public class FileUtil {
    private static String _kmiTempDir = System.getProperty("java.io.tmpdir");

    /** The path with either slash turned into this system's separator. */
    public static String fixPath(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static void copy(String from, String to) throws IOException {
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The folder for temporary data files. */
    public static String getKMITempDir() {
        return _kmiTempDir;
    }

    public static void setKMITempDir(String dir) {
        new File(dir).mkdirs();
        _kmiTempDir = dir;
    }

    /** Copies a text file, ending its lines with CR LF when toDOS, else with LF. */
    public static void translateTextFile(String from, String to, boolean toDOS) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(from));
             BufferedWriter out = new BufferedWriter(new FileWriter(to))) {
            String line;
            while ((line = in.readLine()) != null) {
                out.write(line);
                out.write(toDOS ? "\r\n" : "\n");
            }
        }
    }
}
