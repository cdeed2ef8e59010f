/*
 * Lets the user take a selfie or bring in an image from a share intent or the gallery picker,
 * apply a GPU filter to it, and upload the result with an HTTP PUT to the user's photo address,
 * then store a local thumbnail and avatar in the contacts provider. Shared and picked images go
 * through loadSharedImage into the filter view. Camera shots go from showCaptureView through
 * pictureCallback, which rotates and flips the shot before switching to the filter view. The
 * static camera, the preview, previewWidth/previewHeight and imageFromShare are shared across
 * these paths: startPreview records the preview size that later downsampling and upload scaling
 * use, and imageFromShare decides whether the filter view shows capturedBitmap and whether
 * captureAndUpload re-applies the EXIF rotation. The camera is opened in showCaptureView and
 * released after a capture, in onStop and on a new share intent.
 */
package com.evrizo.mobile.android.selfie.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

import app.ui.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;

import logging.Logger2;

import network.ImageUploadRequest;

import effects.FilterAdjuster;

import views.CameraPreview;

import imaging.BitmapUtils;
import imaging.CameraFeatures;
import imaging.CameraSizes;
import imaging.ExifOrientation;

/**
 * Besides being the screen, the activity is its own listener in three roles: onClick handles the
 * switch-camera button, the seek bar callbacks feed the current FilterAdjuster, and onPictureSaved
 * reports a saved GPUImage file with a toast.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, GPUImageView.OnPictureSavedListener {
    /**
     * Static, so it is shared by every instance of the activity. It is null whenever no camera is
     * held: releaseCamera nulls it, and hasFlashSupport, startPreview and the flash handlers call
     * getParameters on it without a null check, so they need it open.
     */
    private static Camera camera;
    private ImageButton closeButton;
    private CameraPreview preview;
    private CameraFeatures cameraFeatures;
    /**
     * Passed straight to Camera.open. The switch logic toggles it between the CAMERA_FACING_BACK
     * and CAMERA_FACING_FRONT constants (0 and 1), so it starts on the front value, matching
     * frontCamera = true.
     */
    private int cameraId = 1;
    FrameLayout surfaceLayout = null;
    /**
     * Set by pictureCallback after rotation and flipping; showFilterView loads it into the GPU
     * view only when imageFromShare is false.
     */
    private Bitmap capturedBitmap = null;
    boolean frontCamera = true;
    /**
     * True while the filter view holds an image that came from a share intent or the picker rather
     * than from the camera; captureAndUpload rotates only such images.
     */
    boolean imageFromShare = false;
    /**
     * Set in onDestroy and read by the upload error listener, which can fire after the activity is
     * gone.
     */
    boolean destroyed = false;
    /**
     * Built once in onCreate; showFilterView turns each entry into a button every time it runs.
     */
    private FilterEntry[] filters = null;
    private GPUImageView gpuImageView;
    /**
     * Null until a filter button is tapped; each tap replaces it with an adjuster bound to the
     * newly selected filter.
     */
    private FilterAdjuster filterAdjuster;
    /**
     * Null means no mode has been chosen yet. The first showCaptureView picks one, and later
     * rebuilds of the capture view keep it, so the choice survives camera switches and returns
     * from the filter view.
     */
    private FlashMode flashMode = null;
    private LinearLayout filtersLayout;
    private ImageButton flashButton;
    private View filterOptionsLayout;
    /**
     * Transparent overlay surface used only to draw the tap rectangle; its holder is reset each
     * time the capture layout is inflated.
     */
    private SurfaceView transparentView = null;
    private SurfaceHolder transparentHolder = null;
    /**
     * These four are re-read from the layout on every touch of the overlay.
     */
    private float touchX = 0f;
    private float topPadding = 0f;
    private float buttonsBarWidth = 0f;
    private float buttonsBarTop = 0f;
    private ImageButton selectButton;
    private ImageButton captureButton;
    private ImageButton galleryButton;
    private ImageButton backButton;
    private ImageButton switchCameraButton;
    /**
     * Zero means unknown. startPreview sets them, and loadSharedImage may fill them by probing the
     * camera; they bound the downsampling of large shared images and the scaling before upload.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Set by applyExifRotation for shared images and applied again to the filtered bitmap in
     * captureAndUpload.
     */
    private Rotation imageRotation = Rotation.NORMAL;
    /**
     * Holds the shared or picked image URI while camera permission is requested; the grant branch
     * of onRequestPermissionsResult loads it.
     */
    private Uri pendingUri = null;
    /**
     * Set in onStop and consumed in onResume, so the capture view is rebuilt only after the
     * activity was actually stopped.
     */
    boolean resumeCamera = false;

    /**
     * NONE means no flash mode is applied; applyFlashMode leaves the camera's flash setting
     * untouched for it.
     */
    enum FlashMode {AUTO, ON, OFF, NONE}

    Integer[] filterIcons = {
            R.drawable.iselfie_no_filter,
            R.drawable.iselfie_brightness_66,
            R.drawable.iselfie_haze,
            R.drawable.iselfie_saturation_0,
            R.drawable.iselfie_sepia_tone,
            R.drawable.iselfie_toon,
            R.drawable.iselfie_white_balance_0,
            R.drawable.iselfie_white_balance_100,
    };

    /**
     * Chooses between the share flow and the capture flow from the launching intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.setStatusBarColor(getWindow(), R.color.actionbar_color);
        setContentView(R.layout.activity_camera);
        // Must run before showFilterView, which loops over filters without a null check.
        initFilters();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // With the feature setting off (the default), an error dialog whose OK finishes the
            // activity is shown, but the code below still goes on to load the image behind it.
            if (!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureUpdateUserPhoto, false)) {
                showErrorDialog(getString(R.string.error_403), false);
            }
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                pendingUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                // loadSharedImage may open the camera to probe a preview size while previewWidth
                // is still 0. Without camera permission the URI waits in pendingUri and the flow
                // resumes from onRequestPermissionsResult.
                if (PermissionManager.getInstance().hasCameraPermission(this)) {
                    imageFromShare = true;
                    // showFilterView must come first because it assigns gpuImageView, which
                    // loadSharedImage writes the image into.
                    showFilterView();
                    loadSharedImage(pendingUri);
                } else {
                    PermissionManager.getInstance().requestCameraPermission(this);
                }
            }
        } else {
            showCaptureView();
        }
    }

    /**
     * Encodes the bitmap, shows the progress bar and queues a PUT on the shared Volley queue.
     * Success hides the bar, stores the same bytes locally through saveAvatar and finishes;
     * failure hides the bar, logs and offers an error dialog whose OK returns to the capture view.
     */
    private void uploadImage(Bitmap bitmap) {

        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        String photoUrl = getPhotoUri().toString();
        // Kept final so the success listener can hand exactly the uploaded bytes to saveAvatar.
        final byte[] imageBytes = BitmapUtils.toByteArray(bitmap);
        final ImageUploadRequest imageUploadRequest = new ImageUploadRequest(Request.Method.PUT, photoUrl, imageBytes, new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                saveAvatar(imageBytes);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stays 0 when the error carries no network response, for example on a timeout.
                int errorCode = 0;
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                if (error != null && error.networkResponse != null) {
                    errorCode = error.networkResponse.statusCode;
                }
                Logger2.info("CameraActivity", "Error Code : " + errorCode + " , " + (error != null ? error.getMessage() : ""));
                // Showing a dialog on a finishing or destroyed activity would fail, so a late
                // error is only logged.
                if (!destroyed && !isFinishing()) {
                    showErrorDialog(EvrizoApplication.getInstance().getString(R.string.failed_to_upload), true);
                }
            }
        });

        // A 30-second timeout with zero retries and a backoff multiplier of 1.0, so the PUT is
        // sent once.
        imageUploadRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 0, 1.0f));
        imageUploadRequest.setShouldCache(false);
        imageUploadRequest.setContentType("image/jpeg");
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(imageUploadRequest);
    }

    /**
     * Pairs a GPUImage filter with its label and a preview thumbnail. The constructor renders the
     * thumbnail off-screen by running the filter over the no-filter drawable, so all thumbnail
     * work happens when initFilters builds the list; a null filter just uses the plain drawable.
     */
    class FilterEntry {
        Bitmap thumbnail = null;
        String label;
        GPUImageFilter filter;

        public FilterEntry(GPUImageFilter filter, String label) {
            this.label = label;
            this.filter = filter;
            if (filter != null) {
                GPUImage gpuImage = new GPUImage(CameraActivity.this);
                Bitmap original_thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.iselfie_no_filter);
                gpuImage.setScaleType(GPUImage.ScaleType.CENTER_CROP);
                gpuImage.setImage(original_thumbnail);
                gpuImage.setFilter(filter);
                gpuImage.requestRender();
                this.thumbnail = BitmapUtils.createThumbnail(getResources(), gpuImage.getBitmapWithFilterApplied(), 10, 1);
            } else {
                this.thumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.iselfie_no_filter);
            }
        }
    }

    /**
     * Adds one square filter button to the strip; entries without a thumbnail are skipped
     * silently. Sizes are given in dp and converted with the display density, and adding 0.5
     * rounds to the nearest pixel: at density 2.0 the button is 70 * 2.0 + 0.5 = 140 px wide with
     * 10 px margins.
     */
    private void addFilterButton(FilterEntry filterEntry) {

        if (filterEntry != null && filterEntry.thumbnail != null) {

            final float scale = getResources().getDisplayMetrics().density;
            int layoutWidth = (int) (70 * scale + 0.5f);
            int layoutMargin = (int) (5 * scale + 0.5f);

            Button filterButton = new Button(this);
            filterButton.setBackgroundDrawable(new BitmapDrawable(getResources(), filterEntry.thumbnail));
            filterButton.setText(filterEntry.label);
            filterButton.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            filterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            filterButton.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            filterButton.setShadowLayer(2.0f, 1.5f, 1.5f, 0xFF000000);
            filterButton.setPadding(0, 0, 0, 0);
            filterButton.setSingleLine(true);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(layoutWidth, layoutWidth);
            buttonParams.setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin);

            filtersLayout.addView(filterButton, buttonParams);
            // The tag carries the entry so the click handler can recover its filter from the
            // tapped view.
            filterButton.setTag(filterEntry);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilterEntry selectedFilter = (FilterEntry) v.getTag();
                    gpuImageView.setFilter(selectedFilter.filter);
                    // A fresh adjuster per selection makes the seek bar drive the filter now
                    // shown; the previous adjuster is dropped.
                    filterAdjuster = new FilterAdjuster(selectedFilter.filter);
                    gpuImageView.requestRender();
                }
            });
        }
    }

    /**
     * Stores the uploaded image for the current user under the image URI keyed by the user
     * address. The thumb column holds the image scaled to the contact thumbnail dimensions; the
     * data column holds an avatar scaled down within 240 by 320. Both are JPEG at quality 100.
     */
    private void saveAvatar(byte[] imageBytes) {
        String userAddress = AppSettings.getInstance().getUserAddress();
        ContentValues values = new ContentValues();
        values.put("cid", userAddress);

        Bitmap thumbnail = null;
        // Failures in either block are swallowed; a failure here leaves thumbnail null for the
        // block below, and the row is still written with whatever columns were filled.
        try {
            thumbnail = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), getResources().getDimensionPixelSize(R.dimen.contact_thumbnail), getResources().getDimensionPixelSize(R.dimen.contact_thumbnail_height), false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            values.put("thumb", stream.toByteArray());
        } catch (Exception ignore) {
        }

        try {
            // The avatar is derived from the thumbnail, not from imageBytes.
            Bitmap avatar = BitmapUtils.scaleDown(thumbnail, 240, 320);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            avatar.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            values.put("data", stream.toByteArray());
            values.put("type", "avatar");
        } catch (Exception ignore) {
        }


        // update or insert
        int updated = getContentResolver().update(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, userAddress), values, null, null);
        // Update-then-insert acts as an upsert: zero updated rows means no record exists yet for
        // this address.
        if (updated <= 0) {
            getContentResolver().insert(Uri.withAppendedPath(ContactsProvider.IMAGE_URI, userAddress), values);
        }
        // Both personal-details URIs are notified so observers of either one reload the new
        // picture.
        getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_URI, null);
        getContentResolver().notifyChange(ContactsProvider.PERSONAL_DETAILS_NO_FIELDS_URI, null);
    }

    /**
     * Plays the grow-and-fade-in animation after the given delay in milliseconds; the view's
     * visibility is not changed.
     */
    private void animateGrowIn(View view, int offsetMillis) {
        Animation growAnimation = AnimationUtils.loadAnimation(EvrizoApplication.getInstance(), R.anim.grow_fadein_glow);
        growAnimation.setStartOffset(offsetMillis);
        view.startAnimation(growAnimation);
    }

    /**
     * Plays the shrink-and-fade-out animation and then sets the view INVISIBLE so it stays hidden
     * after the animation ends. The capture buttons come back only because showCaptureView
     * inflates the layout again.
     */
    private void animateShrinkOut(final View view, int offsetMillis) {
        Animation shrinkAnimation = AnimationUtils.loadAnimation(EvrizoApplication.getInstance(), R.anim.shrink_fadeout_glow);
        shrinkAnimation.setStartOffset(offsetMillis);
        view.startAnimation(shrinkAnimation);
        shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Returns null when no user info URL is available; otherwise the same URL with a single extra
     * path segment, photo.
     */
    private Uri getPhotoUri() {
        Uri userInfoUri = ContactsUris.getUserInfoUrl();
        if (userInfoUri == null) {
            return null;
        }

        return userInfoUri.buildUpon().appendPath("photo").build();
    }

    /**
     * Reads the EXIF orientation of the file and mirrors it in both the GPU view and imageRotation
     * so captureAndUpload can rotate the filtered bitmap the same way. Only the 90, 180 and 270
     * tags are handled; normal, flipped or unreadable orientations leave both unchanged, and an
     * empty path returns at once.
     */
    private void applyExifRotation(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                gpuImageView.setRotation(Rotation.ROTATION_180);
                imageRotation = Rotation.ROTATION_180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                gpuImageView.setRotation(Rotation.ROTATION_90);
                imageRotation = Rotation.ROTATION_90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                gpuImageView.setRotation(Rotation.ROTATION_270);
                imageRotation = Rotation.ROTATION_270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the clockwise degrees to pass to setDisplayOrientation for the current screen
     * rotation. The front camera is mirrored, so its sum is negated: sensor 270 at screen rotation
     * 0 gives (270 + 0) % 360 = 270, then (360 - 270) % 360 = 90. A back camera with sensor 90 at
     * screen rotation 90 gives (90 - 90 + 360) % 360 = 0.
     */
    private int getCameraDisplayOrientation(AppCompatActivity appCompatActivity, int cameraId) {
        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);

        WindowManager windowManager = appCompatActivity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        return result;

    }

    /**
     * Loads a shared or picked image into the GPU view. It first looks up a file path, needed only
     * for EXIF rotation, then decodes the full bitmap from the content stream. Any failure in
     * decoding or probing is logged and leaves the view without an image.
     */
    private void loadSharedImage(Uri fileURI) {
        Bitmap original, downsized;

        Logger2.info("GOT SHARE INTENT", "" + fileURI.toString());
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        String filePath = null;
        Cursor cursor = null;
        try {
            // A null cursor or a missing column throws into the catch below and leaves filePath
            // null, so the helper lookup runs instead.
            cursor = getContentResolver().query(fileURI, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            filePath = cursor.getString(columnIndex);
        } catch (Exception e1) {
            Logger2.info("CameraActivity", ":" + e1.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(filePath)) {
            filePath = BitmapUtils.getPath(this, fileURI);
        }

        try {
            InputStream inputStream = getContentResolver().openInputStream(fileURI);
            original = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            // With no preview run yet, the camera is opened briefly to learn the best preview size
            // for this display, then released; releaseCamera also tears down any preview view that
            // exists.
            if (previewWidth == 0) {
                if (camera == null) {
                    camera = Camera.open(cameraId);
                }
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size previewSize = CameraSizes.getBestPreviewSize(parameters, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
                releaseCamera();
            }

            // Only images over 2000 px on either side are reduced, to the preview size: a 4000 by
            // 3000 photo is downsampled, while 1920 by 1080 is used as is.
            if (original.getWidth() > 2000 || original.getHeight() > 2000) {
                downsized = BitmapUtils.downsample(original, previewWidth, previewHeight);
            } else {
                downsized = original;
            }
            gpuImageView.setImage(downsized);
            applyExifRotation(filePath == null ? BitmapUtils.getPath(this, fileURI) : filePath);
            imageFromShare = true;

        } catch (Exception e) {
            Logger2.info("CameraActivity", ":" + e.getMessage());
        }

    }

    /**
     * Switches the current layout to the filter view by toggling visibility rather than inflating,
     * so it relies on the layout set by onCreate or showCaptureView. Back returns to a freshly
     * inflated capture view; select renders, scales and uploads the filtered image.
     */
    private void showFilterView() {
        filtersLayout = findViewById(R.id.filters_layout);
        findViewById(R.id.select_image_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.capture_image_layout).setVisibility(View.GONE);
        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);
        // Clearing first keeps repeated calls from stacking duplicate filter buttons.
        filtersLayout.removeAllViews();
        for (int i = 0; i < filters.length; i++) {
            addFilterButton(filters[i]);
        }
        gpuImageView = findViewById(R.id.gpuimage);
        selectButton = findViewById(R.id.select_button);
        backButton = findViewById(R.id.back_button);

        gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
        // Shared images are loaded by the caller after this returns, so only camera captures are
        // set here.
        if (!imageFromShare)
            gpuImageView.setImage(capturedBitmap);
        attachPressFeedback(backButton);
        attachPressFeedback(selectButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCaptureView();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureAndUpload();
            }
        });
        animateGrowIn(selectButton, 90);
        animateGrowIn(backButton, 90);

    }

    /**
     * Inflates the capture layout again, which discards every earlier view, so all view fields are
     * re-bound here. It then opens the camera for cameraId and attaches a new preview; Camera.open
     * fails if the camera is still held, so the previous camera must already be released, as
     * releaseCamera does after a capture and in onStop.
     */
    private void showCaptureView() {
        setContentView(R.layout.activity_camera);
        closeButton = findViewById(R.id.close_view_button);
        findViewById(R.id.close_view_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.close_view_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        closeButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        closeButton.setAlpha(1.0f);
                        break;
                }
                // Returning false lets the click listener on the same view still fire.
                return false;
            }
        });
        findViewById(R.id.select_image_layout).setVisibility(View.GONE);
        findViewById(R.id.capture_image_layout).setVisibility(View.VISIBLE);
        flashButton = findViewById(R.id.filter_options_button);
        // Taps on the flash icon are handled by its parent filter_options_layout, not by the
        // button itself.
        flashButton.setClickable(false);
        filterOptionsLayout = findViewById(R.id.filter_options_layout);
        surfaceLayout = findViewById(R.id.surfaceView);

        cameraFeatures = new CameraFeatures(this);
        camera = Camera.open(cameraId);
        preview = new CameraPreview(this, camera);

        surfaceLayout.addView(preview);
        // Any image shown from here on comes from the camera.
        imageFromShare = false;
        captureButton = findViewById(R.id.button_capture);
        switchCameraButton = findViewById(R.id.img_switch_camera);
        galleryButton = findViewById(R.id.open_gallery_button);

        // On first use the mode prefers AUTO, then ON, then OFF among the supported modes; a
        // non-empty list with none of these gives NONE and a dimmed, disabled button.
        if (flashMode == null) {
            if (hasFlashSupport()) {
                Camera.Parameters parameters = camera.getParameters();
                List<String> flashModes = parameters.getSupportedFlashModes();
                // Check if camera flash exists
                if (flashModes != null && flashModes.size() > 0) {
                    flashButton.setEnabled(true);
                    flashButton.setAlpha(1.0f);
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        flashMode = FlashMode.AUTO;
                        flashButton.setBackgroundResource(R.drawable.ic_flashauto);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        flashMode = FlashMode.ON;
                        flashButton.setBackgroundResource(R.drawable.ic_flashon);
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                        flashMode = FlashMode.OFF;
                        flashButton.setBackgroundResource(R.drawable.ic_flashoff);
                    } else {
                        flashMode = FlashMode.NONE;
                        flashButton.setEnabled(false);
                        flashButton.setAlpha(0.5f);
                    }
                }
            } else {
                flashMode = FlashMode.NONE;
                flashButton.setEnabled(false);
                flashButton.setAlpha(0.5f);
            }
        } else {
            // A mode chosen earlier is kept; only the icon and the enabled state are refreshed for
            // the newly opened camera. NONE keeps whatever background the layout defines.
            switch (flashMode) {
                case AUTO:
                    flashButton.setBackgroundResource(R.drawable.ic_flashauto);
                    break;
                case ON:
                    flashButton.setBackgroundResource(R.drawable.ic_flashon);
                    break;
                case OFF:
                    flashButton.setBackgroundResource(R.drawable.ic_flashoff);
                    break;
                case NONE:
                    break;
            }
            if (hasFlashSupport()) {
                flashButton.setEnabled(true);
                flashButton.setAlpha(1.0f);
            } else {
                flashButton.setEnabled(false);
                flashButton.setAlpha(0.5f);
            }
        }

        // Hides the three capture buttons and takes the picture from a new thread; pictureCallback
        // handles the rest.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateShrinkOut(captureButton, 90);
                animateShrinkOut(galleryButton, 90);
                animateShrinkOut(switchCameraButton, 90);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        camera.takePicture(null, null, pictureCallback);
                    }
                }).start();

            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PermissionManager.getInstance().hasStoragePermissions(CameraActivity.this)) {
                    openGallery();
                } else {
                    PermissionManager.getInstance().requestStoragePermissions(CameraActivity.this, PermissionManager.PermissionGroup.StorageGallery);
                }
            }
        });
        View cameraSwitchButton = findViewById(R.id.img_switch_camera);
        cameraSwitchButton.setOnClickListener(this);
        // Switching is offered only when the device reports both a front and a back camera.
        if (!(cameraFeatures.hasFrontCamera() && cameraFeatures.hasBackCamera())) {
            cameraSwitchButton.setVisibility(View.GONE);
        }

        // Runs after the camera is opened and the preview is added, because it reads camera
        // parameters and resizes the preview view.
        startPreview();
        animateGrowIn(captureButton, 90);
        animateGrowIn(galleryButton, 90);
        animateGrowIn(switchCameraButton, 90);
        attachPressFeedback(captureButton);
        attachPressFeedback(galleryButton);
        attachPressFeedback(switchCameraButton);
        transparentView = findViewById(R.id.TransparentView);
        transparentHolder = transparentView.getHolder();
        transparentHolder.setFormat(PixelFormat.TRANSPARENT);

        transparentView.setOnTouchListener(touchListener);

        // Cycles the flash mode AUTO to ON to OFF to AUTO, skipping unsupported modes, and
        // restarts the preview so applyFlashMode sends the new setting. With only off and on
        // supported, OFF goes to ON and ON back to OFF; if neither alternative is supported the
        // mode stays. NONE jumps to the first supported of AUTO, ON, OFF.
        filterOptionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasFlashSupport()) {
                    Camera.Parameters parameters = camera.getParameters();
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    // Check if camera flash exists
                    if (flashModes != null && flashModes.size() > 0) {
                        flashButton.setEnabled(true);
                        flashButton.setAlpha(1.0f);
                        switch (flashMode) {
                            case AUTO:
                                if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                    flashMode = FlashMode.ON;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashon);
                                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                    flashMode = FlashMode.OFF;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashoff);
                                }
                                break;
                            case ON:
                                if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                    flashMode = FlashMode.OFF;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashoff);
                                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                                    flashMode = FlashMode.AUTO;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashauto);
                                }
                                break;
                            case OFF:
                                if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                                    flashMode = FlashMode.AUTO;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashauto);
                                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                    flashMode = FlashMode.ON;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashon);
                                }
                                break;
                            case NONE:
                                if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                                    flashMode = FlashMode.AUTO;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashauto);
                                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                    flashMode = FlashMode.ON;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashon);
                                } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                                    flashMode = FlashMode.OFF;
                                    flashButton.setBackgroundResource(R.drawable.ic_flashoff);
                                }
                                break;
                        }
                        startPreview();
                    }
                } else {
                    flashButton.setEnabled(false);
                    flashButton.setAlpha(0.5f);
                }

            }
        });

        filterOptionsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A disabled flash control gets no press feedback.
                if (!flashButton.isEnabled()) {
                    return false;
                }

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        flashButton.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        flashButton.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * True when the open camera lists at least one flash mode; it needs camera to be non-null.
     */
    private boolean hasFlashSupport() {
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        return flashModes != null && flashModes.size() > 0;
    }

    /**
     * Decodes the JPEG and rotates it by the angle its EXIF orientation reports (90, 180 or 270;
     * any other value leaves it as is). For the front camera the matrix scales y by -1, flipping
     * the image top to bottom after the rotation, and createBitmap shifts the result back into
     * positive coordinates.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            int orientation = ExifOrientation.getOrientation(data);
            capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (orientation == 90) {
                capturedBitmap = BitmapUtils.rotate(capturedBitmap, 90);
            } else if (orientation == 180) {
                capturedBitmap = BitmapUtils.rotate(capturedBitmap, 180);
            } else if (orientation == 270) {
                capturedBitmap = BitmapUtils.rotate(capturedBitmap, 270);
            }

            if (frontCamera) {
                Matrix m = new Matrix();
                float mirrorY[] = {1, 0, 0, 0, -1, 0, 0, 0, 1};
                m.setValues(mirrorY);
                capturedBitmap = Bitmap.createBitmap(capturedBitmap, 0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight(), m, true);
            }

            Logger2.info("CameraActivity", "Captures Image : W : " + capturedBitmap.getWidth() + " , " + capturedBitmap.getHeight());
            // releaseCamera stops this preview again and frees the camera before the filter view
            // takes over.
            CameraActivity.camera.startPreview();
            releaseCamera();
            showFilterView();
        }
    };

    /**
     * Request code 2 is the one matched in onActivityResult.
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }

    /**
     * Detaches and removes the preview view first, then stops and releases the camera. preview is
     * cleared only when a camera was held, and a second call finds camera null and leaves the
     * camera alone.
     */
    private void releaseCamera() {
        if (preview != null) {
            preview.release();
            preview.getHolder().removeCallback(preview);
            surfaceLayout.removeView(preview);
        }

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            preview = null;
        }
    }

    /**
     * Takes the filtered image and, for shared images, rotates it by the angle applyExifRotation
     * recorded. When the preview size is known the image is scaled down within half of it, so a
     * 1920 by 1080 preview bounds the upload at 960 by 540.
     */
    private void captureAndUpload() {
        Bitmap gpuImageBitmap = gpuImageView.getGPUImage().getBitmapWithFilterApplied();
        if (imageFromShare) {
            Matrix matrix;
            if (imageRotation == Rotation.ROTATION_90) {
                matrix = new Matrix();
                matrix.postRotate(90);
                gpuImageBitmap = Bitmap.createBitmap(gpuImageBitmap, 0, 0, gpuImageBitmap.getWidth(), gpuImageBitmap.getHeight(),
                        matrix, true);
            } else if (imageRotation == Rotation.ROTATION_180) {
                matrix = new Matrix();
                matrix.postRotate(180);
                gpuImageBitmap = Bitmap.createBitmap(gpuImageBitmap, 0, 0, gpuImageBitmap.getWidth(), gpuImageBitmap.getHeight(),
                        matrix, true);
            } else if (imageRotation == Rotation.ROTATION_270) {
                matrix = new Matrix();
                matrix.postRotate(270);
                gpuImageBitmap = Bitmap.createBitmap(gpuImageBitmap, 0, 0, gpuImageBitmap.getWidth(), gpuImageBitmap.getHeight(),
                        matrix, true);
            }
        }

        Bitmap finalBitmap = gpuImageBitmap;
        if (previewWidth > 0 && previewHeight > 0) {
            finalBitmap = BitmapUtils.scaleDown(gpuImageBitmap, previewWidth / 2, previewHeight / 2);
        }

        Logger2.debug("CameraActivity", "Downsized W : " + finalBitmap.getWidth() + " , H : " + finalBitmap.getHeight() + " , Original W : " + gpuImageBitmap.getWidth() + " , H : " + gpuImageBitmap.getHeight());
        uploadImage(finalBitmap);
    }

    @Override
    public void onClick(View v) {
        // Only the switch-camera button passes this test; the first two comparisons follow from
        // the third.
        if (v.getId() != R.id.button_choose_filter && v.getId() != R.id.button_capture
                && v.getId() == R.id.img_switch_camera) {
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setRepeatCount(0);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setDuration(700);
            // The flip direction depends on the camera in use: from id 0 the button turns -180 to
            // -360 degrees, otherwise 0 to 180.
            if (cameraId == 0) {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(switchCameraButton, "rotationY", -180, -360));
                animatorSet.setDuration(700).start();
            } else {
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(ObjectAnimator.ofFloat(switchCameraButton, "rotationY", 0, 180));
                animatorSet.setDuration(700).start();
            }
            // The switch button is locked for one second and the flash control until the
            // background switch below finishes.
            switchCameraButton.setEnabled(false);
            filterOptionsLayout.setEnabled(false);
            EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    switchCameraButton.setEnabled(true);
                }
            }, 1000);

            // Off the main thread: release the current camera, toggle the id and frontCamera, open
            // the other camera, refresh the flash control on the main thread, restart the preview
            // and hand the new camera to the preview view. The flash control is re-enabled even
            // when no camera was held.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();

                        // The facing constants double as camera ids here, back 0 and front 1.
                        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                            frontCamera = true;
                        } else {
                            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                            frontCamera = false;
                        }

                        camera = Camera.open(cameraId);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (hasFlashSupport()) {
                                    flashButton.setEnabled(true);
                                    flashButton.setAlpha(1.0f);
                                } else {
                                    flashButton.setEnabled(false);
                                    flashButton.setAlpha(0.5f);
                                }
                            }
                        });
                        startPreview();
                        preview.setCamera(camera);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filterOptionsLayout.setEnabled(true);
                        }
                    });
                }
            }).start();

        }
    }


    /**
     * Clears the overlay, draws a 3 px outlined rectangle and posts it, then reschedules the
     * clear. Removing the pending clear first keeps the newest rectangle on screen for the full
     * 1500 ms.
     */
    private void drawFocusRect(float left, float top, float right, float bottom, int color) {
        Canvas canvas = transparentHolder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //border's properties
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(3);
        canvas.drawRect(left, top, right, bottom, paint);
        transparentHolder.unlockCanvasAndPost(canvas);
        handler.removeCallbacks(clearFocusRunnable);
        handler.postDelayed(clearFocusRunnable, 1500);
    }

    /**
     * Bound to the main looper, so the clear runs on the main thread whichever thread drew the
     * rectangle.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable clearFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // lockCanvas returns null when the overlay surface is not available, for example after
            // the view was torn down, and then there is nothing to clear.
            Canvas canvas = transparentHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            transparentHolder.unlockCanvasAndPost(canvas);
        }
    };

    /**
     * Draws a 200 by 200 green square centred on the touch, but only for the back camera and only
     * between the top padding view's height and the top of the button bar. A touch at (500, 800)
     * draws from (400, 700) to (600, 900). Returning false lets the touch reach other handlers.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchX = findViewById(R.id.top_padding_view).getX();
            topPadding = findViewById(R.id.top_padding_view).getHeight();
            buttonsBarWidth = findViewById(R.id.capture_buttons_bar).getWidth();
            buttonsBarTop = findViewById(R.id.capture_buttons_bar).getY();

            if (!frontCamera) {
                if (event.getY() > topPadding && event.getY() < buttonsBarTop) {

                    float x1 = event.getX() - 100;
                    float y1 = event.getY() - 100;

                    float x2 = event.getX() + 100;
                    float y2 = event.getY() + 100;
                    drawFocusRect(x1, y1, x2, y2, Color.GREEN);
                }
            }
            return false;
        }
    };


    /**
     * Chooses matching preview and picture sizes, records the preview size, applies orientation,
     * sizes, flash, JPEG format and rotation in one setParameters call, resizes the preview view
     * and starts the preview. It is called from the main thread and from the camera-switch thread,
     * hence the layout work is posted to the UI thread.
     */
    private void startPreview() {
        Camera.Parameters parameters = camera.getParameters();
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int displayHeight = getResources().getDisplayMetrics().heightPixels;
        Logger2.info("CameraActivity", "Display Pix W : " + displayWidth + " , H : " + displayHeight);
        Camera.Size previewSize = CameraSizes.getBestPreviewSize(camera.getParameters(), displayWidth, displayHeight);
        Logger2.info("CameraActivity", "Best Preview Size Found : " + previewSize.width + " , " + previewSize.height);
        Camera.Size photoSize;
        // If the best preview size is also a supported picture size, both use it. Otherwise the
        // best picture size is taken, and the preview adopts it too when it is a supported preview
        // size, so both stay alike.
        if (CameraSizes.containsSize(camera.getParameters().getSupportedPictureSizes(), previewSize.width, previewSize.height)) {
            photoSize = previewSize;
            Logger2.info("CameraActivity", "Best Picture Size based on Preview Size : " + previewSize.width + " , " + previewSize.height);
        } else {
            Camera.Size bestSize = CameraSizes.getBestPictureSize(camera.getParameters(), displayWidth, displayHeight);
            Logger2.info("CameraActivity", "Best Pic Size : " + bestSize.width + " , " + bestSize.height);
            if (bestSize.width != previewSize.width || bestSize.height != previewSize.height) {
                if (CameraSizes.containsSize(camera.getParameters().getSupportedPictureSizes(), previewSize.width, previewSize.height)) {
                    photoSize = previewSize;
                } else {
                    photoSize = bestSize;
                    if (CameraSizes.containsSize(camera.getParameters().getSupportedPreviewSizes(), photoSize.width, photoSize.height)) {
                        previewSize = photoSize;
                    }
                }
            } else {
                photoSize = bestSize;
            }
        }

        // These values feed the layout sizing below, the downsampling in loadSharedImage and the
        // upload scaling in captureAndUpload.
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;

        Logger2.info("CameraActivity", "Final Harmonized Best Preview Size : " + previewSize.width + " , " + previewSize.height);
        Logger2.info("CameraActivity", "Final Harmonized Best Pic Size : " + photoSize.width + " , " + photoSize.height);

        int orientation = getCameraDisplayOrientation(this, cameraId);
        camera.setDisplayOrientation(orientation);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPictureSize(photoSize.width, photoSize.height);
        applyFlashMode(parameters);
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setRotation(orientation);
        parameters.set("orientation", "portrait");
        camera.setParameters(parameters);

        CameraActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The preview is shown in portrait, so the screen width is matched against the preview height
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                // Fits the rotated preview inside the screen by taking the smaller ratio. For a
                // 1080 by 2340 screen and a 1920 by 1080 preview: 1080 / 1080 = 1.0 and 2340 /
                // 1920 = 1.22, so 1.0 wins and the surface becomes 1080 wide by 1920 high.
                float heightRatio = ((float) width / (float) previewHeight);
                float widthRatio = ((float) height / (float) previewWidth);

                if (widthRatio < heightRatio) {
                    heightRatio = widthRatio;
                }
                int finalSurfaceWidth = (int) (previewHeight * heightRatio);
                int finalSurfaceHeight = (int) (previewWidth * heightRatio);
                ViewGroup.LayoutParams mLayoutParams = preview.getLayoutParams();
                mLayoutParams.width = finalSurfaceWidth;
                mLayoutParams.height = finalSurfaceHeight;
                preview.requestLayout();
            }
        });
        // A failure to attach the holder is only printed; startPreview is still called.
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
    }

    /**
     * Maps flashMode onto the camera parameters; NONE sets nothing. flashMode must be non-null
     * here, because a switch on a null enum throws, and showCaptureView assigns it before calling
     * startPreview.
     */
    private void applyFlashMode(Camera.Parameters parameters) {
        switch (flashMode) {
            case AUTO:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                break;
            case ON:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                break;
            case OFF:
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                break;
        }
    }

    /**
     * Builds the twelve filters in button order. Each FilterEntry renders its thumbnail on
     * construction, so all twelve are rendered off-screen during onCreate. A brightness of 0.0
     * leaves the image unchanged, which is why it serves as the ORIG entry.
     */
    private void initFilters() {
        filters = new FilterEntry[12];
        filters[0] = new FilterEntry(new GPUImageBrightnessFilter(0.0f), "ORIG");
        filters[1] = new FilterEntry(new GPUImageBrightnessFilter(0.20f), "BRIGHT");
        filters[2] = new FilterEntry(new GPUImageHazeFilter(), "DARK");
        filters[3] = new FilterEntry(new GPUImageSaturationFilter(0.0f), "B/W");
        filters[4] = new FilterEntry(new GPUImageSepiaToneFilter(), "SEPIA");
        filters[5] = new FilterEntry(new GPUImageToonFilter(), "TOON");
        filters[6] = new FilterEntry(new GPUImageWhiteBalanceFilter(1000.0f, 0.0f), "COOL");
        filters[7] = new FilterEntry(new GPUImageWhiteBalanceFilter(10000.0f, 0.0f), "WARM");
        GPUImagePixelationFilter pixelFilter = new GPUImagePixelationFilter();
        pixelFilter.setPixel(12.88f);
        filters[8] = new FilterEntry(pixelFilter, "PIXEL");
        filters[9] = new FilterEntry(new GPUImageEmbossFilter(1.0f), "EMBOSS");

        PointF vignetteCenter = new PointF();
        vignetteCenter.x = 0.5f;
        vignetteCenter.y = 0.5f;
        // A black vignette centred in the image, starting at 0.20 and ending at 0.65 of the
        // distance from the centre.
        GPUImageVignetteFilter vignetteFilter = new GPUImageVignetteFilter(vignetteCenter, new float[]{0.0f, 0.0f, 0.0f}, 0.20f, 0.65f);
        filters[10] = new FilterEntry(vignetteFilter, "VIGNETTE");

        filters[11] = new FilterEntry(new GPUImageSketchFilter(), "SKETCH");
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. OK either returns to a freshly
     * inflated capture view, which reopens the camera, or finishes the activity.
     */
    private void showErrorDialog(String error, final boolean onCapture) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onCapture) {
                            showCaptureView();
                        } else {
                            finish();
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Before any filter has been tapped there is no adjuster, so progress changes only trigger a
     * render.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (filterAdjuster != null) {
            filterAdjuster.adjust(progress);
        }

        gpuImageView.requestRender();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Codes 1 and 2 are handled alike, reading the image URI from data. Android delivers this
     * result before onResume, so on success showFilterView hides the capture layout first and
     * onResume then skips reopening the camera; on cancel the capture layout stays visible and
     * onResume rebuilds it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == RESULT_OK) {
                    // Camera permission is checked before storage; without it the URI is kept in
                    // pendingUri and picked up after the grant.
                    if (PermissionManager.getInstance().hasCameraPermission(this)) {
                        imageFromShare = true;
                        showFilterView();
                        Uri selectedImage = null;

                        if (requestCode == 1) {
                            selectedImage = data.getData();
                        } else if (requestCode == 2) {
                            selectedImage = data.getData();
                        }

                        if (PermissionManager.getInstance().hasStoragePermissions(this)) {
                            loadSharedImage(selectedImage);
                        } else {
                            PermissionManager.getInstance().requestStoragePermissions(this, PermissionManager.PermissionGroup.StorageGallery);
                        }
                    } else {
                        pendingUri = data.getData();
                        PermissionManager.getInstance().requestCameraPermission(this);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Dims the view to half opacity while pressed and restores it on release or cancel. It
     * replaces any earlier touch listener on the view, and returning false keeps its click
     * listener working.
     */
    private void attachPressFeedback(final View target) {
        target.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        target.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                        target.setAlpha(1.0f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        target.setAlpha(1.0f);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Each branch checks every result; any denial clears grantedAllPermissions and asks the
     * matching rationale check, and with several denials the last answer wins. When everything is
     * granted, shouldShowRationale stays true and the success path runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger2.debug("CameraActivity", "ProfileFragment onRequestPermissionsResult " + requestCode);
        boolean grantedAllPermissions = true;

        switch (requestCode) {
            case 3: {
                boolean shouldShowRationale = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger2.debug("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        grantedAllPermissions = false;
                        shouldShowRationale = PermissionManager.getInstance().shouldShowCameraRationale(this);
                    }
                }
                // showCameraSettingsDialog offers the app settings and finishes the activity on
                // cancel. showCameraRationaleDialog lets the user retry the request.
                if (!shouldShowRationale) {
                    showCameraSettingsDialog(this);
                } else if (!grantedAllPermissions) {
                    showCameraRationaleDialog(this);
                } else {
                    // With no pending URI, a grant here does nothing further.
                    if (pendingUri != null) {
                        imageFromShare = true;
                        showFilterView();
                        loadSharedImage(pendingUri);
                    }
                }
                break;
            }
            case 5: {
                boolean shouldShowRationale = true;
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Logger2.debug("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        grantedAllPermissions = false;
                        shouldShowRationale = PermissionManager.getInstance().shouldShowStorageRationale(this);
                    }
                }

                if (!shouldShowRationale) {
                    // showGallerySettingsDialog's buttons both record the question as asked, so the
                    // go-to-settings prompt for gallery storage appears until the user answers it
                    // once.
                    if (!PermissionManager.getInstance().wasPermissionAsked(PermissionManager.PermissionGroup.StorageGallery)) {
                        showGallerySettingsDialog(this);
                    }
                } else if (!grantedAllPermissions) {
                    showGalleryRationaleDialog(this);
                } else {
                    // A grant here opens the picker again, also when the request came from
                    // onActivityResult.
                    openGallery();
                }
                break;
            }
        }
    }


    /**
     * The dialog is cancelable, so dismissing it by back or an outside tap runs neither button and
     * leaves the activity open.
     */
    public void showCameraSettingsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.camera_permission_denial);
        builder.setTitle(R.string.camera_permission);
        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().openAppSettings();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Retry repeats the camera request, whose answer returns to onRequestPermissionsResult; Cancel
     * finishes the activity.
     */
    public void showCameraRationaleDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.camera_permission_reason);
        builder.setTitle(R.string.camera_permission);
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().requestCameraPermission(CameraActivity.this);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Dismissing by back or an outside tap records nothing, so the prompt can appear again on the
     * next denial.
     */
    public void showGallerySettingsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.gallery_storage_permission_denial);
        builder.setTitle(R.string.storage_permission);
        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageGallery, true);
                PermissionManager.getInstance().openAppSettings();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageGallery, true);
            }
        });
        builder.show();
    }

    /**
     * Cancel only closes the dialog, leaving the capture view in place.
     */
    public void showGalleryRationaleDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.gallery_storage_permission_reason);
        builder.setTitle(R.string.storage_permission);
        builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().requestStoragePermissions(CameraActivity.this, PermissionManager.PermissionGroup.StorageGallery);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * A share arriving while the activity is alive releases any held camera first, then shows the
     * filter view and loads the image; other intents only reach super.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                releaseCamera();
                imageFromShare = true;
                showFilterView();
                loadSharedImage(intent.getParcelableExtra(Intent.EXTRA_STREAM));
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Called when the GPU view finishes saving a picture to a URI.
     */
    @Override
    public void onPictureSaved(Uri uri) {
        EvrizoAlertsManager.getInstance().showToastMessage("Saved: " + uri.toString(), Toast.LENGTH_SHORT);
    }

    /**
     * resumeCamera is true only after onStop, so the resume that follows onCreate does nothing
     * here. The capture view is rebuilt only if its layout is still visible, and the flag is
     * cleared either way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (resumeCamera) {
            if (findViewById(R.id.capture_image_layout).getVisibility() == View.VISIBLE) {
                showCaptureView();
            }
            resumeCamera = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Releasing the camera here lets showCaptureView open it again on return; the flag tells
     * onResume to do so.
     */
    @Override
    protected void onStop() {
        releaseCamera();
        resumeCamera = true;
        super.onStop();
    }
}
