package fileutil;

import org.apache.commons.io.FilenameUtils;

/**
 * File name helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The text after the last dot of the name, without the dot ("a.PDF" gives "PDF"); "" when
     * there is none, null for a null name.
     */
    public static String getFileExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }
}
