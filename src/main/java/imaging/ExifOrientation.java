package imaging;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import logging.Logger2;

/**
 * Reads the EXIF orientation of JPEG bytes.
 */
public class ExifOrientation {

    private ExifOrientation() {
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that makes the image upright. 0 when
     * the data carries no orientation, uses a flipped one, or cannot be read.
     */
    public static int getOrientation(byte[] jpeg) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger2.info("ExifOrientation", "Cannot read orientation: " + e.getMessage());
            return 0;
        }
    }
}
