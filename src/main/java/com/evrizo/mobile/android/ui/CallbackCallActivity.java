package com.evrizo.mobile.android.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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
import com.evrizo.mobile.android.CallStateMonitor;
import com.evrizo.mobile.android.ContactImageLoader;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;

import org.json.JSONObject;

import logging.Logger2;
import network.JsonRequest3;
import network.RequestQueueHolder;
import app.ui.UiUtils;

/**
 * Calling screen shown while a callback call is requested: the server calls the user back and then
 * connects the number. It POSTs calls/{domain}/{user}/callback?destination=<number> and closes
 * itself when the call goes off-hook, when ringing stops without an answer, when the request
 * fails, on any pause, or 30 seconds after each resume.
 */
public class CallbackCallActivity extends AppCompatActivity {

  private static final String TAG = "CallbackCallActivity";

  private String number;
  private String contact;
  private CallStateMonitor callStateMonitor;

  /**
   * Finishes when the callback is answered (off-hook), or when the state returns to idle straight
   * from ringing.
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
        case TelephonyManager.CALL_STATE_OFFHOOK:
          finish();
          break;
      }
      lastState = state;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(R.style.MyActionbarTheme);
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }
    UiUtils.setStatusBarColor(getWindow(), R.color.actionbar_color);

    setContentView(R.layout.calling);
    TextView calling = findViewById(R.id.TextView01);
    calling.setText(getString(R.string.call_setup_settings_callback));

    number = getIntent().getStringExtra("number");
    contact = getIntent().getStringExtra("contact.id");
    ContentValues contactDTO = getIntent().getParcelableExtra("contactDTO");

    Uri callsUri = ContactsUris.getCallsUrl();
    // Without a server, domain and ticket there is nowhere to ask for the callback.
    if (callsUri == null || TextUtils.isEmpty(number)) {
      finish();
      return;
    }
    String url = callsUri.buildUpon()
        .appendPath("callback")
        .appendQueryParameter("destination", number)
        .build().toString();

    // The destination travels in the query string.
    JsonRequest3 request =
        new JsonRequest3(Request.Method.POST, url, new JSONObject(),
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject jsonObject) {
                Logger2.log(TAG, "onResponse : " + jsonObject);
              }
            }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {
            Logger2.error(TAG, "onErrorResponse : " + RequestQueueHolder.getErrorMessage(volleyError));
            Toast.makeText(CallbackCallActivity.this, R.string.callback_call_failed, Toast.LENGTH_LONG).show();
            finish();
          }
        });

    EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);

    callStateMonitor = new CallStateMonitor();
    callStateMonitor.startListening(callStateListener2);

    // The contact's name when the caller passed its row, otherwise the number.
    String displayname = number;
    if (contactDTO != null) {
      String name = ((contactDTO.getAsString("fname") != null ? contactDTO.getAsString("fname") : "") + " "
          + (contactDTO.getAsString("lname") != null ? contactDTO.getAsString("lname") : "")).trim();
      if (!TextUtils.isEmpty(name)) {
        displayname = name;
      }
    }
    TextView calling_name = findViewById(R.id.calling_name);
    calling_name.setText(displayname);

    ImageView contact_picture = findViewById(R.id.Calling_contact);
    // A contact id takes precedence for the avatar; otherwise the number is looked up in device
    // contacts, which is done only with contacts permission.
    if (contact != null) {
      contact_picture.setTag(contact);
      ContactImageLoader.loadContactImage(contact, contact_picture, R.drawable.ic_avatar, null);
    } else if (PermissionManager.getInstance().hasContactsPermissions(this)) {
      Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
      Cursor cursor = getContentResolver().query(uri, null, null, null, null);
      if (cursor != null) {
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
    // Any pause closes the screen, for example when the incoming callback takes the foreground.
    if (!isFinishing()) {
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    }, 30000);
  }
}
