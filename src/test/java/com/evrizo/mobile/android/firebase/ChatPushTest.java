package com.evrizo.mobile.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

import java.time.Duration;
import java.util.concurrent.Callable;

import app.chat.settings.BelrazoHelper;

/**
 * Chat push (R6, J4): a push of the chat service reaches FirebaseMessageReceiver as Firebase
 * hands it over; one for the linked user shows the chat notification, one for another user none.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatPushTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @After
    public void restore() throws Exception {
        server.feature("collaboration", false, null);
        AppSettings.getInstance().clearAll();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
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
        Robolectric.buildService(FirebaseMessageReceiver.class).create().get().handleIntent(push);
    }

    @Test
    public void chatPushForTheLinkedUserShowsTheChatNotification() throws Exception {
        server.feature("collaboration", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        settings.commitChanges();
        Robolectric.buildActivity(MainFragmentActivity.class).setup();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        String chatId = ChatService.get().createGroupChat("anna@example.org", "Support desk").getId();
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        deliverChatPush(chatId, "Support desk", "bob@example.org", "Bob: not for Anna");
        assertNull(shadowOf(notifications).getNotification(123880));

        deliverChatPush(chatId, "Support desk", "anna@example.org", "Bob: Hello Anna");
        Notification shown = shadowOf(notifications).getNotification(123880);
        assertNotNull(shown);
        assertEquals("Support desk", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob: Hello Anna", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
