/*
 * Shows the device's photos in a grid and returns the paths the user ticks. onCreate wires the
 * buttons and branding colours, then asks for permissions; only once they are granted does loader
 * 1 run CursorAsyncTaskLoader, and onLoadFinished wraps the cursor in a PhotoSelectCursorAdapter
 * attached to the grid. Taps toggle entries in the adapter's tick map and refresh the size label,
 * and OK packs the selected paths and the original-size flag into the result intent. The cursor is
 * held by the loader callbacks and closed in onDestroy unless the activity is being recreated.
 */
package com.belrazo.binder.ui.imagepicker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.util.ImageRecycler;
import com.belrazo.binder.ui.util.MXFileUtil;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.sdk.R;

public class MultiImagePickerActivity extends MXActivity {

    private GridView gridView;
    private PhotoSelectCursorAdapter photoAdapter;
    private PhotoLoaderCallbacks loaderCallbacks;
    private CheckBox originalSizeCheckBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_photos);
        mRootView = super.findViewById(R.id.MX_RootView);
        gridView = findViewById(R.id.gridView);

        Button okButton = this.findViewById(R.id.buttonOk);

        okButton.setOnClickListener(new OkClickListener());
        Button cancelButton = this.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new CancelClickListener());
        cancelButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
        findViewById(R.id.linearlayoutTitle).setBackgroundColor(OrgBranding.getInstance().getNavBgColor());
        originalSizeCheckBox = super.findViewById(R.id.chk_original_size);

        // Loading waits for the permission grant, so photoAdapter stays null until then and every
        // listener below checks for that.
        requestPermissionsAndLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling has to happen before the field is cleared, since it needs the adapter
        // instance.
        ImageRecycler.recycleAdapterView(photoAdapter);
        photoAdapter = null;
        // loaderCallbacks is null when permissions were never granted, so there is no cursor to
        // close. Across a configuration change the retained loader hands the same cursor to the
        // new activity, so it stays open.
        if(loaderCallbacks != null && !isChangingConfigurations()){
            loaderCallbacks.closeCursor();
        }
    }

    private void requestPermissionsAndLoad(){
        mPermissionHelper.checkAndRequestPermissions(this, 20150, new PermissionHelper.ResultListener() {
            @Override
            public void onAllPermissionsGranted(int requestCode) {
                // now we have the permissions, lets query
                loaderCallbacks = new PhotoLoaderCallbacks();
                // With an existing loader of id 1, as after a rotation, initLoader reuses it and
                // redelivers its last cursor instead of querying again.
                getSupportLoaderManager().initLoader(1, null, loaderCallbacks);
            }
        });
    }

    private final class PhotoLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>{
        /**
         * The last cursor delivered, kept only so onDestroy can close it.
         */
        private Cursor cursor;

        public void closeCursor(){
            if(cursor != null){
                cursor.close();
            }
        }

        @Override
        public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The application context is passed because the loader can outlive this activity
            // across a configuration change.
            return new CursorAsyncTaskLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
            // A null cursor leaves the grid empty and the adapter null.
            if(data == null){
                return;
            }

            cursor = data;
            // The adapter serves as the grid's scroll listener as well as its data source.
            photoAdapter = new PhotoSelectCursorAdapter(MultiImagePickerActivity.this, data);
            gridView.setAdapter(photoAdapter);
            gridView.setOnItemClickListener(new ItemClickListener());
            gridView.setOnScrollListener(photoAdapter);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing added shows an empty options menu.
        return true;
    }

    private final class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Taps before the photos have loaded are ignored.
            if (photoAdapter == null) {
                return;
            }
            // With nothing ticked, OK does nothing and the picker stays open.
            if (photoAdapter.hasSelectedItems()) {
                ChoosePhotosActivityIntentWrapper resultIntentWrapper = new ChoosePhotosActivityIntentWrapper(
                        new Intent());
                resultIntentWrapper.setAssetPathList(photoAdapter.getSelectedFilePaths());

                if (originalSizeCheckBox != null) {
                    resultIntentWrapper.setOriginalSize(originalSizeCheckBox.isChecked());
                }

                MultiImagePickerActivity.this.setResult(RESULT_OK, resultIntentWrapper.getIntent());
                MultiImagePickerActivity.this.finish();
            }

        }
    }

    private final class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // No result is set, so the caller receives the default cancelled result.
            MultiImagePickerActivity.this.finish();
        }
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (photoAdapter == null) {
                return;
            }
            // tick maps grid position to the adapter item at that position; a tap adds the
            // position if absent and removes it if present.
            if (photoAdapter.tick.containsKey(position)) {
                photoAdapter.tick.remove(Integer.valueOf(position));
            } else {
                photoAdapter.tick.put(position, photoAdapter.getItem(position));
            }
            // The label appends the combined size of the selected files from
            // MXFileUtil.getFileSizes, bracketed with an M suffix, and drops it once nothing is
            // selected.
            if (photoAdapter.getSelectedFilePaths().size() > 0) {
                originalSizeCheckBox.setText(ApplicationDelegate.getString(R.string.ORIGINAL_SIZE) + " [ " + MXFileUtil.getFileSizes(photoAdapter.getSelectedFilePaths()) + "M ]");
            } else {
                originalSizeCheckBox.setText(ApplicationDelegate.getString(R.string.ORIGINAL_SIZE));
            }
            // Redraws the cells so their tick state matches the map.
            photoAdapter.notifyDataSetChanged();
        }
    }
}
