/*
 * Extracts a zip archive, read from a file path, into a target folder, streaming each entry
 * through one 8 KB buffer. The constructor only stores the two paths. unzip does all the work and
 * overwrites existing files when run again.
 */
package krk.pipclock.pipclocklivewall.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Writes every entry of a zip file under a folder. */
public class UnzipUtil {
    private final String zipFile;
    private final String location;

    public UnzipUtil(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            // getNextEntry closes the previous entry and moves to the next; the loop ends at null.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Entry names keep their folder parts, so an entry Round/dial.png lands at
                // location/Round/dial.png.
                File target = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made first because an archive may list a file before its
                // folder entry, or with no folder entry at all.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // Here read returns -1 at the end of the current entry, not of the whole
                    // archive.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            // The archive stream is closed even when an entry fails; the IOException still reaches
            // the caller.
            in.close();
        }
    }
}
