package com.evrizo.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrizo.mobile.android.server.TelephonyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host (README): Robolectric stands in for the phone. It starts the server
 * stand-in, launches the manifest's launcher activity as the launcher would, follows the activity it
 * hands over to, prints the texts on the screen and saves a screenshot to target/start-screen.png.
 * With -Dphone=NUMBER it signs in on the sign-in screen first, as a user would, and shows the main screen.
 * Not a test: surefire runs it only when named (-Dtest=StartHost).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    /** Before the app is created: the app's HTTP client trusts the stand-in's certificate from then on. */
    @org.junit.BeforeClass
    public static void startServer() {
        TelephonyServer.start();
    }

    @Test
    public void start() throws Exception {
        TelephonyServer server = TelephonyServer.start();
        System.out.println("server stand-in: " + server.getAddress());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evrizo.mobile.android", "com.evrizo.mobile.android.ui.MainFragmentActivity");
        // The process starts as on a phone: the system creates the manifest's startup provider (process lifecycle).
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.evrizo.mobile.android.androidx-startup");
        Activity activity = (Activity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (next != null && activity.isFinishing()) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            ShadowLooper.idleMainLooper();
        }
        String phone = System.getProperty("phone");
        if (phone != null && activity instanceof com.evrizo.mobile.android.ui.GettingStartedActivity) {
            activity = signIn(activity, server.getAddress(), phone);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Types the server and the phone number, asks for a code, types the code that the engine stand-in
     * sends (its log stands for the text message) and follows the screen that sign-in opens.
     */
    private static Activity signIn(Activity signIn, String address, String phone) throws Exception {
        java.util.concurrent.atomic.AtomicReference<String> code = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.regex.Pattern sent = java.util.regex.Pattern.compile("activation code for .*: (\\d+)");
        EvrizoApplication.getInstance().getAppCore().getEngine().registerEngineLoggerListener((severity, tag, date, thread, message) -> {
            java.util.regex.Matcher m = sent.matcher(message);
            if (m.find()) code.set(m.group(1));
        });
        EvrizoApplication.getInstance().getAppCore().getEngine().resumeLogging();
        ((TextView) signIn.findViewById(R.id.host_input)).setText(address);
        ((TextView) signIn.findViewById(R.id.phone_input)).setText(phone);
        signIn.findViewById(R.id.request_code_button).performClick();
        for (int i = 0; i < 250 && code.get() == null; i++) idle();
        System.out.println("sign-in: code " + code.get() + " for " + phone);
        ((TextView) signIn.findViewById(R.id.activation_code_input)).setText(code.get());
        signIn.findViewById(R.id.activate_button).performClick();
        for (int i = 0; i < 250 && !signIn.isFinishing(); i++) idle();
        Intent next = Shadows.shadowOf(signIn).getNextStartedActivity();
        if (next == null) return signIn;
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        for (int i = 0; i < 50; i++) idle();
        return main;
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        Thread.sleep(20);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
