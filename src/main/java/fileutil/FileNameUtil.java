package fileutil;

import org.apache.commons.io.FilenameUtils;

/**
 * File path helpers.
 */
public final class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * The name after the last separator of a path ("/a/b.txt" gives "b.txt"); null for null.
     */
    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }
}
