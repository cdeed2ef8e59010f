/*
 * Builds circular avatar bitmaps and scaled icon bitmaps through one shared instance. getBitmap
 * takes one of three paths: the built-in email icon resource when robot is set, a decoded image
 * file when src is set, otherwise a text label on a grey disc; robot wins if both flags are set.
 * Each path first paints a full-size outer circle whose colour depends on AnnotationDataMgr's
 * declined flag, then smaller discs on top, so the outer circle shows as a ring. The paint fields
 * are replaced on every call and carry nothing from one call to the next.
 */
package com.belrazo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.core.R;

public class BitMapUtils {
    private Paint textPaint;
    private Paint backgroundPaint;
    private Paint mStrokePaint;
    /**
     * Created eagerly when the class loads; getInstance returns this same object on every call.
     */
    private static BitMapUtils instance = new BitMapUtils();

    private BitMapUtils() {
    }

    /**
     * Retrieve the unique instance of this class.
     */
    public static BitMapUtils getInstance() {
        return instance;
    }

    /**
     * Generate the circular bitmap of a user avatar.
     * 
     * @param path the path of the avatar file, or the text to draw when no image is used
     * @param size the size of the avatar
     * @param scale the factor applied to the text size
     * @param src true, avatar is from file path, false otherwise.
     * @param robot true, draw the built-in email user icon, false otherwise.
     * @return the Bitmap of generated avatar, null on failure
     */
    public Bitmap getBitmap(String path, float size, float scale, boolean src, boolean robot) {
        // Any exception in the three paths, such as a null bitmap from a failed decode or a zero
        // size passed to createBitmap, makes the method return null instead of throwing.
        try {
            if (robot) {
                Bitmap sourceBitmap = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance()
                        .getResources(), R.drawable.email_user_icon);
                // Width and height are scaled separately to exactly size pixels, so a non-square
                // icon is stretched rather than cropped; for a 100x50 source and size 50 the
                // factors are 0.5 and 1.0.
                float scaleWidth = size / sourceBitmap.getWidth();
                float scaleHeight = size / sourceBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizeBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(), matrix, true);

                Bitmap output = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                // The shader maps the scaled image onto canvas coordinates from the origin, so
                // circles centred at size/2 sample the matching part of the picture; CLAMP extends
                // edge pixels past its border.
                Shader shader = new BitmapShader(resizeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                paint.setShader(shader);
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                // This full-radius circle is drawn first and then mostly covered, leaving a rim of
                // the stroke colour. Centre and radius are cast to int, so for size 45 both are
                // 22, not 22.5.
                canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2), mStrokePaint);
                // When declined, a white disc 3 pixels smaller and then the image 6 pixels smaller
                // are layered, giving a grey ring, a white ring and the picture; otherwise the
                // image sits 3 pixels inside a white ring.
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    Paint circlePaint = new Paint();

                    circlePaint.setColor(Color.WHITE);
                    circlePaint.setAntiAlias(true);
                    canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 3),
                            circlePaint);
                    canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 6),
                            paint);
                } else {
                    canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 3),
                            paint);
                }

                return output;
            }

            // Same drawing sequence as the robot branch, except the source image is read from the
            // file at path.
            if (src) {
                Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
                float scaleWidth = size / sourceBitmap.getWidth();
                float scaleHeight = size / sourceBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizeBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight(), matrix, true);

                Bitmap output = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                Shader shader = new BitmapShader(resizeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                paint.setShader(shader);
                mStrokePaint = new Paint();
                mStrokePaint.setAntiAlias(true);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
                } else {
                    mStrokePaint.setColor(Color.WHITE);
                }
                canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2), mStrokePaint);
                if (AnnotationDataMgr.getInstance().isDeclined()) {
                    Paint circlePaint = new Paint();

                    circlePaint.setColor(Color.WHITE);
                    circlePaint.setAntiAlias(true);
                    canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 3),
                            circlePaint);
                    canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 6),
                            paint);
                } else {
                    canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 3),
                            paint);
                }

                return output;
            }

            // Text path: path is drawn as the label rather than read as a file, on a light grey
            // disc inside the same ring.
            Bitmap output = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            mStrokePaint = new Paint();
            mStrokePaint.setAntiAlias(true);
            if (AnnotationDataMgr.getInstance().isDeclined()) {
                mStrokePaint.setColor(Color.parseColor("#BCC2CC"));
            } else {
                mStrokePaint.setColor(Color.WHITE);
            }
            canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2), mStrokePaint);
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.parseColor("white"));
            textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // Text size is 9 times scale, so scale 2.5 gives 22.5 pixels whatever the avatar size.
            textPaint.setTextSize(9 * scale);

            backgroundPaint = new Paint();
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(Color.LTGRAY);

            if (AnnotationDataMgr.getInstance().isDeclined()) {
                Paint circlePaint = new Paint();
                circlePaint.setColor(Color.WHITE);
                circlePaint.setAntiAlias(true);
                canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 3),
                        circlePaint);
                canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 6),
                        backgroundPaint);
            } else {
                canvas.drawCircle((int) (size / 2), (int) (size / 2), (int) (size / 2 - 3),
                        backgroundPaint);
            }
            // The x start is half the width left over after measuring the text, so for size 100
            // and text 40 wide it is 30; the baseline is shifted by the mean of ascent (negative)
            // and descent, centring the glyph box on size/2.
            canvas.drawText(path, (((int) size) - textPaint.measureText(path)) / 2,
                    ((int) size) / 2 - ((textPaint.ascent() + textPaint.descent()) / 2), textPaint);
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scales the decoded file uniformly so its width becomes 28 times size; a 56 pixel wide image
     * with size 1.5 gets factor 0.75, giving 42 pixels. There is no catch here, so a failed decode
     * reaches the caller as an exception.
     */
    public Bitmap getCheckBoxBitMap(String path, float size) {
        Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
        float scale = (float) 28 / sourceBitmap.getWidth() * size;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        Bitmap bitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Scales a drawable resource uniformly so its height becomes size, keeping the aspect ratio; a
     * 40x80 resource with size 20 becomes 10x20. Any failure returns null.
     */
    public Bitmap getItemBitMap(int resId, float size) {
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(AnnotationDataMgr.getInstance()
                    .getResources(), resId);
            float scale = size / bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
