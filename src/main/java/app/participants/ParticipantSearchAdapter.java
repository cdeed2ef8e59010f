/*
 * A dropdown adapter for participant search. As the user types, its filter makes a blocking server
 * contacts query on the filter's worker thread. The server JSON is parsed into participants, and
 * in collaboration-only mode only collaboration-capable users are kept. Unless that mode is on,
 * matching device contacts are then appended, with one entry per phone number and one per email
 * address. Published results replace the shown list, and each row shows a full name plus one
 * detail line.
 */
package app.participants;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.conference.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.contacts.ContactUtils;
import contactsync.ContactsRepository;
import network.TextRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantSearchAdapter extends BaseAdapter implements Filterable {
    private List<Participant> participants = new ArrayList<>();
    /**
     * Used to inflate rows, read the content resolver and check contacts permission.
     */
    private Context context;
    /**
     * When true, server results are limited to collaboration participants and device contacts are
     * left out. It defaults to false with the one-argument constructor.
     */
    private boolean collaborationOnly;

    public ParticipantSearchAdapter(Context context, boolean collaborationOnly) {
        this.context = context;
        this.collaborationOnly = collaborationOnly;
    }

    public ParticipantSearchAdapter(Context context) {
        this.context = context;
    }

    public void setCollaborationOnly(boolean collaborationOnly) {
        this.collaborationOnly = collaborationOnly;
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Participant getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position stands in as the id, so ids are not stable once the list is replaced.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(context);
            // Rows are inflated without a parent and are then reused through convertView.
            v = vi.inflate(R.layout.participant_dropdown_view2, null);
        }
        String name =
                getItem(position).getFirstName() + " " + getItem(position).getLastName();
        ((TextView) v.findViewById(android.R.id.text1)).setText(name);
        // The detail line picks the first non-empty value from business phone, mobile phone and
        // email, and falls back to company. For example, a contact with only an email and a
        // company shows the email.
        String detail = getItem(position).getCompany();
        if (!TextUtils.isEmpty(getItem(position).getBusinessPhone())) {
            detail = getItem(position).getBusinessPhone();
        } else if (!TextUtils.isEmpty(getItem(position).getMobilePhone())) {
            detail = getItem(position).getMobilePhone();
        } else if (!TextUtils.isEmpty(getItem(position).getEmail())) {
            detail = getItem(position).getEmail();
        }

        // With no detail at all, the second line is hidden, so the row shows only the name.
        if (!TextUtils.isEmpty(detail)) {
            ((TextView) v.findViewById(android.R.id.text2)).setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(android.R.id.text2)).setText(detail);
        } else {
            ((TextView) v.findViewById(android.R.id.text2)).setVisibility(View.GONE);
        }


        return v;
    }

    /**
     * This blocks the calling thread for up to 30 seconds, so it must run off the main thread, as
     * it does from performFiltering.
     */
    private List<Participant> searchServer(Context context, String query) {
        Uri uri = ContactsUris.getContactsListUrl();
        List<Participant> serverList = new ArrayList<>();


        // Without a contacts URL configured, the search returns an empty list and sends no
        // request.
        if (uri != null) {
            if (!TextUtils.isEmpty(query)) {
                // The dontIncludeFnrs=true parameter is always added, and the query parameter is
                // added only for a non-empty query.
                uri = uri.buildUpon().appendQueryParameter("query", query).appendQueryParameter("dontIncludeFnrs", "true").build();
            } else {
                uri = uri.buildUpon().appendQueryParameter("dontIncludeFnrs", "true").build();
            }

            // The future acts as the success listener, and the error listener forwards errors into
            // it, so future.get receives either outcome.
            final RequestFuture<String> future = RequestFuture.newFuture();
            TextRequest request = new TextRequest(Request.Method.GET, uri.toString(),
                    future, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    future.onErrorResponse(error);
                }
            });
            EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);

            try {
                // A timeout, network error, interrupt or parse failure is printed, and the method
                // returns whatever list it holds, which is usually empty.
                String response = future.get(30, TimeUnit.SECONDS);
                serverList = parseParticipants(response);
            } catch (JSONException | InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
        }
        return serverList;
    }

    /**
     * For each device contact whose name matches, one participant is built per phone number and
     * one per email address. A contact with two phones and one email therefore yields three
     * entries.
     */
    private List<Participant> searchContacts(String name) {

        Participant participant;
        List<Participant> contactsList = new ArrayList<>();
        ContactsRepository.getInstance().setContentResolver(context.getContentResolver());

        Cursor cursor = ContactsRepository.getInstance().queryContacts(name);

        while (cursor.moveToNext()) {
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phones = ContactsRepository.getInstance().queryPhones(contactId);
            while (phones.moveToNext()) {
                participant = new Participant();
                // The display name is trimmed and split on spaces, and only the first two words
                // are kept. "Ana Maria Lopez" becomes first name "Ana" and last name "Maria".
                String nameStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).trim();
                if (nameStr.contains(" ")) {
                    String[] nameArr = nameStr.split(" ");
                    participant.setFirstName(nameArr[0]);
                    participant.setLastName(nameArr[1]);
                } else {
                    participant.setFirstName(nameStr);
                }
                // Mobile phone types become mobile numbers; every other type becomes a
                // business number.
                if (phones.getInt(phones.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    if (phones.getString(phones.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER)) != null) {
                        // Numbers are normalized through DateFormatter.formatPhoneNumber before
                        // being stored.
                        participant.setMobilePhone(DateFormatter.formatPhoneNumber(phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER))));
                    }
                } else {
                    if (phones.getString(phones.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER)) != null) {
                        participant.setBusinessPhone(DateFormatter.formatPhoneNumber(phones.getString(phones.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER))));
                    }

                }
                // The local-contact flag marks these entries as coming from the device rather than
                // the server.
                participant.setLocalContact(true);
                contactsList.add(participant);
            }
            // The phone cursor is closed for each contact before the email lookup opens new
            // cursors.
            phones.close();

            Cursor emails;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Email.DATA};

            // The email query by name acts only as a gate. The emails actually read come from the
            // second query, keyed by this contact's id.
            Cursor cursor_email = ContactsRepository.getInstance().queryEmailContacts(name);
            if (cursor_email.moveToFirst()) {
                emails = context.getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{
                                        contactId}, null);

                // The null check covers a content resolver query that returns no cursor.
                while (emails != null && emails.moveToNext()) {
                    participant = new Participant();
                    String nameStr = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)).trim();
                    if (nameStr.contains(" ")) {
                        String[] nameArr = nameStr.split(" ");
                        participant.setFirstName(nameArr[0]);
                        participant.setLastName(nameArr[1]);
                    } else {
                        participant.setFirstName(nameStr);
                    }
                    participant.setEmail(emails.getString(emails.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.DATA)));
                    participant.setLocalContact(true);
                    contactsList.add(participant);
                }
                if (emails != null) {
                    emails.close();
                }
            }
            cursor_email.close();
        }

        // The outer contact cursor is closed only after every contact's phones and emails have
        // been read.
        cursor.close();
        return contactsList;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty constraint leaves the results empty
                if (!TextUtils.isEmpty(constraint)) {
                    // Server matches come first and device contacts are appended after them, so
                    // the final order is server first, then local.
                    List<Participant> foundList = searchServer(context, constraint.toString());
                    if (PermissionManager.getInstance().hasContactsPermissions(context)) {
                        if (!collaborationOnly) {
                            foundList.addAll(searchContacts(constraint.toString()));
                        }
                    }
                    results.values = foundList;
                    results.count = foundList.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // With no results, the old list is kept and observers are told the data is
                // invalid. A successful search replaces the list and triggers a refresh.
                if (results != null && results.count > 0) {
                    participants = (List<Participant>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Returns an empty list when the response is not a valid JSON object. Otherwise the parser
     * calls back once for each participant it finds.
     */
    public List<Participant> parseParticipants(String response) throws JSONException {
        final List<Participant> result = new ArrayList<>();

        JSONObject json = null;

        try {
            // This parse only checks that the response is valid JSON, and the parser below reads
            // the raw string again.
            json = new JSONObject(response);
        } catch (JSONException e) {
        }

        if (json != null) {
            parsing.JsonParticipantParser.parse(response, new parsing.ParseCallback() {
                @Override
                public void onParticipant(ContentValues values) {
                    try {
                        Participant participant = new Participant();

                        // Only the id, names and company are taken from the server data.
                        participant.setId(values.getAsString("id"));
                        participant.setFirstName(values.getAsString("fname"));
                        participant.setLastName(values.getAsString("lname"));
                        participant.setCompany(values.getAsString("company"));
                        // In collaboration-only mode, entries that fail the collaboration check
                        // are dropped.
                        if (collaborationOnly) {
                            if (isCollaborationParticipant(values)) {
                                result.add(participant);
                            }
                        } else {
                            result.add(participant);
                        }
                    } catch (NullPointerException e) {
                        // ignore
                    }
                }

                @Override
                public void onError(JSONException e) {
                    // ignore, no errors to be handled
                }
            });
        }

        return result;
    }

    /**
     * An entry counts as collaboration only when its collaboration flag is true, and it defaults
     * to false when the flag is missing. If the id is in the user's own domain, its caps must also
     * contain COLLABORATION. For example, an entry with collaboration=true and caps "VOICE" passes
     * for another domain but fails for the same domain.
     */
    private boolean isCollaborationParticipant(ContentValues values) throws NullPointerException {
        final String userAddresss = values.getAsString("id");
        // The user domain defaults to an empty string when it is not set.
        final String domain = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
        final boolean isDomain = ContactUtils.isSameDomain(userAddresss, domain);
        boolean isCollaboration = (values.getAsBoolean("collaboration") != null)
                ? values.getAsBoolean("collaboration") : false;
        if (isDomain) {
            String caps = values.getAsString("caps");
            isCollaboration = caps != null && caps.contains("COLLABORATION") && isCollaboration;
        }
        return isCollaboration;
    }
}
