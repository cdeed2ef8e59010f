/*
 * Opens the signed-in user's profile and checks that its list shows and sends the directory
 * fields, the presence note and role, and the profile photo. openProfile signs in, waits for the
 * directory fields feature, opens the profile and hands the activity back through a one-slot
 * array. The row helpers build each adapter row fresh and match it by its label text, so they work
 * without the list being laid out. Edits go through the latest alert dialog; each test then waits
 * for the server to record the change and, where shown, for the refetched row to show it. Native
 * graphics mode gives real JPEG encoding and decoding for the photo test.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImage;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The own profile, opened from the main screen's menu, shows the user's directory fields; an
 * edited field is sent to the directory, and a cropped photo is uploaded as the user's photo.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        // Erin is added once for the class; each test signs in again, and the After step clears
        // the settings.
        server.addUser("erin", "example.org", "Erin", "+3225550177");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    /** Signs in, waits for the organisation's features and opens "My profile" from the menu. */
    private static ContactDetailFragment openProfile(MainFragmentActivity[] main) throws Exception {
        // The array slot returns the activity to the caller, because the method's return value is
        // the fragment.
        main[0] = MainScreen.open(server, "erin");
        // The profile is opened only after the directory fields feature has reached the settings.
        MainScreen.waitFor(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureDirectoryFields, false));
        shadowOf(main[0]).clickMenuItem(R.id.menu_profile);
        MainScreen.waitFor(() -> main[0].getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ContactDetailFragment);
        return (ContactDetailFragment) main[0].getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The list row (header, cursor row or directory footer) whose field label reads label; null when none. */
    private static View fieldRow(ListView list, String label) {
        // Each row is built from the adapter with no view to reuse, so the result is a fresh view
        // not attached to the list; the first match wins.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView labelView = row == null ? null : row.findViewById(R.id.field_label);
            if (labelView != null && label.equals(labelView.getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void anEditedDirectoryFieldGoesToTheDirectory() throws Exception {
        // Seeds the server with Support as the department's current value.
        server.fieldValue("erin@example.org", "department").put("currentValue", "Support");
        MainFragmentActivity[] main = new MainFragmentActivity[1];
        ContactDetailFragment profile = openProfile(main);
        ListView list = profile.getView().findViewById(android.R.id.list);
        MainScreen.waitFor(() -> fieldRow(list, "Department") != null);
        View department = fieldRow(list, "Department");
        assertEquals("Support", ((TextView) department.findViewById(R.id.edit_field)).getText().toString());

        department.findViewById(R.id.edit_button).performClick();
        // The edit button opens an alert dialog, and the latest dialog is taken to be that one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edit);
        assertEquals("Support", edit.getText().toString());
        edit.setText("Sales");
        // The positive button sends the edited value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server records Sales as the requested value, not the current one, so the change
        // waits for approval.
        MainScreen.waitFor(() -> "Sales".equals(server.fieldValue("erin@example.org", "department").optString("requestedValue")));
        // The refetched field shows the value waiting for approval, with its marker.
        MainScreen.waitFor(() -> {
            View row = fieldRow(list, "Department");
            return row != null && "Sales".equals(((TextView) row.findViewById(R.id.edit_field)).getText().toString())
                    && row.findViewById(R.id.approval).getVisibility() == View.VISIBLE;
        });
    }

    /** The text shown beside the label of the detail row (note, activity, role) labelled label; null when none. */
    private static String detailValue(ListView list, String label) {
        // Works like fieldRow, but matches on the text1 label views.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView labelView = row == null ? null : row.findViewById(R.id.text1);
            if (labelView != null && label.equals(labelView.getText().toString())) {
                ViewGroup box = (ViewGroup) labelView.getParent();
                // The value is the view just after the label in the label's parent, so the layout
                // must keep the value as the label's next sibling.
                return ((TextView) box.getChildAt(box.indexOfChild(labelView) + 1)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void theNoteAndRoleRowsShowTheServersPresence() throws Exception {
        // The role is stored in lowercase as mobile, and the row is expected to show Mobile.
        server.presence("erin@example.org").put("note", "Back at three").put("role", "mobile");
        // Marks the network online before sign-in, as PresenceMenuTest does.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        MainFragmentActivity[] main = new MainFragmentActivity[1];
        ContactDetailFragment profile = openProfile(main);
        ListView list = profile.getView().findViewById(android.R.id.list);
        String noteLabel = main[0].getString(R.string.detail_note_tile);
        MainScreen.waitFor(() -> "Back at three".equals(detailValue(list, noteLabel)));
        assertEquals("Mobile", detailValue(list, main[0].getString(R.string.detail_role_title)));

        // A new note goes to the server, and the row shows what the server then holds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row whose label matches the note label is clicked, and the click opens the
            // note dialog.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row == null ? null : row.findViewById(R.id.text1);
            if (label != null && noteLabel.equals(label.getText().toString())) row.performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.NoteEditText)).setText("Out to lunch");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server must first hold the new note; then the row must show it after the refetch.
        MainScreen.waitFor(() -> "Out to lunch".equals(server.presence("erin@example.org").optString("note")));
        MainScreen.waitFor(() -> "Out to lunch".equals(detailValue(list, noteLabel)));
    }

    @Test
    public void aCroppedPhotoIsUploaded() throws Exception {
        // With the camera permission granted, tapping the header starts the cropper directly.
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        MainFragmentActivity[] main = new MainFragmentActivity[1];
        ContactDetailFragment profile = openProfile(main);
        ListView list = profile.getView().findViewById(android.R.id.list);

        // Tapping the header starts the cropper; it answers with the cropped image's file.
        list.getAdapter().getView(0, null, list).performClick();
        // The cropper is started for a result; null would mean no activity was started.
        ShadowActivity.IntentForResult crop = shadowOf(main[0]).getNextStartedActivityForResult();
        assertNotNull(crop);
        // A 40 by 40 solid blue picture, JPEG-encoded at quality 90, is what the cropper answers
        // with.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri cropped = Uri.parse("content://com.canhub.cropper.test/cropped.jpg");
        // The content resolver returns these bytes for the cropped URI, so the app reads the image
        // from it.
        shadowOf(main[0].getContentResolver()).registerInputStream(cropped, new ByteArrayInputStream(jpeg.toByteArray()));
        Intent result = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(null, cropped, null, new float[0], new Rect(0, 0, 40, 40), 0, new Rect(0, 0, 40, 40), 1));
        // Delivers RESULT_OK with the crop result to the activity, as the cropper would on return.
        shadowOf(main[0]).receiveResult(crop.intent, Activity.RESULT_OK, result);

        // The upload runs off the main thread; the wait ends when the server holds a photo for
        // Erin.
        MainScreen.waitFor(() -> server.photos.containsKey("erin@example.org"));
        byte[] uploaded = server.photos.get("erin@example.org");
        Bitmap photo = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // The upload keeps the 40-pixel width; the centre pixel is checked with margins, blue
        // above 200 and red below 50, because JPEG is lossy.
        assertEquals(40, photo.getWidth());
        assertTrue(Color.blue(photo.getPixel(20, 20)) > 200 && Color.red(photo.getPixel(20, 20)) < 50);
    }
}
