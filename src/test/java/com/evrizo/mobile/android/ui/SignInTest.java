package com.evrizo.mobile.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: no account leads to sign-in; an activation code from the engine's device activation
 * leads to the main screen; an empty or wrong code shows the screen's own messages.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignInTest {

    private static final String PHONE = "+46701234567";
    private static final Pattern CODE = Pattern.compile("activation code for \\+46701234567 .*: (\\d{6})");

    /** Runs the main looper, its clock going on, until the condition holds (the engine and the server answer on their own threads). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Opens sign-in for a typed host, asks for a code for PHONE and returns the code the engine sent. */
    private static String requestCode(final GettingStartedActivity activity) throws Exception {
        final AtomicReference<String> sent = new AtomicReference<>();
        EvrizoApplication.getInstance().getAppCore().getEngine().registerEngineLoggerListener(
                (severity, tag, date, threadId, message) -> {
                    Matcher m = CODE.matcher(message);
                    if (m.find()) sent.set(m.group(1));
                });
        EvrizoApplication.getInstance().getAppCore().getEngine().resumeLogging();

        TextView phone = activity.findViewById(R.id.phone_input);
        phone.setText(PHONE);
        View request = activity.findViewById(R.id.request_code_button);
        assertTrue(request.isEnabled());
        request.performClick();
        waitFor(() -> activity.findViewById(R.id.code_section).getVisibility() == View.VISIBLE && sent.get() != null);
        return sent.get();
    }

    private static GettingStartedActivity openSignIn() {
        Intent intent = new Intent(EvrizoApplication.getInstance(), GettingStartedActivity.class)
                .putExtra("host", TelephonyServer.start().getHost());
        return Robolectric.buildActivity(GettingStartedActivity.class, intent).setup().get();
    }

    /** The stand-in's certificate is trusted from its start on, so it starts before the app. */
    @BeforeClass
    public static void startServer() {
        TelephonyServer.start();
    }

    /** AppSettings is a process singleton; each test starts without an account. */
    @Before
    public void noAccount() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void freshStartShowsSignIn() {
        ActivityController<MainFragmentActivity> main = Robolectric.buildActivity(MainFragmentActivity.class).setup();

        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GettingStartedActivity.class.getName(), next.getComponent().getClassName());

        GettingStartedActivity signIn = Robolectric.buildActivity(GettingStartedActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.phone_section).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.request_code_button).getVisibility());
    }

    @Test
    public void signingInWithACodeReachesTheMainScreen() throws Exception {
        TelephonyServer.start().feature("acdAttendantGroups", true, "");
        GettingStartedActivity signIn = openSignIn();
        String code = requestCode(signIn);

        ((TextView) signIn.findViewById(R.id.activation_code_input)).setText(code);
        signIn.findViewById(R.id.activate_button).performClick();
        waitFor(signIn::isFinishing);

        assertTrue(AppSettings.getInstance().hasServerAndTicket());
        Intent next = shadowOf(signIn).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());

        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.onboarding_pager).getVisibility());
        assertNotNull(main.getSupportActionBar());
        // The main screen loads the organisation's mobile configuration from the server.
        waitFor(() -> AppSettings.getInstance().getBoolean(SettingKey.FeatureACD, false));
    }

    @Test
    public void emptyOrWrongCodeShowsTheCodeMessages() throws Exception {
        GettingStartedActivity signIn = openSignIn();
        String code = requestCode(signIn);

        // An empty code cannot be sent; its info icon explains the code.
        assertFalse(signIn.findViewById(R.id.activate_button).isEnabled());
        View info = signIn.findViewById(R.id.activation_code_info);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        assertEquals(signIn.getString(R.string.activation_code_info),
                ((TextView) signIn.tooltipPopup.getContentView()).getText().toString());

        // A wrong code is rejected by the activation and the code's own dialog says so.
        ((TextView) signIn.findViewById(R.id.activation_code_input)).setText(code.equals("000000") ? "111111" : "000000");
        signIn.findViewById(R.id.activate_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(signIn.getString(R.string.invalid_activation_code),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(signIn.isFinishing());
        assertFalse(AppSettings.getInstance().hasServerAndTicket());
    }
}
