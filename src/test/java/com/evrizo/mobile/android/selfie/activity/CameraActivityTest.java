/*
 * Runs the selfie flow end to end under Robolectric: a shared image opens CameraActivity through
 * its alias, then the user goes back to the camera, takes a picture, picks a filter and uploads
 * it. Two shadows replace the hardware: ShadowCameraSensor answers takePicture with a red JPEG,
 * and ShadowGpuRender returns filter input unchanged, so the upload can be recognised by its
 * colour. A server started once per class holds the user and collects uploaded photos. AppSettings
 * is a process-wide singleton, so signOut clears it after each test.
 */
package com.evrizo.mobile.android.selfie.activity;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * With photo updates allowed by the organisation, a photo shared to the app opens the selfie
 * camera; from there the user takes a picture, picks a filter and uploads it as the own photo.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraActivityTest.ShadowCameraSensor.class, CameraActivityTest.ShadowGpuRender.class},
        instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class CameraActivityTest {

    // Shared by all tests of the class; startServer sets it before any test runs.
    private static TelephonyServer server;

    /** The camera's sensor: each picture is a red 320x240 JPEG, delivered on the looper that opened the camera. */
    @Implements(Camera.class)
    public static class ShadowCameraSensor extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The picture is built anew on each call, compressed to JPEG at quality 95 and handed
            // over as bytes, as a real camera's jpeg callback receives them.
            Bitmap picture = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            // Posted to the main looper rather than called directly, so the callback runs after
            // takePicture returns; the shutter and raw callbacks are never called.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), null));
        }
    }

    /** The filters run on the GPU, which the JVM has not: the image comes back as it went in. */
    @Implements(GPUImage.class)
    public static class ShadowGpuRender {
        @Implementation
        protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean recycle) {
            // A null input gives null; otherwise an immutable copy is returned, so the caller's
            // bitmap is not modified and the recycle flag has no effect.
            return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("finn", "example.org", "Finn", "+3225550188");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void aPictureTakenAndFilteredIsUploadedAsTheUsersPhoto() throws Exception {
        Context app = EvrizoApplication.getInstance();
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        // Registers two cameras: id 0 faces back with sensor orientation 90, and id 1 faces front
        // with 270, since CAMERA_FACING_BACK is 0 and CAMERA_FACING_FRONT is 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }

        // Signed in, the main screen loads the organisation's config, which allows photo updates:
        // the camera then takes photos shared to the app.
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "finn");
        settings.commitChanges();
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        // The share intent below targets this alias component, named after CameraActivity's
        // package, so it has to be enabled first.
        ComponentName alias = new ComponentName(app.getPackageName(), CameraActivity.class.getPackage().getName() + ".cameraAlias");
        waitFor(() -> app.getPackageManager().getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        Bitmap shared = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shared.eraseColor(Color.GREEN);
        File file = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shared.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent share = new Intent(Intent.ACTION_SEND).setComponent(alias).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, share);
        ConfigurationInfo gles2 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 declares OpenGL ES 2.0.
        gles2.reqGlEsVersion = 0x20000;
        // Set on the activity's ActivityManager before setup() runs the lifecycle, so the activity
        // sees GLES 2 support when it is created.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        CameraActivity camera = controller.setup().get();
        // The shared image arrives already picked, so the activity opens on the select layout
        // rather than on the camera.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.select_image_layout).getVisibility());

        // Back to the camera; a picture is taken and shown with the filters.
        camera.findViewById(R.id.back_button).performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.capture_image_layout).getVisibility());
        camera.findViewById(R.id.button_capture).performClick();
        waitFor(() -> camera.findViewById(R.id.select_image_layout).getVisibility() == View.VISIBLE);
        LinearLayout filters = camera.findViewById(R.id.filters_layout);
        // Twelve filter entries are expected in the row; index 3 below picks the fourth.
        assertEquals(12, filters.getChildCount());
        // The filter row is laid out with a height, so its filters show.
        waitFor(() -> filters.getHeight() > 0);
        filters.getChildAt(3).performClick();

        camera.findViewById(R.id.select_button).performClick();
        // Uploads are keyed by the user id and the domain joined with an at sign.
        waitFor(() -> server.photos.containsKey("finn@example.org"));
        byte[] uploaded = server.photos.get("finn@example.org");
        Bitmap photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // The centre pixel must be strongly red and weakly green, so the upload is the red camera
        // picture passed through the no-op filter, not the green shared image; the thresholds
        // leave room for JPEG loss.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
        // After the upload, the activity finishes itself.
        waitFor(camera::isFinishing);
    }
}
