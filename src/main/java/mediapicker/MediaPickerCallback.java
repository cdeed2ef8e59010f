package mediapicker;

import java.io.File;
import java.util.List;

/**
 * The outcome of a MediaPicker.openCamera or openGallery request, from MediaPicker.handleResult.
 */
public interface MediaPickerCallback {

    void onCancel(MediaPicker.MediaSource source, int requestId);

    void onSuccess(List<File> list, MediaPicker.MediaSource source, int requestId);

    void onFailure(Exception e, MediaPicker.MediaSource source, int requestId);
}
