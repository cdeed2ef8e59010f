/*
 * Stateless static helpers for views, Android colour resources and bitmaps, plus the theme mode
 * stored in AppSettings. applyStatusBarColor builds on setStatusBarColor and isDarkColor.
 * getThemeMode reads back the enum name that setThemeMode writes, with SYSTEM_DEFAULT for a
 * missing or unknown value.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;

/**
 * Small view helpers: colours and tints, round bitmaps, fades, the status bar and the stored
 * theme mode.
 */
public class UiUtils {

    private UiUtils() {
    }

    /**
     * True when the colour is closer to black than to white.
     */
    public static boolean isDarkColor(int color) {
        // Luminance runs from 0 (black) to 1 (white). Mid grey 0x808080 gives about 0.216, so it
        // counts as dark.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    public static boolean isDarkBackground(int color) {
        // Same test as isDarkColor.
        return isDarkColor(color);
    }

    /**
     * A tinted copy; the drawable itself is left as it is.
     */
    public static Drawable tintDrawable(Context context, Drawable drawable, int colorRes) {
        // mutate() stops the tint from spreading to other drawables that share the same loaded
        // state.
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    public static void tintCompoundDrawables(TextView textView, int colorRes) {
        int color = ContextCompat.getColor(textView.getContext(), colorRes);
        // Start, top, end and bottom drawables get the same colour; empty slots are null and
        // skipped.
        for (Drawable drawable : textView.getCompoundDrawablesRelative()) {
            if (drawable != null) {
                DrawableCompat.setTint(DrawableCompat.wrap(drawable.mutate()), color);
            }
        }
    }

    /**
     * Draws every item title in the menu text colour.
     */
    public static void colorMenuTitles(Context context, Menu menu) {
        int color = ContextCompat.getColor(context, R.color.menu_text_color);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items without a title are left untouched.
            if (item.getTitle() == null) {
                continue;
            }
            SpannableString title = new SpannableString(item.getTitle());
            // The span covers the whole title, so the colour applies to every character.
            title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(title);
        }
    }

    public static void setStatusBarColor(Window window, int colorRes) {
        window.setStatusBarColor(ContextCompat.getColor(window.getContext(), colorRes));
    }

    /**
     * Sets the colour and picks dark status bar icons on a light colour, light ones on a dark
     * colour.
     */
    public static void applyStatusBarColor(Window window, int colorRes) {
        setStatusBarColor(window, colorRes);
        View decor = window.getDecorView();
        // Starts from the current flags so that only the light-status-bar bit changes.
        int flags = decor.getSystemUiVisibility();
        // A dark colour clears the bit, giving light icons; a light colour sets it, giving dark
        // icons.
        if (isDarkColor(ContextCompat.getColor(window.getContext(), colorRes))) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static Animation createFadeInAnimation(int durationMs) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(durationMs);
        return animation;
    }

    public static Animation createFadeOutAnimation(int durationMs) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(durationMs);
        return animation;
    }

    /**
     * The drawable drawn at its intrinsic size, or null when it cannot be loaded.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        // Drawables with no intrinsic size report -1, so the bitmap is at least 1x1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The largest centred circle of the bitmap, transparent outside.
     */
    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        // For a 200x100 bitmap: size 100, left 50, top 0, so the centre 100x100 square is used.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps source pixels only where the black circle was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    /**
     * The stored choice, SYSTEM_DEFAULT until one is made.
     */
    public static AppSettings.ThemeMode getThemeMode() {
        String mode = AppSettings.getInstance().getString(AppSettings.SettingKey.DarkMode,
                AppSettings.ThemeMode.SYSTEM_DEFAULT.name());
        try {
            return AppSettings.ThemeMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return AppSettings.ThemeMode.SYSTEM_DEFAULT;
        }
    }

    public static void setThemeMode(AppSettings.ThemeMode mode) {
        // Stores the enum name, which getThemeMode parses back with valueOf.
        AppSettings.getInstance().setString(AppSettings.SettingKey.DarkMode, mode.name());
    }
}
