package com.evrizo.mobile.android.ui.fragments;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.ContactImageLoader;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.NotificationHandler;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lists active chat sessions from ContactsProvider, newest first, with one footer row after the
 * last session.
 */
public class ChatListFragment extends BaseFragment implements View.OnClickListener{
    private RecyclerView recyclerView;
    private View emptyView;
    private RecyclerView.LayoutManager layoutManager;
    private SessionAdapter adapter;
    final int requestCode = 1002;




    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items 0, 1 and 2 are reported as handled. Any other id goes to the superclass.
        if (id == 2) {
            item.getIntent().getStringExtra("binderId");
        } else if (id != 0 && id != 1) {
            return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chats_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Snapshot of one sessions row. Columns are looked up by name, so the cursor must contain
     * every one of them. remoteCptEnabled is true only when the remoteCpt column holds exactly
     * "1".
     */
    private class SessionRecord{
        public String cid;
        public String localCpt;
        public String displayName;
        public String replyTo;
        public long time;
        public boolean remoteCptEnabled;
        public String remoteCpt;

        public SessionRecord(Cursor cursor){
            localCpt = cursor.getString(cursor.getColumnIndex("localCpt"));
            cid = cursor.getString(cursor.getColumnIndex("cid"));
            displayName = cursor.getString(cursor.getColumnIndex("dispName"));
            remoteCpt = cursor.getString(cursor.getColumnIndex("remoteCpt"));
            time = cursor.getLong(cursor.getColumnIndex("time"));
            replyTo = cursor.getString(cursor.getColumnIndex("replyTo"));
            remoteCptEnabled = "1".equals(cursor.getString(cursor.getColumnIndex("remoteCpt")));
        }
    }

    public interface ChatListListener{
        void openChat(String localCpt, String displayName);
        void openSessionDetails(Bundle b);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.activity_chat_list, container, false);
        recyclerView = v.findViewById(R.id.rv_chat_list);
        recyclerView.setHasFixedSize(true);
        emptyView = v.findViewById(android.R.id.empty);

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SessionAdapter();
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_end_all_chats){
        }
        else {
            // The dialog targets this fragment with request code 1002, so its result comes back
            // through onActivityResult here.
            if(item.getItemId() == R.id.menu_create_binder){
                InviteDialogFragment addCollabDialog = new InviteDialogFragment();
                Bundle args = new Bundle();
                args.putString("title", this.getString(R.string.collaboration_context_menu_create_group_chat));
                addCollabDialog.setArguments(args);
                addCollabDialog.show(getParentFragmentManager().beginTransaction(), "add_collab");
                addCollabDialog.setTargetFragment(this, requestCode);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds session rows plus one trailing footer item whose payload is null. The footer is
     * recognised only by being in the last position.
     */
    public class SessionAdapter extends RecyclerView.Adapter {
        List<ChatListItem> items;
        private final int typeBlank = 0;
        private final int typeRow = 1;
        private final int typeFooter = 2;

        public SessionAdapter(){
        }

        @Override
        public int getItemCount() {
            if(items == null)
                return 0;

            return items.size();
        }

        /**
         * Rebuilds the whole list. Without an activity the list becomes empty and the empty view
         * is shown.
         */
        public void reload(String tag){
            List<ChatListItem> newItems = new ArrayList<>();

            if (getActivity() != null) {
                Cursor cursor = getActivity().getContentResolver().query( ContactsProvider.IMSESSIONS_URI,
                        null, "active = 1",
                        null, "time DESC");
                while (cursor.moveToNext()) {
                    SessionRecord sr = new SessionRecord(cursor);
                    ChatListItem cli = new ChatListItem(sr);
                    newItems.add(cli);

                }
                cursor.close();
            }
            items = newItems;

            // The empty view is chosen before the footer is added. An empty list therefore gets no
            // footer and shows zero rows.
            if (items.size()==0){
                emptyView.setVisibility(View.VISIBLE);
            } else{
                emptyView.setVisibility(View.GONE);
            }

            // Sorting must come before the footer is appended. getTime on the footer's null
            // payload would throw NullPointerException.
            sortItems();
            // Trailing footer row
            if(items.size() >0) {
                // Example: with 3 sessions, items holds 4 entries. Positions 0 to 2 are rows and
                // position 3 is the footer.
                items.add(new ChatListItem(null));
            }

            notifyDataSetChanged();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder hd, int pos) {
            if (getItemViewType(pos) == typeFooter) {
                return;
            }

            SessionViewHolder holder = (SessionViewHolder) hd;
            holder.item = items.get(pos);

            // Holders are reused, so the photo is cleared and the join button hidden before the
            // new row is bound.
            holder.photo.setImageDrawable(null);
            holder.itemView.findViewById(R.id.btn_join_meet).setVisibility(View.GONE);

            // The ChatListItem constructor always sets CHAT, so every non-footer row takes this
            // branch.
            if (holder.item.itemType != ChatListItem.ItemType.COLLABORATION) {
                SessionRecord sr = (SessionRecord) holder.item.getItem();
                String cid = sr.cid;
                String localCpt = sr.localCpt;
                holder.localCpt = localCpt;

                holder.cid = cid;

                holder.photo.setTag(cid);
                ContactImageLoader.loadContactImage(holder.cid, holder.photo, R.drawable.evrizo_theme_photo_frame, null);
                holder.nameLabel.setText(sr.displayName);

                Cursor curs = getActivity().getContentResolver().query(ContactsProvider.IMMESSAGES_URI, new String[]{"isRead"}, "session = ? AND isRead = 1", new String[]{sr.localCpt}, null);

                if (curs.getCount() > 0) {
                    holder.unreadCount.setText("" + curs.getCount());
                    holder.unreadCount.setVisibility(View.VISIBLE);
                } else {
                    holder.unreadCount.setVisibility(View.INVISIBLE);
                }

                curs.close();

                curs = getActivity().getContentResolver().query(
                        ContactsProvider.IMMESSAGES_URI, null,
                        "session = ? ",
                        new String[]{holder.localCpt}, "time DESC LIMIT 1");

                // Only the newest message is shown (time DESC LIMIT 1). For multi-line data only
                // the part after the last newline is kept, and trim drops that newline. Example:
                // "Hi\nsee you" shows "see you".
                if (curs.getCount() > 0) {
                    curs.moveToFirst();
                    String data = curs.getString(curs.getColumnIndex("mData"));
                    String text;
                    if (data.contains("\n")){
                        text = data.substring(data.lastIndexOf("\n"));
                        text = text.trim();
                    } else {
                        text = data;
                    }
                    holder.lastMessage.setText(text);
                    holder.timeLabel.setText(DateFormatter.format(new Date(curs.getLong(curs.getColumnIndex("time"))), getActivity()));
                }
                curs.close();
            }

        }


        /**
         * typeBlank and any unknown type fall to the row layout. The footer holder leaves all view
         * fields null, which is why onBindViewHolder returns early for it.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            SessionViewHolder viewHolder;
            View v = null;
            switch (viewType) {
                case typeRow:
                default:

                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.im_sessions_row, parent, false);
                    viewHolder = new SessionViewHolder(v);
                    break;
                case typeFooter:

                    v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rounded_list_footer, parent, false);
                    viewHolder = new ChatListFragment.SessionAdapter.FooterViewHolder(v);
                    break;
            }

            return viewHolder;
        }

        /**
         * Newest first. Explicit comparisons avoid the overflow that casting a long difference to
         * int could cause. Collections.sort is stable, so equal times keep the query order.
         */
        private void sortItems() {
            Collections.sort(items, new Comparator<ChatListItem>() {
                @Override
                public int compare(ChatListItem lhs, ChatListItem rhs) {
                    if (lhs.getTime() > rhs.getTime()) {
                        return -1;
                    } else if (lhs.getTime() < rhs.getTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is always the footer. This requires items to be non-null, which
            // holds whenever getItemCount is above zero.
            if (items.size() == position + 1) {
                return typeFooter;
            }
            return typeRow;
        }

        /**
         * item, cid and localCpt are filled in by onBindViewHolder. The click and context menu
         * handlers depend on them being set first.
         */
        public class SessionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ChatListItem item;
            public void onJoinMeetClicked() {
            }

            String cid;
            String localCpt;
            View itemView;

            @Override
            public void onClick(View v) {
                if (item.itemType != ChatListItem.ItemType.COLLABORATION) {
                    ChatListListener listener = (ChatListListener) getActivity();
                    listener.openChat(cid, nameLabel.getText().toString());
                }
            }

            ImageView photo;
            TextView nameLabel;
            TextView lastMessage;
            TextView timeLabel;
            TextView unreadCount;


            /**
             * Leaves every view field null. The footer holder uses it.
             */
            public SessionViewHolder(View v, boolean footer) {
                super(v);
            }

            // View holder for a chat session row
            public SessionViewHolder(View v) {
                super(v);
                itemView = v;
                photo = v.findViewById(R.id.contact_row_photo);
                nameLabel = v.findViewById(R.id.contact_row_name);
                lastMessage = v.findViewById(R.id.imsession_rom_unread);
                timeLabel = v.findViewById(R.id.imsession_row_last_message);
                unreadCount = v.findViewById(R.id.NumberOfMessages);


                v.findViewById(R.id.btn_join_meet).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onJoinMeetClicked();
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.itemType != ChatListItem.ItemType.COLLABORATION) {

                            Bundle b = new Bundle();
                            b.putString("id", cid);
                            b.putString("displayname", nameLabel.getText().toString());
                            ChatListListener listener = (ChatListListener) getActivity();
                            listener.openSessionDetails(b);
                        }
                    }
                });

                v.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
                item.getItemType();
            }
        }

        public class FooterViewHolder extends SessionViewHolder {

            public FooterViewHolder(View v) {
                super(v, true);
            }
        }
    }

    /**
     * Wraps one list entry. The payload is a SessionRecord, or null for the footer. getTime casts
     * the payload, so it is only valid on non-footer entries.
     */
    static private class ChatListItem {
        public static enum ItemType {
            COLLABORATION,
            CHAT;
        }

        public ChatListItem(Object o) {

            itemType = ItemType.CHAT;
            item = o;
        }
        private ItemType itemType;
        private Object item;


        public long getTime() {
            SessionRecord sr = (SessionRecord)item;

            return sr.time;
        }

        public Object getItem() {
            return item;
        }

        public ItemType getItemType() {
            return itemType;
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This relies on the item order in chats_menu. Index 1 is hidden in both branches, and
        // index 0 stays visible only while FeatureCollaboration is on, which defaults to off.
        if(adapter != null && adapter.getItemCount() < 1){
            menu.getItem(1).setVisible(false);
        } else{
            menu.getItem(1).setVisible(false);
        }

        if(!AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false)){
            menu.getItem(0).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * A ContentObserver without a handler may get onChange on any thread. The reload is posted to
     * the main thread because it touches views and the adapter.
     */
    private final ContentObserver messagesObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            EvrizoApplication.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    adapter.reload("ContentObserver1");
                }
            });
        }

    };

    private final ContentObserver sessionsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            EvrizoApplication.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    adapter.reload("ContentObserver2");
                }
            });
        }

    };


    @Override
    public void onResume() {
        super.onResume();

        // Reloads first so the list is current before change notifications begin. Both observers
        // watch descendant URIs as well.
        adapter.reload("onResume");

        // Reload the list whenever the observed content changes
        getActivity().getContentResolver().registerContentObserver(ContactsProvider.IMSESSIONS_URI, true,
                sessionsObserver);

        getActivity().getContentResolver().registerContentObserver(ContactsProvider.IMMESSAGES_URI, true,
                messagesObserver);

        if(getActivity() != null){
            NotificationHandler.getInstance(getActivity()).cancelNotification(12);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registrations in onResume. No reloads happen while paused.
        getActivity().getContentResolver().unregisterContentObserver(sessionsObserver);
        getActivity().getContentResolver().unregisterContentObserver(messagesObserver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }
}
