/*
 * Launches the camera or the gallery from a fragment, using a request code made of a fixed base
 * plus the caller's id in the low 8 bits; handleResult splits the code again and turns the outcome
 * into a file in the cache directory and one callback. The camera writes straight into a fixed
 * cache file shared through FileProvider, while a gallery pick is copied into another fixed cache
 * file. The shared instance's title and showTitle affect only the gallery chooser.
 */
package mediapicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Takes a photo with the camera app or picks an image from the gallery, and hands the result back
 * as a local file. The request id is carried in the low byte of the activity request code.
 */
public class MediaPicker {

    public enum MediaSource {
        CAMERA_IMAGE,
        GALLERY
    }

    /**
     * Both bases have a zero low byte and fit in 16 bits, as fragment request codes must, so
     * OR-ing an id keeps it recoverable: id 7 gives 0x3407 for the camera.
     */
    private static final int REQUEST_CAMERA = 0x3400;
    private static final int REQUEST_GALLERY = 0x3500;

    private static MediaPicker instance;

    private String title;
    private boolean showTitle = true;

    /**
     * The one shared picker carries the chooser title for openGallery; the context argument is not
     * read.
     */
    public static MediaPicker getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPicker();
        }
        return instance;
    }

    public MediaPicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public MediaPicker setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    /**
     * The file the camera app writes its photo to.
     */
    public static File createCameraImageFile(Context context) {
        File dir = new File(context.getCacheDir(), "camera");
        dir.mkdirs();
        // The name is fixed, so each photo replaces the last one, and handleResult finds it again
        // by building the same path.
        return new File(dir, "camera_image.jpg");
    }

    public static void openCamera(Fragment fragment, int requestId) {
        Context context = fragment.requireContext();
        // The authority is the package name plus ".fileprovider", which the app's FileProvider
        // must be registered under for this call to succeed.
        Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                createCameraImageFile(context));
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output);
        // The grants let the camera app write the photo into the shared uri.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Only the low byte of the id survives: an id of 0x105 comes back as 5.
        fragment.startActivityForResult(intent, REQUEST_CAMERA | (requestId & 0xff));
    }

    public static void openGallery(Fragment fragment, int requestId) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        MediaPicker picker = getInstance(fragment.requireContext());
        // With showTitle false the chooser is shown without a title.
        fragment.startActivityForResult(Intent.createChooser(intent, picker.showTitle ? picker.title : null),
                REQUEST_GALLERY | (requestId & 0xff));
    }

    /**
     * Request codes of other requests are ignored.
     */
    public static void handleResult(int requestCode, int resultCode, Intent data, Activity activity,
                                    MediaPickerCallback callback) {
        int requestId = requestCode & 0xff;
        // Masking off the low byte leaves the base; a code with any other base matches neither
        // branch and gets no callback.
        if ((requestCode & ~0xff) == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned intent is not read, because EXTRA_OUTPUT made the camera write the
                // photo into the fixed file.
                callback.onSuccess(Collections.singletonList(createCameraImageFile(activity)),
                        MediaSource.CAMERA_IMAGE, requestId);
            } else {
                callback.onCancel(MediaSource.CAMERA_IMAGE, requestId);
            }
        } else if ((requestCode & ~0xff) == REQUEST_GALLERY) {
            // A result other than OK, or a result with no uri, counts as a cancel, not a failure.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                callback.onCancel(MediaSource.GALLERY, requestId);
                return;
            }
            File dir = new File(activity.getCacheDir(), "gallery");
            dir.mkdirs();
            // The name is fixed and has no extension, so each pick overwrites the last one.
            File file = new File(dir, "picked_image");
            // Both streams are closed by try-with-resources before onSuccess runs, so the file is
            // complete when the callback reads it.
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                // openInputStream can return null; this is turned into an IOException so it is
                // reported through onFailure.
                if (in == null) {
                    throw new IOException("no content for " + data.getData());
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | SecurityException e) {
                callback.onFailure(e, MediaSource.GALLERY, requestId);
                return;
            }
            callback.onSuccess(Collections.singletonList(file), MediaSource.GALLERY, requestId);
        }
    }
}
