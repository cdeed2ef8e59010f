/*
 * Shows a calling screen while a voicemail callback URL is sent as a POST through the app's Volley
 * request queue, and fills in the callee's name and, when it can find one, a contact photo. What
 * closes the screen comes from three places: the request's error listener, a call-state listener
 * registered with CallStateMonitor in onCreate and released in onDestroy, and a 30-second Runnable
 * posted on a main-thread Handler in onResume and removed in onPause. A receiver for the
 * CALLBACK_SUCCESS action is registered in onStart and unregistered in onStop. The callback URL,
 * the contact id and the hasCalled flag are saved to and restored from the instance state.
 */
package com.evrizo.mobile.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactImageLoader;
import com.evrizo.mobile.android.CallStateMonitor;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import org.json.JSONObject;

import logging.Logger2;
import network.JsonRequest3;
import app.ui.UiUtils;

/**
 * Calling screen shown while a voicemail callback request is posted. It closes itself when the
 * call goes off-hook, when ringing stops without an answer, when the request fails, on any pause,
 * or 30 seconds after each resume.
 */
public class VoiceMailCallbackActivity extends AppCompatActivity {

  /**
   * Target of the POST, read from the launching intent's "callbackUrl" extra.
   */
  private String callbackUrl;
  private String contact;
  private String number;
  private String displayname;
  private boolean hasCalled;
  private CallStateMonitor callStateMonitor;
  /**
   * The Handler is created once on the main looper, while the Runnable is replaced on each resume,
   * so onPause removes only the most recently posted timeout.
   */
  protected Handler handler = null;
  protected Runnable runnable = null;

  /**
   * Runs only between onStart and onStop, and moves onto the UI thread before it reads the intent.
   */
  BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, final Intent intent) {
      VoiceMailCallbackActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if ("CALLBACK_SUCCESS".equals(intent.getAction())) {
            intent.getBooleanExtra("state", true);
          }
        }
      });
    }

  };

  /**
   * Remembers the previous telephony state so that IDLE closes the screen only when it comes
   * straight after RINGING. IDLE after anything else leaves the screen open, including the first
   * event, when lastState still holds 0 (CALL_STATE_IDLE).
   */
  CallStateMonitor.CallStateListener2 callStateListener2 = new CallStateMonitor.CallStateListener2() {

    private int lastState;

    @Override
    public void onCallStateChanged(int state) {
      switch (state) {
        case TelephonyManager.CALL_STATE_IDLE:
          if (lastState == TelephonyManager.CALL_STATE_RINGING) {
            finish();
          }
          break;
        // Any off-hook transition closes the screen at once.
        case TelephonyManager.CALL_STATE_OFFHOOK:
          finish();
          break;
      }
      // Stored after the switch so that the next IDLE is compared with the state before it.
      lastState = state;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The theme is applied before setContentView so that the inflated layout uses it.
    setTheme(R.style.MyActionbarTheme);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    UiUtils.setStatusBarColor(getWindow(), R.color.actionbar_color);

    setContentView(R.layout.calling);
    TextView calling = findViewById(R.id.TextView01);
    calling.setText(getString(R.string.call_setup_settings_callback));

    callbackUrl = getIntent().getStringExtra("callbackUrl");
    number = getIntent().getStringExtra("number");
    contact = getIntent().getStringExtra("contact.id");
    displayname = getIntent().getStringExtra("displayname");

    // A URL without a query string gets the stored ticket appended as the t parameter, so ".../cb"
    // becomes ".../cb?t=" followed by the ticket. A URL that already contains '?' is sent
    // unchanged and without the ticket.
    String url = callbackUrl;
    if (url.indexOf("?") == -1) {
      try {
        url = url + "?t=" + AppSettings.getInstance()
            .getString(AppSettings.SettingKey.Ticket, "");
      } catch (IllegalArgumentException iae) {
        finish();
      }
    }
    // The POST carries an empty JSON body. A successful response is only logged, while any error
    // shows a long toast and closes the screen.
    JsonRequest3 request =
        new JsonRequest3(Request.Method.POST, url, new JSONObject(),
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject jsonObject) {
                Logger2.log("CallbackCallActivity", "onResponse : " + jsonObject);
              }
            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            Logger2.log("CallbackCallActivity", "onErrorResponse : " + volleyError);
            Toast.makeText(VoiceMailCallbackActivity.this, R.string.callback_call_failed, Toast.LENGTH_LONG).show();
            finish();
          }
        });

    // A failed request closes the screen; otherwise its lifetime follows the call state and the
    // timeout.
    EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);

    // Released only in onDestroy.
    callStateMonitor = new CallStateMonitor();
    callStateMonitor.startListening(callStateListener2);

    TextView calling_name = findViewById(R.id.calling_name);
    // The title resource and the display name are joined with no separator, so any spacing has to
    // be part of the string resource.
    calling_name
        .setText(getResources().getString(R.string.voice_mail_title) + displayname);

    ImageView contact_picture = findViewById(R.id.Calling_contact);
    // A contact id takes priority and is handed to ContactImageLoader with the avatar as fallback.
    // Otherwise a non-empty number is looked up through PhoneLookup, and only when contacts
    // permission is held.
    if (contact != null) {
      contact_picture.setTag(contact);
      ContactImageLoader.loadContactImage(contact, contact_picture, R.drawable.ic_avatar, null);
    } else if (!TextUtils.isEmpty(number)) {
      if (PermissionManager.getInstance().hasContactsPermissions(this)) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        // Only the first match is used, and only if its PHOTO_URI is non-null; otherwise the
        // layout's default image stays.
        if (cursor.moveToFirst() && !cursor.isNull(
            cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI))) {
          contact_picture.setImageURI(Uri.parse(cursor.getString(
              cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI))));
        }
        cursor.close();
      }
    }
  }

  @Override
  protected void onDestroy() {
    if (callStateMonitor != null) {
      callStateMonitor.stopListening();
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cancels the pending timeout and then closes the screen, so the activity never outlives a
    // pause.
    if (handler != null && runnable != null) {
      handler.removeCallbacks(runnable);
    }
    if (!isFinishing()) {
      finish();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // The callback URL is kept under the "number" key
    callbackUrl = savedInstanceState.getString("number");
    contact = savedInstanceState.getString("contact");
    hasCalled = savedInstanceState.getBoolean("hasCalled");
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (handler == null) {
      handler = new Handler(getMainLooper());
    }
    // A new Runnable on each resume starts a fresh 30-second window.
    runnable = new Runnable() {
      @Override
      public void run() {
        finish();
      }
    };
    handler.postDelayed(runnable, 30000);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // These keys must match the ones onRestoreInstanceState reads.
    outState.putString("number", callbackUrl);
    outState.putString("contact", contact);
    outState.putBoolean("hasCalled", hasCalled);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registered here and unregistered in onStop, so the receiver is active exactly while the
    // activity is started.
    registerReceiver(receiver, new IntentFilter("CALLBACK_SUCCESS"));
  }

  @Override
  protected void onStop() {
    super.onStop();
    unregisterReceiver(receiver);
  }

}
