package kmi.tools;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts the files whose name ends with an extension, in any case ("dat" and ".dat" alike). */
public class ExtFilenameFilter implements FilenameFilter {
    private final String _ext;

    public ExtFilenameFilter(String ext) {
        _ext = (ext.startsWith(".") ? ext : "." + ext).toLowerCase();
    }

    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(_ext);
    }
}
