package kmi.tools;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names that end with an extension, in any case. */
public class ExtFilenameFilter implements FilenameFilter {
    private final String _ext;

    public ExtFilenameFilter(String ext) {
        _ext = ext.toLowerCase();
    }

    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(_ext);
    }
}
