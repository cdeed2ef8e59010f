/*
 * Binds one page row in a flow details list: a file thumbnail, a title, a file type line and an
 * optional to-do switch for the page in mBaseObject. The constructor looks up the views, makes
 * this holder the click listener of the thumbnail and play button, and wires the switch. Each
 * switch change is forwarded to an OnPageFlowItemListener and recolors the switch title.
 * onBindViewHolder fills in the file info only while shownBaseObject is true.
 * setTodoOptionVisibility recomputes the to-do row from shownBaseObject, write access and a
 * feature flag, and runs again after role changes.
 */
package com.belrazo.binder.ui.flow.page;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.flow.BaseFlowDetailsViewHolder;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.BinderPageUtil;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

public class PageFlowViewHolder extends BaseFlowDetailsViewHolder<BinderPage> {
    private static final String TAG = PageFlowViewHolder.class.getSimpleName();
    private ViewGroup fileInfoLayout;
    private ImageView thumbnailView, playButton;
    private TextView titleView;
    private RelativeLayout picContainer;
    private TextView fileInfoView;
    /**
     * Defaults to true. When false, onBindViewHolder hides the file info block, and the to-do row
     * hides on its next visibility check.
     */
    private boolean shownBaseObject = true;
    private OnPageFlowItemListener itemListener;
    private RelativeLayout todoOptionLayout;
    private BrandingSwitch todoSwitch;
    private TextView todoTitleView;
    private View lineLayout;

    public PageFlowViewHolder(Context context, View itemView, OnItemClickListener itemClickListener, View.OnClickListener onClickListener) {
        // Same as the five-argument constructor with useFlowTitle false.
        this(context, itemView, itemClickListener, onClickListener, false);
    }

    public PageFlowViewHolder(Context context, View itemView, OnItemClickListener itemClickListener, View.OnClickListener onClickListener, boolean useFlowTitle) {
        // useFlowTitle is passed both as is and negated as the last base argument.
        super(context, itemView, itemClickListener, useFlowTitle, !useFlowTitle);
        fileInfoLayout = itemView.findViewById(R.id.layout_file_info);
        thumbnailView = itemView.findViewById(R.id.iv_pic_src);
        // The thumbnail starts hidden; updateThumbnail makes it visible during binding.
        thumbnailView.setVisibility(View.GONE);
        thumbnailView.setOnClickListener(this);
        titleView = itemView.findViewById(R.id.tv_title);
        playButton = itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = itemView.findViewById(R.id.l_pic_container);
        fileInfoView = itemView.findViewById(R.id.tv_file_info);
        todoSwitch = itemView.findViewById(R.id.btn_todo_switch);
        todoOptionLayout = itemView.findViewById(R.id.layout_todo_option);
        // Runs before any bind, so it sees the default shownBaseObject of true and the mCanWrite
        // value at construction. A caller that later changes either value must call
        // setTodoOptionVisibility again.
        setTodoOptionVisibility();
        todoTitleView = itemView.findViewById(R.id.switch_todo_title);
        if (todoSwitch != null) {
            if (todoTitleView != null) {
                // The title color is taken from the switch's initial checked state, so it is right
                // before any change event.
                todoTitleView.setTextColor(ApplicationDelegate.getColor(todoSwitch.isChecked() ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable));
            }
            // Returning false lets the switch still handle the touch. mNeedAlert is therefore
            // cleared only by user touches, not by setSwitchCheck.
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mNeedAlert = false;
                    return false;
                }
            });
            // Every change, whether from a touch or from setSwitchCheck, is forwarded to the item
            // listener before the title is recolored.
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (itemListener != null) {
                        itemListener.onSwitchCheckedChange(buttonView, isChecked);
                    }
                    if (todoTitleView != null) {
                        todoTitleView.setTextColor(ApplicationDelegate.getColor(isChecked ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable));
                    }
                }
            });
        }
        lineLayout = itemView.findViewById(R.id.line_layout);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The play button carries the page in tag_key_1 and the target image view in tag_key_2.
        // Only a GIF page shows its original resource and hides the button; for any other page the
        // click does nothing, because this branch skips super.onClick.
        if (id == R.id.iv_play_btn) {
            BinderPage page = (BinderPage) view.getTag(R.id.tag_key_1);
            ImageView imageView = (ImageView) view.getTag(R.id.tag_key_2);
            if (page != null && page.isGif()) {
                BinderPageUtil.showOriginalResource(page, imageView);
                view.setVisibility(View.GONE);
                return;
            }
        } else if (id == R.id.iv_pic_src) {
            // A thumbnail tap hands the current flow and page to the listener; with no listener
            // set, the tap is dropped.
            if (itemListener != null) {
                itemListener.onThumbnailClick(view, mFlow, mBaseObject);
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        // Item clicks from the base holder go to the same listener call as a thumbnail tap.
        if (itemListener != null) {
            itemListener.onThumbnailClick(view, mFlow, mBaseObject);
        }
    }

    @Override
    protected boolean canEdit() {
        // Editing needs write access and an open flow: a null or completed flow returns false.
        if (mCanWrite && mFlow != null && !mFlow.isCompleted()) {
            return true;
        }
        return false;
    }

    public void setOnPageFlowItemListener(OnPageFlowItemListener itemListener) {
        this.itemListener = itemListener;
    }

    public void setShownBaseObject(boolean shownBaseObject) {
        this.shownBaseObject = shownBaseObject;
    }

    /**
     * Hides the to-do row and shows the separator line instead.
     */
    protected void hideTodoOption() {
        if (todoOptionLayout != null) {
            todoOptionLayout.setVisibility(View.GONE);
        }
        if (lineLayout != null) {
            lineLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void setSwitchCheck(boolean check) {
        if (todoSwitch != null) {
            todoSwitch.setChecked(check);
        }
    }

    @Override
    public void onBindViewHolder(int position) {
        // In editor mode, row 0 skips all binding, including the base class binding, and its views
        // keep their previous content.
        if (mIsEditorMode && position == 0) {
            return;
        }
        super.onBindViewHolder(position);
        if (shownBaseObject) {
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.VISIBLE);
            }
            // just update thumbnail
            updateThumbnail(true);
            BinderPage page = mBaseObject;
            if (page != null) {
                String type;
                // The type string comes from the file when there is one, and otherwise from the
                // page's default file name. It also becomes the title when the page name is empty:
                // a page with an empty name and a file of type pdf shows pdf as the title and PDF
                // in the x_file line.
                BinderFile pageFile = page.getFile();
                if (pageFile != null) {
                    type = BinderFileUtil.getFileType(pageFile);
                } else {
                    type = BinderPageUtil.getDefaultFileName(page);
                }
                String fileName = BinderPageUtil.getPageName(page);
                if (TextUtils.isEmpty(fileName)) {
                    fileName = type;
                }
                titleView.setText(fileName);
                long time = page.getCreatedTime();
                setCreatorAndTime(page.getCreator(), time);
                // An empty type shows the Unknown string in place of the x_file line.
                if (!TextUtils.isEmpty(type)) {
                    fileInfoView.setText(mContext.getString(R.string.x_file, type.toUpperCase()));
                } else {
                    fileInfoView.setText(mContext.getString(R.string.Unknown));
                }
            } else {
                Log.w(TAG, "onBindViewHolder: no base object!");
            }
        } else {
            if (fileInfoLayout != null) {
                fileInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    private void updateThumbnail(boolean isTodoFlow) {
        BinderPage page = mBaseObject;
        // The thumbnail is always made visible and the play button always hidden, even when there
        // is no page.
        thumbnailView.setVisibility(View.VISIBLE);
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        if (page != null) {
            // show default
            BinderFile file = page.getFile();
            // A page with a file gets that file type's icon, and a page without one gets the
            // default file icon.
            if (file != null) {
                thumbnailView.setImageResource(CoreFileUtil.getFileTypeIcon(file, false));
            } else {
                thumbnailView.setImageResource(R.drawable.file_type_default);
            }
            // The glide view tag is overwritten together with the static icon, and the container
            // background is cleared.
            thumbnailView.setTag(R.id.glide_image_view_tag, "");
            if (picContainer != null) {
                picContainer.setBackgroundDrawable(null);
            }
        }
    }

    public void setTodoOptionVisibility() {
        if (todoOptionLayout != null) {
            // Visible only when shownBaseObject, mCanWrite and the enable_todo_option flag all
            // hold; otherwise the row is gone.
            todoOptionLayout.setVisibility(shownBaseObject && mCanWrite && Flaggr.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateViewsAfterRoleChange(boolean canManage) {
        super.updateViewsAfterRoleChange(canManage);
        // Write access may have changed, so the to-do row visibility is recomputed after the base
        // class update.
        setTodoOptionVisibility();
    }

    /**
     * Callbacks the host sets through setOnPageFlowItemListener. With none set, thumbnail taps and
     * switch changes are not forwarded.
     */
    public interface OnPageFlowItemListener {
        void onThumbnailClick(View view, BinderFlow binderFlow, BinderPage binderPage);
        void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked);
    }
}
