package com.evrizo.mobile.android.firebase;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.nio.charset.Charset;
import java.util.Base64;

import org.json.JSONObject;

import app.chat.settings.BelrazoHelper;

/**
 * Chat push: linking the chat account registers the device token of the chat's own push
 * project (the bundled belrazo-push.json) with the chat service; a push of the chat service reaches
 * FirebaseMessageReceiver as Firebase hands it over; one for the linked user shows the chat
 * notification, one for another user none.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatPushTest {

    /**
     * Started once in startServer and shared by every test here, so each test has to undo the
     * feature switches and users it changes.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @After
    public void restore() throws Exception {
        // Turns collaboration off and clears the stored account, so a later test starts signed out
        // and without the chat feature.
        server.feature("collaboration", false, null);
        AppSettings.getInstance().clearAll();
    }

    private static void signIn() {
        server.feature("collaboration", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        // The pending values only take effect here, all together, so the account is complete
        // whenever anything reads it.
        settings.commitChanges();
    }

    /**
     * The token Firebase keeps for the chat's push project (its app "secondary") once the device has
     * one (Firebase's own store: its service can't be reached here).
     */
    private static void storeChatPushToken(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // The key is the URL-safe, unpadded Base64 of the app name "secondary", a plus sign, and
        // the Base64 of the app id string. With "|T|", the sender number and "|*" added, it
        // becomes the preference key.
        String subtype = base64.encodeToString("secondary".getBytes(Charset.defaultCharset())) + "+"
                + base64.encodeToString("1:100000000000:android:0000000000000001".getBytes(Charset.defaultCharset()));
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString(subtype + "|T|100000000000|*", new JSONObject().put("token", token).put("appVersion", version)
                        .put("timestamp", System.currentTimeMillis()).toString())
                .commit();
    }

    /** The data message the chat service sends about a chat, handed to the service as Firebase does. */
    private static void deliverChatPush(String chatId, String topic, String userId, String text) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "chat-sender")
                .putExtra("google.message_id", "0:" + System.nanoTime())
                .putExtra("board_id", chatId)
                .putExtra("board_name", topic)
                .putExtra("user_id", userId)
                .putExtra("type", "100")
                .putExtra("message", text);
        // The service is created and handed the intent directly, because there is no Firebase
        // connection to deliver it.
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().handleIntent(push);
    }

    @Test
    public void linkingRegistersTheChatPushTokenAndAPushForTheUserShowsTheChatNotification() throws Exception {
        // The token is stored before the main screen starts, because the test then waits for
        // exactly this token at the chat service.
        storeChatPushToken("chat-push-token");
        signIn();
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        // The chat service keys device tokens by the user's address, so this holds only once
        // linking has registered the token for anna.
        waitFor(() -> "chat-push-token".equals(ChatService.get().deviceTokens.get("anna@example.org")));
        assertEquals("100000000000", AppSettings.getInstance().getString(AppSettings.SettingKey.BelrazoPushSenderId, ""));

        String chatId = ChatService.get().createGroupChat("anna@example.org", "Support desk").getId();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // A push addressed to bob must not produce a notification under the id the chat
        // notification uses.
        deliverChatPush(chatId, "Support desk", "bob@example.org", "Bob: not for Anna");
        assertNull(shadowOf(notifications).getNotification(123880));

        deliverChatPush(chatId, "Support desk", "anna@example.org", "Bob: Hello Anna");
        // Title and text are expected to come from the push's board_name and message extras.
        Notification shown = shadowOf(notifications).getNotification(123880);
        assertNotNull(shown);
        assertEquals("Support desk", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob: Hello Anna", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
