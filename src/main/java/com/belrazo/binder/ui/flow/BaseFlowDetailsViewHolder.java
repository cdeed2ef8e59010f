package com.belrazo.binder.ui.flow;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.sdk.R;

/**
 * Row of a flow's details list showing one object of the flow (T: a comment, a page...). It
 * keeps the flow, the object, whether the user may write, and shows who created the object and
 * when. In editor mode the first row belongs to the editor and is not bound here.
 */
public abstract class BaseFlowDetailsViewHolder<T extends EntityBase> extends BaseViewHolder implements View.OnClickListener {

    /** Hears clicks on a row. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected final Context mContext;
    protected final OnItemClickListener mItemClickListener;
    protected final boolean mIsEditorMode;
    /** Whether the creator and time are shown on the row. */
    protected final boolean mShowCreator;
    protected T mBaseObject;
    protected BinderFlow mFlow;
    protected boolean mCanWrite;
    /**
     * True until the user touches the row's to-do switch; subclasses clear it so that a change
     * made by the user is told apart from one made by code.
     */
    protected boolean mNeedAlert = true;

    private final TextView creatorView;
    private final TextView timeView;

    public BaseFlowDetailsViewHolder(Context context, View itemView, OnItemClickListener itemClickListener,
                                     boolean isEditorMode, boolean showCreator) {
        super(itemView);
        mContext = context;
        mItemClickListener = itemClickListener;
        mIsEditorMode = isEditorMode;
        mShowCreator = showCreator;
        creatorView = itemView.findViewById(R.id.tv_creator_name);
        timeView = itemView.findViewById(R.id.tv_created_time);
    }

    public void setBaseObject(T baseObject) {
        mBaseObject = baseObject;
    }

    /** Whether the object can be edited by the user now. */
    protected abstract boolean canEdit();

    /** The creator and time views follow mShowCreator. */
    @Override
    public void onBindViewHolder(int position) {
        int visibility = mShowCreator ? View.VISIBLE : View.GONE;
        if (creatorView != null) {
            creatorView.setVisibility(visibility);
        }
        if (timeView != null) {
            timeView.setVisibility(visibility);
        }
    }

    protected void setCreatorAndTime(UserObject creator, long time) {
        if (creatorView != null) {
            creatorView.setText(creator != null ? UserNameUtil.getDisplayName(creator) : "");
        }
        if (timeView != null) {
            timeView.setText(DateUtils.getRelativeTimeSpanString(time));
        }
    }

    /** The user's role in the binder changed: enabled tells whether the user may now write. */
    public void updateViewsAfterRoleChange(boolean enabled) {
        mCanWrite = enabled;
    }

    @Override
    public void onClick(View view) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(view, getAdapterPosition());
        }
    }
}
