/*
 * Shows one chat conversation with a contact as a scrolling message list and lets the user type,
 * send and copy messages. On attach, the fragment finds or creates an active session row for the
 * contact id in its arguments. It hands that session id to a view model and swaps each cursor the
 * view model publishes into a MessageAdapter. The adapter picks one of three row layouts by
 * message type and fills contact photos from a cache or from an asynchronous lookup. Resume and
 * pause broadcast which chat is on screen, and pause deletes a session that holds no messages.
 * ChatSessions groups the static content-provider writes for session and message rows.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.core.content.ContextCompat;

import app.contacts.ContactInfoLoader;
import io.reactivex.schedulers.Schedulers;
import logging.Logger2;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import app.event.viewmodel.CallHistoryViewModel;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ChatsManager;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.rx.services.contacts.model.CombinedContactInfo;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ChatFragment extends ListFragment {

    private static final String[] COLUMNS = new String[]{
            "_id",
            "cid",
            "mId",
            "mData",
            "time",
            "mType",
            "isRead"
    };
    /**
     * Session key: a random UUID from createSession or one read from an existing active row. It
     * filters the session and message queries, and it stays null when loadSession gets a null
     * contact id and no active row exists.
     */
    private String localCpt;
    /**
     * Built in initChat with no cursor. It gets its data only through updateCursor from the view
     * model.
     */
    private MessageAdapter adapter;
    /**
     * Both this and displayName are set by loadSession from the fragment arguments. displayName
     * feeds the title and the optional history note.
     */
    private String contactId;
    private String displayName;
    private CallHistoryViewModel viewModel;

    /**
     * Trims the input before deciding. For example, "  hi " is sent as "hi", while "   " becomes
     * empty and nothing is sent. The field is cleared in both cases.
     */
    private void sendMessage() {
        Intent intent = new Intent("com.evrizo.mobile.android.immanager.send_message");
        intent.putExtra("contact_id", contactId);

        EditText editText = getActivity().findViewById(R.id.EditText01);
        String messageText = editText.getText().toString().trim();

        intent.putExtra("message_data", messageText);
        intent.setPackage(getActivity().getPackageName());

        if (messageText.length() > 0) {
            intent.setPackage(getActivity().getPackageName());
            ChatsManager.getInstance().sendMessage(contactId, messageText);
        }

        editText.setText("");
    }

    /**
     * Reuses the first active session for this contact, or creates one, so reopening a chat
     * continues the same session until it is ended or removed in onPause.
     */
    private void loadSession(String contactId, String displayName) {

        this.contactId = contactId;
        this.displayName = displayName;
        // Get an appropriate session id
        Cursor activeSessions = getActivity().getContentResolver().query(
                ContactsProvider.IMSESSIONS_URI,
                null,
                "cid = ? AND active = 1",
                new String[]{
                        contactId
                },
                null);

        // Create a session if none exist
        if (activeSessions.getCount() < 1) {
            // With a null contact id no row is created, so localCpt stays null and the view model
            // gets a null session id.
            if (contactId != null) {
                localCpt = ChatSessions.createSession(getActivity(), contactId,
                        displayName);
            }
            Logger2.debug("ChatFragment", "No sessions to show in chatfragment");
        } else {
            // If several rows are active, only the first one the query returns is used.
            activeSessions.moveToFirst();
            localCpt = activeSessions.getString(activeSessions.getColumnIndex("localCpt"));
        }

        activeSessions.close();

        // Load messages from db and display
        viewModel.setSessionId(localCpt);
        // The fragment is the lifecycle owner, so delivery stops when it is destroyed.
        // reloadCursor runs after the observer is registered, so the first load reaches
        // updateCursor.
        viewModel.getCursor().observe(this, this::updateCursor);
        viewModel.reloadCursor();
    }

    /**
     * The note is a list header, not a cursor row. A header view carries no MessageViewHolder tag,
     * so onCreateContextMenu offers no copy item for it.
     */
    private void addInfoMessage(String message) {
        View convertView = LayoutInflater.from(getActivity()).inflate(R.layout.im_message_info, null);
        TextView messageView = convertView.findViewById(R.id.message);
        messageView.setText(message);
        ListView listView = getListView();
        listView.addHeaderView(convertView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Scoped to this fragment, and created before initChat because loadSession calls into it.
        viewModel = new ViewModelProvider(this).get(CallHistoryViewModel.class);
        initChat(activity);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 101 is the id onCreateContextMenu gives to its copy item.
            case 101: // Copy message
                // The text is the copy stored in the item's intent when the menu was built, so it
                // matches the row that was long-pressed.
                String message = item.getIntent().getExtras().getString("message", null);
                if (message != null) {
                    ClipboardManager clip = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText(getString(R.string.message), message);
                    clip.setPrimaryClip(data);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only long presses on rows of this fragment's list get a menu. Any other view, or menu
        // info without an adapter position, leaves the menu as the superclass built it.
        if (v != getView().findViewById(android.R.id.list)
                || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MessageViewHolder viewHolder = (MessageViewHolder) adapterMenuInfo.targetView.getTag();
        // Rows of the information type have isInfo set and get no copy item. Rows with empty text
        // get none either.
        if (viewHolder != null && viewHolder.isInfo == false) {
            String messageText = viewHolder.messageView.getText().toString();
            if (!TextUtils.isEmpty(messageText)) {
                menu.setHeaderTitle(R.string.message);
                MenuItem item;
                item = menu.add(Menu.NONE, 101, Menu.NONE, R.string.context_menu_copy);
                Bundle bundle = new Bundle();
                bundle.putString("message", messageText);
                Intent intent = new Intent().putExtras(bundle);
                item.setIntent(intent);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_end_chat) {
            // Flag session as inactive
            ContentValues values = new ContentValues();
            // The session is flagged inactive instead of deleted. The next loadSession for this
            // contact finds no active row and creates a fresh session, while the old rows stay in
            // the provider.
            values.put("active", Boolean.FALSE);
            getActivity().getContentResolver().update(ContactsProvider.IMSESSIONS_URI, values,
                    "localCpt = ?", new String[]{
                            localCpt
                    });

            getFragmentManager().popBackStack();
            ((MainFragmentActivity) getActivity()).animateHandles(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // An empty CHAT_ID tells receivers that no chat is on screen. onResume sends the session
        // id under the same action.
        Intent intent = new Intent("ACTIVE_CHAT");
        intent.putExtra("CHAT_ID", "");

        getActivity().sendBroadcast(intent);

        if (localCpt != null) {
            Cursor sessionMessages = getActivity().getContentResolver().query(ContactsProvider.IMMESSAGES_URI,
                    new String[]{"isRead"},
                    "session = ?",
                    new String[]{localCpt},
                    null);
            // Only the row count matters here, which is why the projection has a single column. A
            // session without messages has its row deleted when the user leaves.
            if (sessionMessages.getCount() == 0) {
                // The session has no messages, so it can be removed
                ChatSessions.endSession(getActivity(), localCpt);
            }
            sessionMessages.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent("ACTIVE_CHAT");
        // Announces this session as the one on screen. This pairs with the empty id sent from
        // onPause.
        intent.putExtra("CHAT_ID", localCpt);

        getActivity().sendBroadcast(intent);

        ChatSessions.markSessionRead(getActivity(), localCpt);

        if (getActivity() != null) {
            // Resizing keeps the input field above the soft keyboard while this chat is shown.
            // onStop switches the window back to no adjustment.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }
        if (localCpt != null && getActivity() != null) {
            final NotificationHandler notificationHandler = NotificationHandler.getInstance(getActivity());
            // Clears the chat notification for this session now that its messages are visible.
            notificationHandler.cancelChatNotification(localCpt, 1);
        }
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        TextView titleView = getView().findViewById(R.id.IMTitle);
        titleView.setText(getString(R.string.chat_with, displayName));

        AppSettings appsettings = AppSettings.getInstance();
        // The history note appears only when this setting is true. It defaults to false when
        // unset.
        boolean showHistory = appsettings.getBoolean(AppSettings.SettingKey.FeatureCollaboration,
                false);

        if (showHistory) {
            addInfoMessage(getString(R.string.old_chat_warning, displayName));
        }

        final EditText editText = getActivity().findViewById(R.id.EditText01);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consuming Enter sends the text instead of inserting a line break.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
        final ListView listView = getListView();
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the message list hides the keyboard. Returning false leaves the touch to
                // the list, so scrolling and long presses still work.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                return false;
            }
        });

        ImageButton sendButton = getView().findViewById(R.id.send_im_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // The header from addInfoMessage is added above, before the adapter is set here, which
        // older ListView versions require.
        setListAdapter(adapter);
        // Together with stack-from-bottom, this keeps the newest message at the bottom and scrolls
        // there whenever rows are added.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setStackFromBottom(true);
        registerForContextMenu(getListView());
    }

    /**
     * Retains the instance, loads the chat session named by the arguments
     * and creates the message adapter.
     */
    protected void initChat(Context activity) {

        // The instance is kept across configuration changes, so the session id, adapter and photo
        // cache survive a rotation.
        setRetainInstance(true);
        loadSession(
                getArguments().getString("id"),
                getArguments().getString("displayname"));
        // The null cursor makes the adapter empty until the view model publishes one.
        adapter = new MessageAdapter(activity, null);

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        initChat(activity);
    }

    private void updateCursor(Cursor cursor) {
        // swapCursor replaces the data and returns the previous cursor without closing it, so that
        // cursor's lifetime stays with whoever produced it.
        adapter.swapCursor(cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.im2, container, false);
    }

    /**
     * Link movement that ignores the release of a long press, so a long press
     * does not also open a link.
     */
    static class LongPressMovementMethod extends LinkMovementMethod {
        /**
         * One instance serves every message view. Its pressTime is shared, so it tracks the most
         * recent press on any of them.
         */
        private static LongPressMovementMethod INSTANCE = new LongPressMovementMethod();
        long pressTime;
        long longPressTimeout = ViewConfiguration.getLongPressTimeout();

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                // The press time is recorded on ACTION_DOWN and compared on ACTION_UP.
                pressTime = System.currentTimeMillis();
            }

            if (action == MotionEvent.ACTION_UP) {
                long now = System.currentTimeMillis();
                // For example, with a 400 ms timeout, a release 450 ms after the press is
                // swallowed and no link opens. A release after 120 ms falls through and the link
                // is clicked.
                if (now - pressTime >= longPressTimeout) {
                    return true;
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }

        public static MovementMethod getInstance() {
            return INSTANCE;
        }
    }

    public static abstract class ChatSessions {

        public static String createSession(Context context, String identifier, String displayName) {

            // The random UUID is both the returned id and the localCpt column used as the key by
            // every later query on this session.
            final String localCpt = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("time", System.currentTimeMillis());
            values.put("cid", identifier);
            values.put("dispName", displayName);
            values.put("localCpt", localCpt);
            values.put("active", Boolean.TRUE);

            Uri uri = context.getContentResolver().insert(ContactsProvider.IMSESSIONS_URI, values);
            // Observers of the inserted row's URI are told about the new session.
            context.getContentResolver().notifyChange(uri, null);
            return localCpt;
        }

        public static void markSessionRead(Context context, String localCpt) {
            ContentValues values = new ContentValues();
            // Writes false to isRead for every message row of the given session.
            values.put("isRead", Boolean.FALSE);

            context.getContentResolver().update(ContactsProvider.IMMESSAGES_URI, values,
                    "session = ?",
                    new String[]{
                            localCpt
                    });

            // The whole messages URI is notified, so any message cursor watching it reloads.
            context.getContentResolver().notifyChange(ContactsProvider.IMMESSAGES_URI, null);
        }

        public static void endSession(Context context, String localCpt) {
            // Deletes only the session row. Message rows are not touched here.
            context.getContentResolver().delete(ContactsProvider.IMSESSIONS_URI,
                    "localCpt = ?",
                    new String[]{
                            localCpt
                    });
        }
    }

    protected class MessageViewHolder {
        TextView messageView;
        TextView timeView;
        ImageView photoView;
        boolean showTime;
        /**
         * True only for holders built for information-type rows, which have no time or photo view.
         */
        boolean isInfo = false;
    }

    class MessageAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        /**
         * Bitmaps keyed by contact id. Entries are added only for contacts whose lookup returned
         * an image, and nothing in this class removes them.
         */
        private HashMap<String, Bitmap> photoCache;

        public MessageAdapter(Context ctx, Cursor c) {
            // false turns off automatic requery. New data arrives only through swapCursor.
            super(ctx, c, false);
            photoCache = new HashMap<String, Bitmap>();
            inflater = LayoutInflater.from(ctx);
        }

        private void loadContactPhoto(final String contactId, final ImageView photoView) {
            if (TextUtils.isEmpty(contactId) || photoView == null) {
                return;
            }

            // The lookup runs on the io scheduler, and its result is delivered on the main thread,
            // where views may be touched.
            ContactInfoLoader.loadCombinedInfo(EvrizoApplication.getInstance(), contactId, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CombinedContactInfo>() {

                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(CombinedContactInfo contactInfo) {
                            // List rows are recycled. If the view's tag has since changed to
                            // another contact, this late result is dropped, so it cannot show the
                            // wrong photo.
                            if (!contactId.equals(photoView.getTag())) {
                                return;
                            }

                            // Image values other than -1 and 0 use and cache the loaded bitmap.
                            // Otherwise the frame drawable is shown and nothing is cached, so the
                            // lookup repeats on the next bind.
                            if (contactInfo.contactDTO.getImage() != -1 &&
                                    contactInfo.contactDTO.getImage() != 0) {

                                photoView.setImageBitmap(contactInfo.bitmap);
                                photoCache.put(contactId, contactInfo.bitmap);
                            } else {
                                photoView.setImageDrawable(ContextCompat.getDrawable(photoView.getContext(), R.drawable.evrizo_theme_photo_frame));
                            }
                            photoView.invalidate();
                            photoView.postInvalidate();


                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the view falls back to the frame drawable, and nothing is
                            // cached.
                            if (photoView.getContext() != null) {
                                photoView.setImageDrawable(ContextCompat.getDrawable(photoView.getContext(), R.drawable.evrizo_theme_photo_frame));
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }

        @Override
        public void bindView(View outerView, Context context, Cursor cursor) {
            MessageViewHolder viewHolder = (MessageViewHolder) outerView.getTag();

            // Set to true on every bind, so the INVISIBLE branch below is never taken from here.
            viewHolder.showTime = true;
            viewHolder.messageView.setText(cursor.getString(cursor.getColumnIndex("mData")));
            viewHolder.messageView.setMovementMethod(LongPressMovementMethod.getInstance());
            String messageType = cursor.getString(cursor.getColumnIndex("mType"));
            // Information rows stop here because their holder has no timeView or photoView.
            if (ChatsManager.MessageType.INFORMATION_MESSAGE.name().equals(messageType)) {
                return;
            }
            viewHolder.photoView.setVisibility(View.VISIBLE);
            String contactId = cursor.getString(cursor.getColumnIndex("cid"));
            // The contact id stored as the tag is what loadContactPhoto compares against when its
            // result arrives.
            viewHolder.photoView.setTag(contactId);
            viewHolder.timeView.setText(DateFormatter.format(new Date(cursor.getLong(cursor.getColumnIndex("time"))),getActivity()));
            if (viewHolder.showTime) {
                viewHolder.timeView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.timeView.setVisibility(View.INVISIBLE);
            }

            // A cache hit shows the bitmap at once. On a miss, a recycled view's old image is
            // cleared first, so another contact's photo does not show while the lookup runs.
            if (photoCache.containsKey(cursor.getString(cursor.getColumnIndex("cid")))) {
                viewHolder.photoView.setImageBitmap(photoCache.get(contactId));
            } else {
                viewHolder.photoView.setImageDrawable(null);
                loadContactPhoto(contactId, viewHolder.photoView);
            }
        }

        @Override
        public int getItemViewType(int position) {
            Cursor cursor = getCursor();
            // This moves the adapter's shared cursor. CursorAdapter repositions the cursor before
            // calling newView and bindView, so those calls read the right row.
            cursor.moveToPosition(position);
            String messageType = cursor.getString(cursor.getColumnIndex("mType"));

            if (ChatsManager.MessageType.OUTGOING_MESSAGE.name()
                    .equals(messageType)) {
                return 0;
            } else if (ChatsManager.MessageType.INCOMING_MESSAGE.name()
                    .equals(messageType)) {
                return 1;
            } else if (ChatsManager.MessageType.INFORMATION_MESSAGE.name()
                    .equals(messageType)) {
                return 2;
            }

            // A null or unknown type falls back to the outgoing layout.
            return 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            MessageViewHolder viewHolder = new MessageViewHolder();

            View convertView;

            int position = cursor.getPosition();
            // The cursor is already on the row being built, so the layout matches that row's
            // message type.
            int type = getItemViewType(position);

            switch (type) {
                case 1:
                    convertView = inflater.inflate(R.layout.im_message_received, parent, false);
                    viewHolder.messageView = convertView.findViewById(R.id.message);
                    viewHolder.timeView = convertView.findViewById(R.id.timestamp);
                    viewHolder.photoView = convertView.findViewById(R.id.contact_row_photo);
                    convertView.setTag(viewHolder);
                    break;

                case 2:
                    convertView = inflater.inflate(R.layout.im_message_info, parent, false);
                    viewHolder.messageView = convertView.findViewById(R.id.message);
                    viewHolder.isInfo = true;
                    convertView.setTag(viewHolder);
                    break;

                case 0:
                default:
                    convertView = inflater.inflate(R.layout.im_message, parent, false);
                    viewHolder.messageView = convertView.findViewById(R.id.message);
                    viewHolder.timeView = convertView.findViewById(R.id.timestamp);
                    viewHolder.photoView = convertView.findViewById(R.id.contact_row_photo);
            }
            // Storing the holder as the tag lets bindView and onCreateContextMenu get it back from
            // the row view.
            convertView.setTag(viewHolder);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // This must stay 3, one more than the highest value getItemViewType returns (2),
            // because ListView recycles rows per type index.
            return 3;
        }

    }
}
