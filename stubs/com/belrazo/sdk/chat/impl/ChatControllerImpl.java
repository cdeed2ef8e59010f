package com.belrazo.sdk.chat.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.CustomChatContentListener;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.imagepicker.ChoosePhotosActivityIntentWrapper;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
import com.belrazo.binder.ui.transactionlist.TransListFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.repo.ChatRepo;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.ToolKit;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.ChatService;
import com.belrazo.sdk.common.impl.UserImpl;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the chat SDK, whose service can't be had here: a chat's controller, kept in
 * ActionListenerManager until cleanup, and its conversation screen: the feed from ChatService, which it
 * marks read while shown, a box to send a message, and what the ChatConfig turns on (emoji, favourite,
 * the extra add-file entries). As the SDK's conversation, it hands on to the SDK's own screens: a file
 * of the feed opens through the flow about it (Navigator), a long press shows that flow's comments and
 * to-do (FlowDetailsFragment), the chat's transactions list in TransListFragment, and its own "Photos"
 * add-file entry (where Branding allows it) picks photos in MultiImagePickerActivity and saves each
 * into the chat (ToolKit.saveFileToChat).
 */
public class ChatControllerImpl implements ChatController {
    static final String KIND = "ChatController";
    private final Chat chat;
    private ChatConfig config = new ChatConfig();
    private CustomChatContentListener customChatContentListener;

    public ChatControllerImpl(Chat chat) {
        this.chat = chat;
        ActionListenerManager.getInstance().putObject(chat.getId(), KIND, this);
    }

    /** The host app's part in content the SDK posts into this chat; null when it takes none. */
    public void setCustomChatContentListener(CustomChatContentListener listener) {
        customChatContentListener = listener;
    }

    public CustomChatContentListener getCustomChatContentListener() {
        return customChatContentListener;
    }

    @Override
    public void setChatConfig(ChatConfig config) {
        this.config = config;
    }

    @Override
    public Fragment createChatFragment() {
        Fragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chat.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void cleanup() {
        ActionListenerManager.getInstance().removeObject(chat.getId(), KIND, this);
    }

    public static class ChatFragment extends Fragment implements BaseRepo.OnRepoChangedListener<Chat> {
        // Its "Photos" entry's bit in Branding's add-file mask (the code at hand names no option bits).
        static final int ADD_FILE_OPTION_PHOTOS = 1;
        private static final int REQUEST_PICK_PHOTOS = 1;
        private final ChatRepo repo = new ChatRepo();
        private String chatId;
        private LinearLayout feedView;
        private CheckBox favoriteView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            chatId = requireArguments().getString("chatId");
            Object controller = ActionListenerManager.getInstance().getObject(chatId, KIND);
            ChatConfig config = controller != null ? ((ChatControllerImpl) controller).config : new ChatConfig();
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);

            if (config.favoriteEnabled) {
                favoriteView = new CheckBox(getContext());
                favoriteView.setText("\u2605");
                favoriteView.setOnClickListener(v -> ChatService.call(null, () -> {
                    ChatService.get().setFavorite(ChatService.get().me(), chatId, favoriteView.isChecked());
                    return null;
                }));
                root.addView(favoriteView);
            }

            ScrollView scroll = new ScrollView(getContext());
            feedView = new LinearLayout(getContext());
            feedView.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(feedView);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            if (config.addFileEnabled && Branding.getInstance().hasAddFile()
                    && Branding.hasAddFileOption(Branding.getInstance().getAddFileFeatureMask(), ADD_FILE_OPTION_PHOTOS)) {
                Button photos = new Button(getContext());
                photos.setText(com.belrazo.sdk.R.string.photos);
                photos.setOnClickListener(v -> startActivityForResult(new Intent(getContext(), MultiImagePickerActivity.class), REQUEST_PICK_PHOTOS));
                root.addView(photos);
            }
            if (config.addFileEnabled && config.extraAddFileEntries != null) {
                for (ChatConfig.AddFileEntry entry : config.extraAddFileEntries) {
                    Button button = new Button(getContext());
                    if (entry.labelStringRes != 0) button.setText(entry.labelStringRes);
                    if (entry.iconDrawableRes != 0) button.setCompoundDrawablesWithIntrinsicBounds(entry.iconDrawableRes, 0, 0, 0);
                    button.setOnClickListener(entry.onClickListener);
                    root.addView(button);
                }
            }

            // The chat's transactions, listed by the SDK's own screen.
            Button transactions = new Button(getContext());
            transactions.setText(com.belrazo.sdk.R.string.Title_Transactions);
            transactions.setOnClickListener(v -> {
                Bundle args = new Bundle();
                args.putString("binderId", chatId);
                UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, TransListFragment.class.getName(), args);
            });
            root.addView(transactions);

            LinearLayout inputRow = new LinearLayout(getContext());
            final EditText input = new EditText(getContext());
            input.setHint("Message");
            inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (config.emojiEnabled) {
                Button emoji = new Button(getContext());
                emoji.setText("\uD83D\uDE42");
                emoji.setOnClickListener(v -> input.getText().insert(input.getSelectionStart(), "\uD83D\uDE42"));
                inputRow.addView(emoji);
            }
            Button send = new Button(getContext());
            send.setText("Send");
            send.setOnClickListener(v -> {
                final String text = input.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    input.setText("");
                    ChatService.call(null, () -> {
                        ChatService.get().postMessage(ChatService.get().me(), chatId, text);
                        return null;
                    });
                }
            });
            inputRow.addView(send);
            root.addView(inputRow);
            return root;
        }

        @Override
        public void onStart() {
            super.onStart();
            repo.setOnChangedListener(this);
            showFeed();
        }

        /** The photos picked in MultiImagePickerActivity are saved into the chat, as the SDK saves a file. */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Chat chat = repo.getChatById(chatId);
            if (requestCode == REQUEST_PICK_PHOTOS && resultCode == Activity.RESULT_OK && data != null && chat != null) {
                for (String path : new ChoosePhotosActivityIntentWrapper(data).getAssetPathList()) {
                    ToolKit.saveFileToChat(chat, new File(path).getName(), path, null);
                }
            }
        }

        @Override
        public void onStop() {
            repo.setOnChangedListener(null);
            super.onStop();
        }

        /** Shows the feed and marks it read; runs only while the screen is started. */
        private void showFeed() {
            Chat chat = repo.getChatById(chatId);
            if (chat == null || feedView == null) {
                return;
            }
            ChatService.ChatData data = ChatService.get().chatData(chatId);
            feedView.removeAllViews();
            synchronized (ChatService.get()) {
                for (ChatService.FeedEntry entry : data.feed) {
                    TextView line = new TextView(getContext());
                    String author = new UserImpl(entry.authorId).getDisplayName();
                    line.setText(author + ": " + (entry.text != null ? entry.text : "\uD83D\uDCCE " + entry.fileName));
                    if (entry.binderFileId != null) {
                        final String fileId = entry.binderFileId;
                        line.setOnClickListener(v -> openFile(fileId));
                        line.setOnLongClickListener(v -> openFlowDetails(fileId));
                    }
                    feedView.addView(line);
                }
            }
            if (favoriteView != null) {
                favoriteView.setChecked(chat.isFavorite());
            }
            if (chat.getUnreadFeedCount() > 0) {
                ChatService.call(null, () -> {
                    ChatService.get().markRead(ChatService.get().me(), chatId);
                    return null;
                });
            }
        }

        /** A long press on a file shows the details of the flow about it: its comments and to-do. */
        private boolean openFlowDetails(String fileId) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(chatId);
            new BinderInteractorImpl().fetchFlow(file, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    if (flow != null && getContext() != null) {
                        Bundle args = new Bundle();
                        args.putString("binderId", chatId);
                        args.putString("flowId", flow.getId());
                        UIDevice.showAdaptiveUI(getContext(), MXStackActivity.class, FlowDetailsFragment.class.getName(), args);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
            return true;
        }

        /** As the SDK's conversation does: a file opens through the flow about it, in the SDK's own screens. */
        private void openFile(String fileId) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setObjectId(chatId);
            new BinderInteractorImpl().fetchFlow(file, new Interactor.Callback<BinderFlow>() {
                @Override
                public void onCompleted(BinderFlow flow) {
                    if (flow != null && getContext() != null) {
                        Navigator.navigateToFlow(getContext(), flow, false);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }

        private void onChanged(List<Chat> chats) {
            Chat chat = repo.getChatById(chatId);
            if (chat != null && chats.contains(chat)) {
                showFeed();
            }
        }

        @Override
        public void onCreated(List<Chat> chats) {
        }

        @Override
        public void onUpdated(List<Chat> chats) {
            onChanged(chats);
        }

        @Override
        public void onDeleted(List<Chat> chats) {
        }
    }
}
