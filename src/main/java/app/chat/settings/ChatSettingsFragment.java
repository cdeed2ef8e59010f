/*
 * Shows a settings dialog for one chat, with a header for topic, cover and description, a mute
 * switch, a member list and a delete-or-leave action. The chat arrives as the "chatObj" argument.
 * On each resume or pull-to-refresh, updateViews swaps it for the repository copy, takes its
 * detail object and rebuilds the screen; members load asynchronously and are drawn into a
 * container after sorting. Edits, role changes and cover uploads go through the detail object, and
 * most successes end in reloadChat, which refreshes the chat and its member rows. Whether the
 * current user is owner or editor decides which rows and actions appear. Results go back to the
 * target fragment, and invitations come back as request 1000.
 */
package app.chat.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Chat.MemberAccessType;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.fragments.AddParticipantDialog;
import com.evrizo.mobile.android.ui.fragments.BaseDialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logging.Logger2;
import mediapicker.MediaPicker;
import mediapicker.MediaPicker.MediaSource;
import mediapicker.MediaPickerCallback;
import app.ui.UiUtils;

/**
 * Dialog fragment that is also the click listener for the header and action rows and the refresh
 * listener for the swipe container; onClick picks the action by view id.
 */
public class ChatSettingsFragment extends BaseDialogFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "ChatSettingsFragment";
    /**
     * Bound in setupMuteSwitch; its change listener is detached and reattached when a mute request
     * fails so that the revert does not send a new request.
     */
    public SwitchCompat muteSwitch;
    /**
     * Starts as the argument copy and is replaced by the repository copy in updateViews and
     * reloadChat; most helpers dereference it without a null check, so they need updateViews to
     * have run first.
     */
    private Chat chat;
    /**
     * Taken from chat.getChatDetail() and used for every server-side edit; onDestroy cleans it up
     * and nulls it.
     */
    private ChatDetail chatDetail;
    private ChatRepo chatRepo;
    private CircleImageView coverImage;
    private TextView topicView;
    private TextView descriptionView;
    /**
     * Sorted result of the last getMembers call; stays null until the first load completes, and
     * while it is null isCurrentUserEditor returns false and refreshMemberList draws nothing.
     */
    private List<ChatMember> members;
    private ViewGroup membersContainer;
    private View rootView;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Static, so one slot is shared by all instances; only showMessage assigns it, onPause
     * dismisses it, and its dismiss listener clears it only if it still holds that same dialog, so
     * a newer dialog's reference is not wiped by an older one.
     */
    private static AlertDialog activeDialog;

    // Marker item rendered as the "Invite" row
    private final Object invitePlaceholder = new Object();

    // Marker item rendered as the "Show all members" row
    private final Object showAllPlaceholder = new Object();

    /**
     * Last topic this fragment saved successfully; onClick prefers it over chat.getTopic() when
     * prefilling the topic editor, because the chat object is not refreshed after a topic update.
     */
    private String customTopic = null;

    /**
     * Reads the mute flag from the repository's current copy of the chat rather than the argument
     * copy, fetching the repository lazily; returns false when there is no chat or no repository.
     */
    private boolean isChatMuted() {
        if (chat == null) {
            return false;
        }
        if (chatRepo == null)
            chatRepo = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getChatRepo();
        if (chatRepo != null) {
            Chat freshChat = chatRepo.getChatById(chat.getId());
            return freshChat.isMute();
        }
        return false;
    }

    private void configureMediaPicker() {
        // Sets the picker title to the app name but hides the title; onCreateView calls this
        // before any picker can be opened.
        final String appName = getString(org.webrtc.R.string.app_name);
        MediaPicker.getInstance(EvrizoApplication.getInstance()).setTitle(appName).setShowTitle(false);
    }

    // mode: 0 = topic, 2 = duplicate, 3 = description
    private void showEditDialog(final String title, final String positiveBtnText, String text, final int mode) {
        // Builds a dialog holding one EditText; the positive button dispatches on mode, and a mode
        // other than 0, 2 or 3 just closes the dialog without any request.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        final EditText input = new EditText(getActivity());
        final ViewGroup.LayoutParams lp =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);

        // Prefills only non-empty text and puts the cursor after it, so the user appends to it.
        // For example, "Team" sets the selection to 4.
        if (!TextUtils.isEmpty(text)) {
            input.setText(text);
            if (!TextUtils.isEmpty(text))
                input.setSelection(text.length());
        }

        builder.setView(input);

        builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String value = input.getText().toString();
                // Description: on success, shows the new text at once and calls reloadChat, which
                // re-reads the chat and redraws the member rows.
                if (mode == 3) {
                    final String description = value;
                    chatDetail.updateChatDescription(description, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            descriptionView.setText(description);
                            reloadChat();
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_set_description, Toast.LENGTH_SHORT);
                        }

                    });
                } else if (mode == 0) {
                    // Topic: on success, updates the toolbar, the header text and customTopic.
                    // There is no reload here, so customTopic is what keeps the next edit dialog
                    // showing the new topic.
                    final String newTopic = value;
                    chatDetail.updateChatTopic(value, new ApiCallback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            EvrizoAlertsManager.getInstance().showToastResource(R.string.chat_topic_updated, Toast.LENGTH_SHORT);
                            toolbar.setTitle(newTopic);
                            topicView.setText(newTopic);
                            customTopic = newTopic;
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_update_chat_topic, Toast.LENGTH_SHORT);
                        }
                    });
                } else if (mode == 2) {
                    String newTopic = value;
                    // An empty name falls back to "NewChat". A successful duplicate only shows a
                    // toast and leaves this screen on the current chat; errors are silent.
                    if (TextUtils.isEmpty(newTopic)) {
                        newTopic = "NewChat";
                    }
                    chatDetail.duplicateChat(newTopic, new ApiCallback<Chat>() {
                        @Override
                        public void onCompleted(Chat belrazoChat) {
                            EvrizoAlertsManager.getInstance().showToastMessage("Duplication done.", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    });
                }
            }
        });

        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.Cancel, null);

        builder.show();
    }

    /**
     * Owners get delete wording and everyone else gets leave wording; for chats that are not
     * individual, the meetings-removal notice is appended. OK does not call the server here; it
     * hands the chat and a delete flag to the target fragment through finishWithResult(true).
     */
    private void showDeleteOrLeaveDialog() {
        AlertDialog.Builder builderAsk = new AlertDialog.Builder(getActivity());
        String messageText;
        String titleText;
        if (isCurrentUserOwner()) {
            messageText = getString(R.string.delete_confirmation);
            titleText = getString(R.string.collaboration_delete_confirmation);
        } else {
            messageText = getString(R.string.leave_confirmation);
            titleText = getString(R.string.collaboration_leave_confirmation);
        }
        if (!chat.isIndividualChat()) {
            messageText = messageText + " " + getString(R.string.meetings_removal_message);
        }
        builderAsk.setTitle(titleText);
        builderAsk.setMessage(messageText);
        builderAsk.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finishWithResult(true);
            }
        });

        builderAsk.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        builderAsk.show();
    }

    private void loadMembers() {
        // Loads members asynchronously and, on success, replaces the list, sorts it and redraws
        // the rows. Nothing happens when chatDetail is null, and errors are ignored, so the
        // previous list stays on screen.
        if (chatDetail != null) {
            chatDetail.getMembers(new ApiCallback<List<ChatMember>>() {
                @Override
                public void onCompleted(List<ChatMember> apiMembers) {
                    members = apiMembers;
                    Collections.sort(members, memberComparator);
                    setupMembersView();
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * Puts the chat owner first and the current user next; other pairs compare equal, and
     * Collections.sort is stable, so they keep server order. Example: [Bob, me, Owner] sorts to
     * [Owner, me, Bob]. If the owner is also the current user, the owner rule decides first.
     */
    private final Comparator<User> memberComparator = new Comparator<User>() {
        @Override
        public int compare(final User left, final User right) {

            if (left == null && right == null) {
                // Treat egal
                return 0;
            }
            // Reads the owner from the chat field on every comparison, so sorting needs chat to be
            // set.
            final User chatOwner = chat.getOwner();

            if (chatOwner.equals(left) && !chatOwner.equals(right)) {
                return -1;
            } else if (chatOwner.equals(right) && !chatOwner.equals(left)) {
                return 1;
            } else if (left != null && left.isMyself() && !right.isMyself()) {
                return -1;
            } else if (left != null && right.isMyself() && !left.isMyself()) {
                return 1;
            }
            return 0;
        }
    };

    private void finishWithResult(boolean delete) {
        // Puts the chat under "chatObj" and adds "delete" only when the flag is true, then calls
        // the target fragment's onActivityResult directly with RESULT_OK and closes. The caller
        // must have set a target fragment.
        Intent intent = new Intent();
        intent.putExtra("chatObj", chat);
        if (delete)
            intent.putExtra("delete", true);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    private View createMemberView(Object itemObject) {
        // Builds one row for three kinds of item: a ChatMember gives a member row, the show-all
        // marker gives the "show all" row, and any other non-null object gives the invite row.
        // null gives null.
        if (itemObject == null) {
            return null;
        }
        View view;
        if (itemObject instanceof ChatMember) {
            final ChatMember member = (ChatMember) itemObject;
            view = LayoutInflater.from(getActivity()).inflate(R.layout.mc_item_invited_members, null);
            final CircleImageView avatarView = view.findViewById(R.id.iv_member_avatar);
            TextView memberNameView = view.findViewById(R.id.tv_member_name);
            TextView orgNameView = view.findViewById(R.id.tv_member_org);
            TextView userRole = view.findViewById(R.id.tv_member_role);
            ImageView moreAction = view.findViewById(R.id.more_action);

            member.fetchAvatar(new ApiCallback<String>() {
                @Override
                public void onCompleted(String filePath) {
                    Logger2.info(TAG, "user.fetchAvatar : " + filePath);
                    Picasso.get().load("file://" + filePath).placeholder(R.drawable.ic_avatar).into(avatarView);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {

                }
            });
            // Display name falls back in steps: first and last, then whichever one exists, then
            // the unique id, with a "(Me)" suffix for the current user. Example: first "Ana" with
            // no last name gives "Ana"; with neither name, the unique id is shown.
            String fullName;

            if (!TextUtils.isEmpty(member.getFirstName()) && !TextUtils.isEmpty(member.getLastName())) {
                fullName = String.format("%s %s", member.getFirstName(), member.getLastName());
            } else if (!TextUtils.isEmpty(member.getFirstName())) {
                fullName = member.getFirstName();
            } else {
                fullName = member.getLastName();
            }
            if (TextUtils.isEmpty(fullName)) {
                fullName = member.getUniqueId();
            }
            if (member.isMyself()) {
                fullName = fullName + " (" + getString(R.string.Me) + ")";
            }

            memberNameView.setText(fullName);
            String jobTitle = member.getTitle();
            // An empty job title hides the view with GONE, so it takes no space in the row.
            if (TextUtils.isEmpty(jobTitle)) {
                orgNameView.setVisibility(View.GONE);
            } else {
                orgNameView.setVisibility(View.VISIBLE);
                orgNameView.setText(jobTitle);
            }

            // NONE is labelled as Viewer; any other value not listed falls back to the enum
            // constant's name.
            switch (member.getAccessType()) {
                case OWNER:
                    userRole.setText(getString(R.string.Owner));
                    break;
                case EDITOR:
                    userRole.setText(getString(R.string.Editor));
                    break;
                case VIEWER:
                    userRole.setText(getString(R.string.Viewer));
                    break;
                case NONE:
                    userRole.setText(getString(R.string.Viewer));
                    break;
                default:
                    userRole.setText(member.getAccessType().name());
                    break;
            }
            // Reads the member from the row's tag, set below, rather than the captured variable.
            // Every non-owner gets Remove (id 1). Only when the current user owns the chat are
            // role items added: NONE gets owner, editor and viewer (10, 11, 12), VIEWER gets
            // editor, and EDITOR gets viewer.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatMember member = (ChatMember) v.getTag();
                    PopupMenu popupMenu = new PopupMenu(getContext(), v.findViewById(R.id.anchor_popup_menu));
                    if (member.getAccessType() != MemberAccessType.OWNER) {
                        popupMenu.getMenu().add(0, 1, 0, R.string.Remove);
                    }
                    if (isCurrentUserOwner()) {
                        switch (member.getAccessType()) {
                            case NONE:
                                popupMenu.getMenu().add(0, 10, 0, com.belrazo.sdk.R.string.Make_Owner);
                                popupMenu.getMenu().add(0, 11, 0, com.belrazo.sdk.R.string.Make_Editor);
                                popupMenu.getMenu().add(0, 12, 0, com.belrazo.sdk.R.string.Make_Viewer);
                                break;
                            case VIEWER:
                                popupMenu.getMenu().add(0, 11, 0, com.belrazo.sdk.R.string.Make_Editor);
                                break;
                            case EDITOR:
                                popupMenu.getMenu().add(0, 12, 0, com.belrazo.sdk.R.string.Make_Viewer);
                                break;
                        }
                    }

                    UiUtils.colorMenuTitles(getContext(), popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Each action calls the detail object and runs reloadChat on success,
                            // so the rows are rebuilt with new roles; failures show the server's
                            // message as a toast. Returning false leaves default menu handling in
                            // place.
                            switch (item.getItemId()) {
                                case 1:
                                    chatDetail.removeMember(member.getUniqueId(), member.getOrgId(), new ApiCallback<Void>() {
                                        @Override
                                        public void onCompleted(Void result) {
                                            reloadChat();
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            EvrizoAlertsManager.getInstance().showToastMessage(errorMsg, Toast.LENGTH_SHORT);
                                        }
                                    });
                                    break;
                                case 10:
                                    chatDetail.updateUserAccessType(member, MemberAccessType.OWNER, new ApiCallback<Void>() {
                                        @Override
                                        public void onCompleted(Void result) {
                                            reloadChat();
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            Log.d("ChatSettingsFragment", "updateUserAccessType(user : " + errorMsg);
                                            EvrizoAlertsManager.getInstance().showToastMessage(errorMsg, Toast.LENGTH_SHORT);
                                        }
                                    });
                                    break;
                                case 11:
                                    chatDetail.updateUserAccessType(member, MemberAccessType.EDITOR, new ApiCallback<Void>() {
                                        @Override
                                        public void onCompleted(Void result) {
                                            reloadChat();
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            EvrizoAlertsManager.getInstance().showToastMessage(errorMsg, Toast.LENGTH_SHORT);
                                        }
                                    });
                                    break;
                                case 12:
                                    chatDetail.updateUserAccessType(member, MemberAccessType.VIEWER, new ApiCallback<Void>() {
                                        @Override
                                        public void onCompleted(Void result) {
                                            reloadChat();
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorMsg) {
                                            EvrizoAlertsManager.getInstance().showToastMessage(errorMsg, Toast.LENGTH_SHORT);
                                        }
                                    });
                                    break;
                            }
                            return false;
                        }
                    });
                    popupMenu.show();
                }
            };

            // Rows for the current user, the owner, any member of an individual chat, or any
            // member when the current user is neither editor nor owner get no click handler and no
            // tag. Their more-action icon is made INVISIBLE, which keeps its layout space.
            boolean disableOption = member.isMyself() || member.getAccessType() == MemberAccessType.OWNER || chat.isIndividualChat() ||
                    (!isCurrentUserEditor() && !isCurrentUserOwner());
            if (!disableOption) {
                view.setTag(member);
                view.setOnClickListener(onClickListener);
            } else {
                moreAction.setVisibility(View.INVISIBLE);
            }
        } else {
            view = LayoutInflater.from(getActivity()).inflate(R.layout.mc_single_text_button_layout, null);
            TextView memberInviteTxt = view.findViewById(R.id.tv_view);
            View.OnClickListener onClickListener;
            // The markers are matched by identity, so only these exact field objects are
            // recognized.
            if (itemObject == showAllPlaceholder) {
                memberInviteTxt.setText(R.string.show_all_members);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Redraws with every member. The expanded state is not stored, so the next
                        // member load, which calls refreshMemberList(false), collapses the list
                        // again.
                        refreshMemberList(true);
                    }
                };
            } else {
                memberInviteTxt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_shortcut_plus_b, 0, 0, 0);
                memberInviteTxt.setText(R.string.Invite);
                memberInviteTxt.setTypeface(memberInviteTxt.getTypeface(), Typeface.BOLD);
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the add-participant dialog with the chat and an isStream flag and
                        // targets this fragment with request code 1000, which onActivityResult
                        // turns into a delayed reload.
                        AddParticipantDialog dialog = new AddParticipantDialog();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isStream", true);
                        bundle.putParcelable("chatObj", chat);
                        dialog.setArguments(bundle);
                        dialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "add_room");
                        dialog.setTargetFragment(ChatSettingsFragment.this, 1000);
                    }
                };
            }

            view.setOnClickListener(onClickListener);
        }
        return view;
    }

    /**
     * Finds the current user's entry in the loaded members and is true only if that entry's access
     * is EDITOR, so an owner gets false here; before members load it is false.
     */
    private boolean isCurrentUserEditor() {
        if (members != null) {
            for (ChatMember chatMember : members) {
                if (chatMember.isMyself()) {
                    return chatMember.getAccessType() == Chat.MemberAccessType.EDITOR;
                }
            }
        }
        return false;
    }

    private boolean isCurrentUserOwner() {
        // Ownership is decided from the chat's owner object, not from the member list, so this
        // works before members have loaded.
        return chat != null ? chat.getOwner().isMyself() : false;
    }

    private void reloadChat() {
        // Replaces the chat with the repository copy, takes its new detail object and reloads
        // members. Only the member rows are redrawn; the header and mute switch keep their current
        // state.
        if (chatRepo != null) {
            chat = chatRepo.getChatById(chat.getId());
            chatDetail = chat.getChatDetail();
            loadMembers();
        }
    }

    public void reloadChatDelayed() {
        // Runs reloadChat on the main thread after 900 ms; onActivityResult uses this for request
        // 1000.
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                reloadChat();
            }
        }, 900);
    }

    private void setupActionButtons() {
        // Both rows send their clicks to onClick. The duplicate row is set GONE here and the owner
        // branch below also sets GONE, so every path through this method leaves it hidden.
        final TextView duplicate = rootView.findViewById(R.id.duplicate_tv);
        duplicate.setOnClickListener(this);
        duplicate.setVisibility(View.GONE);

        final TextView deleteOrLeave = rootView.findViewById(R.id.delete_or_leave_tv);
        deleteOrLeave.setOnClickListener(this);

        final boolean isCurrentUserOwner = isCurrentUserOwner();

        if (!chat.isIndividualChat() && isCurrentUserOwner) {
            duplicate.setVisibility(View.GONE);
        }

        // Non-owners see "Leave"; owners keep the label defined in the layout.
        if (!isCurrentUserOwner) {
            deleteOrLeave.setText(R.string.Leave);
        }
    }

    private void setupChatHeader() {
        // Individual chats hide topic, cover and description and skip binding them, so coverImage,
        // topicView and descriptionView stay null for such chats.
        if (chat.isIndividualChat()) {
            rootView.findViewById(R.id.topic_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.cover_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.stream_description_layout).setVisibility(View.GONE);
        } else {
            // In group chats the three sections are visible only to the owner, but the views are
            // still bound, filled and given click listeners when hidden.
            if (isCurrentUserOwner()) {
                rootView.findViewById(R.id.topic_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cover_layout).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.stream_description_layout).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.topic_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.cover_layout).setVisibility(View.GONE);
                rootView.findViewById(R.id.stream_description_layout).setVisibility(View.GONE);
            }

            coverImage = rootView.findViewById(R.id.chat_cover_iv);
            rootView.findViewById(R.id.cover_layout).setOnClickListener(this);
            // Loads the cover with NO_CACHE so that a replaced file at the same path is read again
            // rather than taken from Picasso's memory cache.
            chat.fetchCover(new ApiCallback<String>() {
                @Override
                public void onCompleted(String filepath) {
                    Logger2.info(TAG, "mChat.fetchCover : " + filepath);
                    Picasso.get().load("file://" + filepath).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_cyritec_default).into(coverImage);
                }

                @Override
                public void onError(int i, String s) {

                }
            });

            topicView = rootView.findViewById(R.id.chat_title_tv);
            rootView.findViewById(R.id.topic_layout).setOnClickListener(this);
            topicView.setText(chat.getTopic());
            descriptionView = rootView.findViewById(R.id.chat_des_tv);
            // Loads the description asynchronously; a failure shows the same toast that is used
            // for a failed description update.
            chatDetail.getChatDescription(new ApiCallback<String>() {
                @Override
                public void onCompleted(String description) {
                    descriptionView.setText(description);
                }

                @Override
                public void onError(int i, String s) {
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_set_description, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    private void setupMuteSwitch() {
        // The saved mute state is applied before this call attaches its listener, so the initial
        // setChecked does not send a mute request.
        muteSwitch = rootView.findViewById(R.id.btn_switch);
        final boolean mute = isChatMuted();
        Logger2.error(TAG, "setMute() mute = {}- {} , " + mute + " , " + chat.getId());
        muteSwitch.setChecked(mute);
        muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setMuteNotifications(isChecked);
            }
        });
    }

    private void setupMembersView() {
        // Binds the container and draws the collapsed list; loadMembers calls this after every
        // successful member load.
        membersContainer = rootView.findViewById(R.id.members_container);
        refreshMemberList(false);
    }

    /**
     * Sends the new mute state. On error, the switch is set back to the opposite value with its
     * listener removed, so the revert sends no request, and then the listener is restored.
     * Example: turning mute on fails, the switch returns to off silently, and later toggles still
     * work.
     */
    private void setMuteNotifications(boolean mute) {
        Logger2.info(TAG, "setNotificationOnOff : " + mute + " , " + chat.getId());
        chat.setMute(mute, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Logger2.info(TAG, "Set Mute on Complete : " + result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Logger2.info(TAG, "Set Mute onError : " + errorCode + " , " + errorMsg);
                muteSwitch.setOnCheckedChangeListener(null);
                muteSwitch.setChecked(!mute);
                muteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setMuteNotifications(isChecked);
                    }
                });
            }
        });


    }

    private void setupStreamDescription() {
        // A tap on the description row reaches onClick, which fetches the current text through
        // showStreamDescription.
        final ViewGroup streamDesLayout = rootView.findViewById(R.id.stream_description_layout);
        streamDesLayout.setOnClickListener(this);
    }

    private void showCoverImageMenu() {
        // Offers camera (item 1) and gallery (item 2), both opened with request id 0; the picked
        // image comes back through the media-picker branch of onActivityResult.
        View anchor = rootView.findViewById(R.id.cover_image_chevron);
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        popupMenu.getMenu().add(0, 1, 0, R.string.camera);
        popupMenu.getMenu().add(0, 2, 0, R.string.photos);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        MediaPicker.openCamera(ChatSettingsFragment.this, 0);
                        break;
                    case 2:
                        MediaPicker.openGallery(ChatSettingsFragment.this, 0);
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    public static void showMessage(String message, Context context) {
        // Builds an OK-only dialog in the given context and stores it in the shared static slot,
        // replacing any earlier reference without dismissing that dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        activeDialog = dialog.create();
        activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (activeDialog == d) {
                    activeDialog = null;
                }
            }
        });
        activeDialog.show();
    }

    private void updateViews() {
        // Gets the repository if it is missing and falls back to the arguments when no chat is
        // held. It closes the screen when there is no id or no repository.
        if (chatRepo == null)
            chatRepo = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getChatRepo();
        String chatId = null;
        if (chat == null) {
            if (getArguments() != null && getArguments().containsKey("chatObj")) {
                chat = getArguments().getParcelable("chatObj");
                chatId = chat.getId();
            }
        } else {
            chatId = chat.getId();
        }

        if (!TextUtils.isEmpty(chatId) && chatRepo != null) {

            // Order matters: chatDetail must be set before loadMembers and setupChatHeader, since
            // both use it, and the toolbar takes the fresh topic.
            chat = chatRepo.getChatById(chat.getId());
            chatDetail = chat.getChatDetail();
            toolbar.setTitle(chat.getTopic());
            loadMembers();
            setupChatHeader();
            setupMuteSwitch();
            setupStreamDescription();
            setupActionButtons();
        } else {
            dismiss();
        }
    }

    /**
     * Clears and redraws the rows. The invite row comes first, for group chats when the current
     * user is editor or owner. Collapsed mode with more than five members draws the first five and
     * then the show-all row; otherwise it draws all of them. Example: with 7 members, rows 0 to 4
     * are drawn, and at i = 5 the show-all row is added and the loop stops. Nothing is drawn until
     * both the container and members exist.
     */
    private void refreshMemberList(boolean expand) {
        if (membersContainer != null && members != null) {
            membersContainer.removeAllViews();
            if (!chat.isIndividualChat()) {
                // invite link at beginning
                if (isCurrentUserEditor() || isCurrentUserOwner()) {
                    View inviteView = createMemberView(invitePlaceholder);
                    membersContainer.addView(inviteView);
                }
            }

            if (!expand && (members.size() > 5)) {
                for (int i = 0; i < members.size(); i++) {
                    if (i < 5) {
                        View memberView = createMemberView(members.get(i));
                        membersContainer.addView(memberView);

                    }

                    if (i >= 5) {
                        // show more at ending
                        View showAllView = createMemberView(showAllPlaceholder);
                        membersContainer.addView(showAllView);
                        break;
                    }
                }
            } else {
                for (User user : members) {
                    View userView = createMemberView(user);
                    membersContainer.addView(userView);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            reloadChatDelayed();
        } else {
            MediaPicker.handleResult(requestCode, resultCode, data, getActivity(), new MediaPickerCallback() {
                @Override
                public void onCancel(MediaSource source, int requestId) {
                    // When the camera is cancelled, the file returned by createCameraImageFile is
                    // deleted if it is non-null.
                    if (MediaSource.CAMERA_IMAGE == source) {
                        File photoToDelete = MediaPicker.createCameraImageFile(EvrizoApplication.getInstance());
                        if (photoToDelete != null) {
                            photoToDelete.delete();
                        }
                    }
                }

                @Override
                public void onSuccess(List<File> list, MediaSource source, int requestId) {
                    // Only the first picked file is used. The refresh spinner shows while the
                    // upload runs; on success the local file goes straight into the cover view
                    // with NO_CACHE, and both outcomes stop the spinner. An empty or null list
                    // only shows a toast.
                    if (list != null && list.size() > 0) {
                        swipeRefresh.setRefreshing(true);
                        final File file = list.get(0);
                        chatDetail.updateChatCover(file.getAbsolutePath(), new ApiCallback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                Logger2.info(TAG, "mChatDetail.updateChatCover : " + result);
                                Picasso picasso = Picasso.get();
                                // Turns on Picasso's source indicators on the shared Picasso.get()
                                // instance, so they also apply to later loads elsewhere.
                                picasso.setIndicatorsEnabled(true);
                                picasso.load(file).placeholder(R.drawable.ic_cyritec_default).memoryPolicy(MemoryPolicy.NO_CACHE)
                                        .into(coverImage);
                                swipeRefresh.setRefreshing(false);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                swipeRefresh.setRefreshing(false);
                                EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_change_cover_image, Toast.LENGTH_SHORT);
                            }
                        });
                    } else {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_change_cover_image, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onFailure(Exception e, MediaSource source, int requestId) {
                    e.printStackTrace();
                    EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_change_cover_image, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cover editing works only for the owner. Without camera permission it requests the
        // permission, and the menu then opens from onRequestPermissionsResult.
        if (id == R.id.cover_layout) {
            if (isCurrentUserOwner()) {
                if (PermissionManager.getInstance().hasCameraPermission(getActivity())) {
                    showCoverImageMenu();
                } else {
                    PermissionManager.getInstance().requestCameraPermission(getActivity());
                }
            }
        } else if (id == R.id.topic_layout) {
            // The topic editor is prefilled with the last topic saved here when there is one,
            // because the chat object still holds the old topic.
            showEditDialog(getString(R.string.Topic), getString(R.string.button_ok), !TextUtils.isEmpty(customTopic) ? customTopic : chat.getTopic(),
                    0);
        } else if (id == R.id.stream_description_layout) {
            showStreamDescription();
        } else if (id == R.id.duplicate_tv) {
            showEditDialog("Duplicate", "OK", chat.getTopic(), 2);
        } else if (id == R.id.delete_or_leave_tv) {
            // Delete or leave is offered only once a repository is available.
            if (chatRepo != null) {
                showDeleteOrLeaveDialog();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates the layout and wires refresh and toolbar, hiding the toolbar's done item and
        // using the navigation icon to close. It closes the screen when there is no chat argument
        // or no client delegate. The views are filled later by updateViews in onResume.
        rootView = inflater.inflate(R.layout.mc_activity_settings, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.rp_picker_done_item).setVisible(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("chatObj")) {
            chat = bundle.getParcelable("chatObj");
            if (chat != null) {
                toolbar.setTitle(chat.getTopic());
            }
        } else {
            dismiss();
        }

        if (ChatClient.getClientDelegate() == null)
            dismiss();

        chatRepo = BelrazoHelper.getInstance(EvrizoApplication.getInstance()).getChatRepo();
        configureMediaPicker();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the detail object and nulls it, so later callbacks see no detail and
        // loadMembers does nothing.
        if (chatDetail != null) {
            chatDetail.cleanup();
            chatDetail = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the shared static dialog when this screen pauses; its dismiss listener then
        // clears the slot.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
    }

    @Override
    public void onRefresh() {
        // Rebuilds everything, then stops the spinner after a fixed 1000 ms, whether or not the
        // asynchronous loads have finished.
        updateViews();

        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 3, any denied permission clears cameraGranted and records whether a
        // rationale should be shown. The menu opens only when every result was granted, because
        // showRationale stays true in that case. Example: [GRANTED] opens the menu, and [DENIED]
        // does not.
        if (requestCode == 3) {
            boolean showRationale = true;
            boolean cameraGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger2.info("Permissions", "Permission Granted: "
                            + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    showRationale = PermissionManager.getInstance().shouldShowCameraRationale(getActivity());
                    cameraGranted = false;
                }
            }
            if (showRationale && cameraGranted) {
                showCoverImageMenu();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs updateViews on every resume, so returning from the picker, permission prompt or
        // invite dialog rebuilds the screen from the repository.
        updateViews();
    }

    private void showStreamDescription() {
        // Fetches the current description before opening the editor in mode 3, using the chat's
        // detail object rather than the field; on error the editor opens empty.
        chat.getChatDetail().getChatDescription(new ApiCallback<String>() {
            @Override
            public void onCompleted(String description) {
                showEditDialog(getString(R.string.stream_description), getString(R.string.button_ok), description, 3);
            }

            @Override
            public void onError(int i, String s) {
                showEditDialog(getString(R.string.stream_description), getString(R.string.button_ok), "", 3);
            }
        });
    }
}
