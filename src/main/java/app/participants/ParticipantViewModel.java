/*
 * Holds the participant list that the picker observes and offers two ways to produce one.
 * fetchServerParticipants runs a contact search on the server through Volley and blocks the
 * calling thread for up to 30 seconds. loadLocalContacts reads the device's contacts through
 * ContactsRepository and makes one participant per phone number and per email address.
 * parseServerResponse turns the server's JSON into participants, drops ids ending in "@fnr" and,
 * when collaborationOnly is true, keeps only collaboration contacts. updateParticipants publishes
 * a list with postValue, so it can be called from a background thread.
 */
package app.participants;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.conference.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.contacts.ContactUtils;
import contactsync.ContactsRepository;
import parsing.JsonParticipantParser;
import parsing.ParseCallback;
import org.json.JSONException;
import org.json.JSONObject;
import network.TextRequest;

public class ParticipantViewModel extends AndroidViewModel {

  private MutableLiveData<List<Participant>> participantsLiveData = new MutableLiveData<>();

  public ParticipantViewModel(Application application) {
    super(application);
  }

  /**
   * A contact counts as managed when its id is in the user's domain. Managed contacts need the
   * collaboration flag and a "COLLABORATION" entry in caps. Other contacts return the flag as
   * sent, and a missing flag counts as false.
   */
  private boolean isCollaborationContact(ContentValues contactValues)
      throws NullPointerException {
    boolean managed = ContactUtils.isSameDomain(contactValues.getAsString("id"),
        AppSettings.getInstance()
            .getString(AppSettings.SettingKey.UserDomain, ""));
    boolean collaboration = contactValues.getAsBoolean("collaboration") != null
        ? contactValues.getAsBoolean("collaboration") : false;
    if (managed) {
      String caps = contactValues.getAsString("caps");
      if (collaboration && caps != null && caps.contains("COLLABORATION")) {
        collaboration = true;
      } else {
        collaboration = false;
      }
    }
    return collaboration;
  }

  /**
   * When true, parseServerResponse keeps only contacts that pass isCollaborationContact.
   */
  private boolean collaborationOnly = false;

  /**
   * With no contacts URL, returns an empty list without making a request. Any failure, timeout or
   * parse error is printed and also yields an empty list, so callers cannot tell "no matches" from
   * an error.
   */
  public List<Participant> fetchServerParticipants(String keyword) {
    Uri contactsListUri = ContactsUris.getContactsListUrl();
    List<Participant> serverResults = new ArrayList<>();
    if (contactsListUri != null) {
      // Anonymous (FNR) participants are excluded from the results.
      if (!TextUtils.isEmpty(keyword)) {
        // With a keyword the server filters by "query"; without one the request is unfiltered.
        // Both forms send dontIncludeFnrs=true.
        contactsListUri =
            contactsListUri.buildUpon().appendQueryParameter("query", keyword).appendQueryParameter("dontIncludeFnrs", "true")
                .build();
      } else {
        contactsListUri =
            contactsListUri.buildUpon().appendQueryParameter("dontIncludeFnrs", "true")
                .build();
      }
      RequestFuture<String> future = RequestFuture.newFuture();
      TextRequest contactListRequest = new TextRequest(Request.Method.GET,
          contactsListUri.toString(), future, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          // Forwards the error to the future, so the get below throws ExecutionException instead
          // of waiting for the timeout.
          future.onErrorResponse(error);
        }
      });
      EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(contactListRequest);
      String result = null;
      try {
        // Waits here for the response; Volley delivers responses on the main thread, so calling
        // this from the main thread would stall until the timeout.
        result = future.get(30, TimeUnit.SECONDS);
        serverResults = parseServerResponse(result);
      } catch (JSONException je) {
        je.printStackTrace();
      } catch (InterruptedException ie) {
        ie.printStackTrace();
      } catch (ExecutionException ee) {
        ee.printStackTrace();
      } catch (TimeoutException te) {
        te.printStackTrace();
      }
    }
    return serverResults;
  }


  /**
   * Matches contacts by keyword and makes one participant for each of their phone rows and each of
   * their email rows, so a contact with two numbers and one email yields three entries. Every
   * entry is marked as a collaboration contact.
   */
  public List<Participant> loadLocalContacts(String keyword) {
    List<Participant> contactList = new ArrayList<>();
    ContactsRepository.getInstance().init(ApplicationDelegate.getContentResolver());
    Cursor mCursor = ContactsRepository.getInstance()
        .queryContacts(keyword);
    while (mCursor.moveToNext()) {
      Cursor phoneCursor = ContactsRepository.getInstance()
          .queryPhones(mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts._ID)));
      while (phoneCursor.moveToNext()) {
        Participant contact = new Participant();
        String displayName = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)).trim();
        // Only the first two space-separated words are kept: "Ana Maria Lopez" gives first name
        // "Ana" and last name "Maria".
        if (displayName.contains(" ")) {
          String[] names = displayName.split(" ");
          contact.setFirstName((names[0]));
          contact.setLastName(names[1]);
        } else {
          contact.setFirstName(displayName);
        }
        int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        // Mobile numbers fill the mobile field; every other phone type goes into the business
        // field.
        if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
          String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
          if(number != null)
            contact.setMobilePhone(DateFormatter.formatPhoneNumber(number));
        } else {
          String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
          if(number != null)
            contact.setBusinessPhone(DateFormatter.formatPhoneNumber(number));
        }
        contact.setCollaboration(true);
        contactList.add(contact);
      }
      phoneCursor.close();
      String[] projection = new String[]{
          ContactsContract.CommonDataKinds.Email.CONTACT_ID,
          ContactsContract.Contacts.DISPLAY_NAME,
          ContactsContract.CommonDataKinds.Email.DATA,
      };
      Cursor contactIdCursor = ContactsRepository.getInstance().queryContactIds(keyword);

      // This cursor is only checked for having a row; the email lookup uses the id of the current
      // contact row.
      if (contactIdCursor.moveToFirst()) {
        String contactId = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Contacts._ID));
        Cursor emails = ApplicationDelegate.getContentResolver().query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
            new String[]{contactId}, null);

        if (emails != null) {
          while (emails.moveToNext()) {
            Participant contact = new Participant();
            String displayName = mCursor.getString(mCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)).trim();
            if (displayName.contains(" ")) {
              String[] names = displayName.split(" ");
              contact.setFirstName((names[0]));
              contact.setLastName(names[1]);
            } else {
              contact.setFirstName(displayName);
            }
            String email = emails.getString(
                emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            contact.setEmail(email);
            contact.setCollaboration(true);
            contactList.add(contact);
          }
          emails.close();
        }
      }
      // The email and phone cursors are closed on each pass, so cursors do not pile up across
      // contacts.
      contactIdCursor.close();
    }
    mCursor.close();
    return contactList;
  }

  /**
   * Text that is not a JSON object yields an empty list instead of an exception.
   */
  public List<Participant> parseServerResponse(String serverResponse) throws JSONException {
    final List<Participant> participants = new ArrayList<>();
    JSONObject json = null;
    try {
      json = new JSONObject(serverResponse);
    } catch (JSONException je) {
      json = null;
    }
    if (json != null) {
      JsonParticipantParser.parse(serverResponse, new ParseCallback() {
        @Override
        public void onParticipant(ContentValues participant) {
          try {
            Participant p = new Participant();
            p.setId(participant.getAsString("id"));
            p.setFirstName(participant.getAsString("fname"));
            p.setLastName(participant.getAsString("lname"));
            p.setCompany(participant.getAsString("company"));
            // A null id throws at trim, and the catch below skips that participant.
            if(!p.getId().trim().endsWith("@fnr")) {
            // Should not return any FNR in any situation.
            if (collaborationOnly) {
              if (isCollaborationContact(participant)) {
                participants.add(p);
              }
            } else {
              participants.add(p);
            }
          }
          }catch (NullPointerException ne){
            //skip
          }
        }

        @Override
        public void onError(JSONException err) {
        }
      });
    }
    return participants;
  }

  public MutableLiveData<List<Participant>> getParticipants() {
    return participantsLiveData;
  }

  public boolean isCollaborationOnly() {
    return collaborationOnly;
  }

  /**
   * postValue hands the list to the main thread, and the picker's observer then fills the adapter.
   */
  public void updateParticipants(List<Participant> participants) {
    participantsLiveData.postValue(participants);
  }
}
