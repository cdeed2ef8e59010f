/*
 * Static helpers that convert bitmaps to and from JPEG bytes, resize or rotate them, cut rounded
 * thumbnails and resolve image URIs to file paths. None of the helpers recycles the bitmaps it is
 * given, so callers keep ownership of their inputs.
 */
package imaging;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap scaling, rotation, encoding and decoding.
 */
public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Full-quality JPEG bytes.
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG keeps no alpha channel, so transparent pixels lose their transparency in the bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Null when the bytes are null or not an image.
     */
    public static Bitmap decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Exactly the given size.
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        // The true flag asks for filtered scaling, which smooths the result; the aspect ratio is
        // not kept.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Shrunk to fit within maxWidth x maxHeight, keeping the aspect ratio. A bitmap that already
     * fits is returned as is.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The tighter of the two limits wins: 4000x3000 into 1000x1000 gives min(0.25, 0.333) =
        // 0.25, so the result is 1000x750.
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (ratio >= 1f) {
            // The same instance comes back, not a copy, so recycling the result also recycles the
            // input.
            return bitmap;
        }
        // The floor of 1 stops a very thin side from rounding to 0, which createScaledBitmap
        // rejects: 1000x2 into 100x100 gives 100x1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap downsample(Bitmap bitmap, int maxWidth, int maxHeight) {
        return scaleDown(bitmap, maxWidth, maxHeight);
    }

    /**
     * Turned clockwise by the given degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or 270 degrees, the output's width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap with rounded corners of cornerRadiusDp, framed by a white border of borderDp.
     */
    public static Bitmap createThumbnail(Resources resources, Bitmap bitmap, int cornerRadiusDp, int borderDp) {
        // Dp values become pixels through the display density: at density 2, 8 dp is 16 px.
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadiusDp, resources.getDisplayMetrics());
        float border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderDp, resources.getDisplayMetrics());
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Paints the rounded shape opaque with the default paint, so it acts as a mask.
        canvas.drawRoundRect(rect, radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the mask is opaque, so the corners outside
        // the rounded shape stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        if (border > 0) {
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(border);
            stroke.setColor(Color.WHITE);
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the bitmap.
            rect.inset(border / 2, border / 2);
            canvas.drawRoundRect(rect, radius, radius, stroke);
        }
        return output;
    }

    /**
     * The file path behind a file or media store URI, or null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any other scheme is asked for the media store's DATA column.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // getColumnIndex gives -1 when the provider lacks the column, and an empty cursor
            // fails moveToFirst; both cases give null. The finally block closes the cursor on
            // every path.
            return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            cursor.close();
        }
    }
}
