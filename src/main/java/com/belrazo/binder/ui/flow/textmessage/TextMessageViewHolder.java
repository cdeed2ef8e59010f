/*
 * Binds a BinderComment into a flow row that shows either rich text or a voice clip, plus an
 * optional to-do switch. On bind, hasMedia picks between the audio layout and the text view. The
 * audio path downloads the clip with downloadMediaPath, hands the file to the player from
 * MediaPlayerHelper.getInstance, and gets position and completion callbacks back through
 * OnAudioPlayListener. Playback state lives on DecoratedComment wrappers: setAudioFeedState stores
 * a state and updateAudioState redraws the play button, timer and progress bar from it. Button,
 * root-view and switch events go to listeners given to the constructor or setters.
 */
package com.belrazo.binder.ui.flow.textmessage;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.commons.lang3.time.DurationFormatUtils;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.bbcode.Attachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.pageview.comment.DecoratedComment;
import com.belrazo.binder.ui.util.BinderCommentUtil;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.ViewUtil;
import com.belrazo.binder.ui.vo.AudioFeedState;
import com.belrazo.core.audio.MediaPlayerHelper;
import com.belrazo.sdk.R;

public class TextMessageViewHolder extends BaseFlowDetailsViewHolder<BinderComment> implements MediaPlayerHelper.OnAudioPlayListener {

    private FlexibleRichTextView commentView;
    /**
     * Zero means no limit is applied on bind, so the text view keeps its own line setting.
     */
    private int maxLines;
    /**
     * Null means the text view keeps its own ellipsize setting.
     */
    private TextUtils.TruncateAt truncateAt;
    private LinearLayout audioLayout;
    private ImageView playButton;
    private ProgressBar audioProgress;
    private TextView timerCounter;
    private OnCheckedChangeListener checkedChangeListener;
    private OnMxButtonListener mxButtonListener;
    /**
     * Wrapper of the currently bound comment; updateAudioState reads its state, progress and
     * duration.
     */
    private DecoratedComment decoratedComment;
    /**
     * Wrapper whose clip was last started here, or null when nothing is playing from this holder.
     */
    private DecoratedComment playingComment;
    private final View todoOptionLayout;
    private BrandingSwitch todoSwitch;
    private ProgressBar sendingProgress;
    /**
     * Set only in playComment, so stop() does nothing until a clip has been played from this
     * holder.
     */
    private MediaPlayerHelper audioPlayer;
    private TextView todoTitle;

    public TextMessageViewHolder(Context context, View itemView, BaseFlowDetailsViewHolder.OnItemClickListener itemClickListener,
                                 OnMxButtonListener mxButtonListener, OnRootViewClickListener rootViewClickListener,
                                 View.OnClickListener onItemChangedHistoryClickListener) {
        this(context, itemView, itemClickListener, mxButtonListener, rootViewClickListener, onItemChangedHistoryClickListener, false);
    }

    /**
     * The second-to-last flag passed to the base class is the inverse of isEditorMode.
     */
    public TextMessageViewHolder(Context context, final View itemView, BaseFlowDetailsViewHolder.OnItemClickListener itemClickListener,
                                 OnMxButtonListener mxButtonListener, final OnRootViewClickListener rootViewClickListener, View.OnClickListener onItemChangedHistoryClickListener, boolean isEditorMode) {
        super(context, itemView, itemClickListener, isEditorMode, !isEditorMode);
        commentView = itemView.findViewById(R.id.tv_comment);
        // Image taps reach onImgClick, which hands the tapped image to UIDevice.tapOnBBCodeImage.
        commentView.setImgClickable(true);
        commentView.setTextColor(ApplicationDelegate.getColor(R.color.flow_text_color_1));
        commentView.setLinkTextColor(ApplicationDelegate.getColor(R.color.mxColorPrimary));
        commentView.setButtonStyle(FlexibleRichTextView.NORMAL_STYLE);
        commentView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onMxButtonClick(View v) {
                // The field is read at click time, so the assignment at the end of the constructor
                // is in place before any click can arrive.
                if (TextMessageViewHolder.this.mxButtonListener != null) {
                    TextMessageViewHolder.this.mxButtonListener.onMxButtonClick(v);
                }
            }

            @Override
            public void onAttClick(Attachment attachment) {
            }

            @Override
            public void onImgClick(ImageView view) {
                UIDevice.tapOnBBCodeImage(mContext, view);
            }

            @Override
            public void onQuoteButtonClick(View v, boolean isCopyMode) {
            }

            @Override
            public boolean onRootViewLongClick(View v) {
                // Long presses inside the rich text are forwarded to the row, so the row's
                // long-click handling still runs.
                itemView.performLongClick();
                return true;
            }

            @Override
            public void onRootViewClick(View view) {
                if (rootViewClickListener != null) {
                    rootViewClickListener.onRootViewClick(view);
                }
            }
        });
        commentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });
        audioLayout = itemView.findViewById(R.id.layout_audio);
        playButton = itemView.findViewById(R.id.iv_play_btn);
        sendingProgress = itemView.findViewById(R.id.pb_sending);
        audioProgress = itemView.findViewById(R.id.pb_audio_progressing);
        timerCounter = itemView.findViewById(R.id.tv_timer_counter);
        // Any of the to-do views may be missing from the layout; each use below checks for null
        // first.
        todoOptionLayout = (RelativeLayout) itemView.findViewById(R.id.layout_todo_option);
        todoSwitch = itemView.findViewById(R.id.btn_todo_switch);
        // Needs mCanWrite from the base constructor, so it must come after super().
        setTodoOptionVisibility();
        todoTitle = itemView.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitle != null) {
                todoTitle.setTextColor(ApplicationDelegate.getColor(todoSwitch.isChecked() ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable));
            }
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // mNeedAlert is a base-class flag. A real touch clears it before the switch
                    // changes, while the setChecked call made during binding leaves it untouched.
                    TextMessageViewHolder.this.mNeedAlert = false;
                    return false;
                }
            });
            // Runs for user toggles and also for setChecked during binding when the value differs,
            // so the outside listener can see changes that came from binding.
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (TextMessageViewHolder.this.checkedChangeListener != null) {
                        TextMessageViewHolder.this.checkedChangeListener.onCheckedChange(buttonView, isChecked);
                    }
                    if (todoTitle != null) {
                        todoTitle.setTextColor(ApplicationDelegate.getColor(isChecked ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable));
                    }
                }
            });
        }
        this.mxButtonListener = mxButtonListener;
    }

    @Override
    protected boolean canEdit() {
        // Editing needs write access and a flow that exists and is not completed.
        return mCanWrite && mFlow != null && !mFlow.isCompleted();
    }

    @Override
    public void onBindViewHolder(int position) {
        // In editor mode the first position binds nothing at all.
        if (mIsEditorMode && position == 0) {
            return;
        }
        if (mFlow != null && todoSwitch != null) {
            // Set before super binds, so the switch shows the flow's to-do flag.
            todoSwitch.setChecked(mFlow.hasTodoFlag());
        }
        super.onBindViewHolder(position);
        if (mBaseObject != null) {
            setCreatorAndTime(mBaseObject.getCommenter(), mBaseObject.getCreatedTime());
            if (mBaseObject.hasMedia()) {
                audioLayout.setVisibility(View.VISIBLE);
                commentView.setVisibility(View.GONE);
                // Redraws from decoratedComment, which setBaseObject has already pointed at this
                // comment.
                updateAudioState();
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the wrapper held when the click happens, not the one from bind
                        // time.
                        TextMessageViewHolder.this.playComment(v, decoratedComment);
                    }
                });
            } else {
                audioLayout.setVisibility(View.GONE);
                commentView.setVisibility(View.VISIBLE);
                // maxLines of 0 leaves the view's current limit in place.
                if (maxLines != 0) {
                    commentView.setMaxLines(maxLines);
                }
                if (truncateAt != null) {
                    commentView.setEllipsize(truncateAt);
                }

                String comment = BinderCommentUtil.getComment(mBaseObject);
                if (mBaseObject.isModified()) {
                    // For modified comments the text view gets the comment followed by this fixed
                    // marker string.
                    String tag = "~!@#_EDIT_TAG_~!@#";
                    comment = comment + tag;
                }
                commentView.setText(comment);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void setBaseObject(BinderComment baseObject) {
        super.setBaseObject(baseObject);
        // A new wrapper is made each time the object is set. If it equals the playing one,
        // playingComment moves to the new wrapper so progress reaches the bound view.
        decoratedComment = DecoratedComment.wrap(mBaseObject);
        if (playingComment != null && playingComment.equals(decoratedComment)) {
            playingComment = decoratedComment;
        }
    }

    /**
     * Returns the bound wrapper to NORMAL and forgets the playing one; does nothing if nothing is
     * marked playing.
     */
    private void resetPlayback() {
        if (playingComment != null) {
            setAudioFeedState(AudioFeedState.NORMAL);
            playingComment = null;
        }
    }

    /**
     * Tapping the clip that is playing stops it. Any other tap stops whatever the player is doing,
     * marks this comment as playing, and starts a download that plays the file once it completes.
     */
    private void playComment(View view, final DecoratedComment comment) {
        if (comment == null) {
            return;
        }
        audioPlayer = MediaPlayerHelper.getInstance(ApplicationDelegate.getContext());
        // True only if this exact comment is marked and the player is still playing. A marked
        // comment whose player has stopped is started again.
        if (isCommentPlaying(comment)) {
            // stop playing audio
            if (audioPlayer != null) {
                audioPlayer.reset();
            }
            setAudioFeedState(AudioFeedState.NORMAL);
            playingComment = null;
        } else {
            if (isAudioPlaying()) {
                if (audioPlayer != null) {
                    audioPlayer.reset();
                }
                resetPlayback();
            }
            // play audio
            playingComment = comment;
            comment.getComment().downloadMediaPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String token, long progress, long total) {
                    // Called for each progress step, so the spinner shows while the file is being
                    // fetched.
                    setAudioFeedState(AudioFeedState.DOWNLOAD);
                }

                @Override
                public void onError(String token, int errorCode, String errorMsg) {
                    setAudioFeedState(AudioFeedState.NORMAL);
                    playingComment = null;
                }

                @Override
                public void onComplete(String token, String filePath) {
                    if (audioPlayer != null) {
                        // The listener is attached just before play, so position and completion
                        // callbacks reach this holder.
                        audioPlayer.setOnAudioPlayListener(TextMessageViewHolder.this);
                        audioPlayer.playAudio(filePath);
                    }
                }
            });
        }
    }

    private boolean isAudioPlaying() {
        return MediaPlayerHelper.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private boolean isCommentPlaying(DecoratedComment comment) {
        // Both checks are needed: equal wrappers alone would still match after the player has
        // stopped.
        return playingComment != null && playingComment.equals(comment) &&
                MediaPlayerHelper.getInstance(ApplicationDelegate.getContext()).isPlaying();
    }

    private void setAudioFeedState(AudioFeedState state) {
        // Writes to the bound wrapper, not to playingComment; the two match only when the playing
        // comment is the one shown.
        decoratedComment.setAudioState(state);
        updateAudioState();
    }

    @Override
    public void onPlayPositionChanged(float duration, float position) {
        // Each position tick forces PLAYING, which also clears the download spinner.
        setAudioFeedState(AudioFeedState.PLAYING);
        if (playingComment != null) {
            float remaining = duration - position;
            // Less than 400 ms left: show the playback as finished
            if (remaining < 400) {
                // Example: duration 5000, position 4700 gives 300 left, so progress becomes 100
                // and the time left becomes 0.
                playingComment.setProgress((int) (100f * duration / duration));
                playingComment.setDuration(duration - duration);
            } else {
                // Example: duration 5000, position 2500 gives progress 50 and 2500 left, which the
                // timer shows as 0:02.
                playingComment.setProgress((int) (position * 100f / duration));
                playingComment.setDuration(remaining);
            }
            updateAudioState();
        }
    }

    @Override
    public void onPlayCompleted() {
        setAudioFeedState(AudioFeedState.NORMAL);
        playingComment = null;
    }

    /**
     * Stored only; it takes effect on the next bind of a text comment.
     */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    /**
     * Like maxLines, it is applied only when a text comment is next bound.
     */
    public void setTruncateAt(TextUtils.TruncateAt truncateAt) {
        this.truncateAt = truncateAt;
    }

    public void setTodoOptionVisibility() {
        if (todoOptionLayout != null) {
            // Shown only when the user can write and the enable_todo_option flag is on; otherwise
            // the layout is removed from the row.
            todoOptionLayout.setVisibility(mCanWrite && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    public void stop() {
        // Acts only while playing: it stops and resets the player, then puts the bound wrapper
        // back to NORMAL.
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.reset();
            }
            setAudioFeedState(AudioFeedState.NORMAL);
            playingComment = null;
        }
    }

    @Override
    public void showNormal() {
        this.setAudioFeedState(AudioFeedState.NORMAL);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChange(CompoundButton buttonView, boolean isChecked);
    }

    public interface OnMxButtonListener {
        void onMxButtonClick(View v);
    }

    public interface OnRootViewClickListener {
        void onRootViewClick(View v);
    }

    public void updateAudioState() {
        // Example: a media duration of 65000 ms shows as 1:05 in the m:ss format.
        long duration = decoratedComment != null ? decoratedComment.getMediaDuration() : 0;
        // The spinner is hidden first; only DOWNLOAD turns it back on.
        if (sendingProgress != null) {
            sendingProgress.setVisibility(View.GONE);
        }

        AudioFeedState state = decoratedComment.getAudioState();
        // A wrapper with no state yet is drawn as NORMAL.
        if (state == null) {
            state = AudioFeedState.NORMAL;
        }

        if (state == AudioFeedState.NORMAL) {
            playButton.setImageResource(R.drawable.ic_play_w);
            String durationString = DurationFormatUtils.formatDuration(duration, "m:ss");
            timerCounter.setText(durationString);
            ViewGroup.LayoutParams params = audioProgress.getLayoutParams();
            // The bar's width comes from the clip length through ViewUtil, so longer clips get
            // wider bars.
            params.width = ViewUtil.getPbAudioProgressWidth(duration);
            audioProgress.setLayoutParams(params);
            audioProgress.setProgress(0);
        } else if (state == AudioFeedState.DOWNLOAD) {
            playButton.setImageResource(R.drawable.ic_play_w);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.VISIBLE);
            }
            String durationString = DurationFormatUtils.formatDuration(duration, "m:ss");
            timerCounter.setText(durationString);
            audioProgress.setProgress(0);
        } else if (state == AudioFeedState.PLAYING) {
            playButton.setImageResource(R.drawable.ic_stop_w);
            // Progress is a percentage from onPlayPositionChanged, and the timer shows the time
            // left rather than the full length.
            audioProgress.setProgress(decoratedComment.getProgress());
            String durationString = DurationFormatUtils.formatDuration((long) decoratedComment.getDuration(), "m:ss");
            timerCounter.setText(durationString);
        } else {
            // Any other state clears the button image and shows a plain 0 in the timer.
            playButton.setImageResource(0);
            timerCounter.setText("0");
            audioProgress.setProgress(0);
            if (sendingProgress != null) {
                sendingProgress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean enabled) {
        super.updateViewsAfterRoleChange(enabled);
        // mCanWrite may change with the role, so to-do visibility is worked out again.
        setTodoOptionVisibility();
    }
}
