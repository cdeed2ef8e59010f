package com.belrazo.binder.ui.imagepicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Media from OS database
 */
public class MediaDAO {
    private MediaDAO() {

    }
    
    
    /**
     * SELECT _id,_data FROM images ORDER BY datetaken DESC
     * @return cursor
     */
    public static Cursor getMediaPhotos(Context context){
        String[] projection = { "_id","_data" };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        String orderBy = "datetaken DESC";
        // No selection arguments, so every image on external storage is returned, newest taken
        // first; the caller must close the cursor.
        return contentResolver.query(uri, projection, null, null, orderBy);
    }
}
