/*
 * Shows one page cell and routes its taps. The constructor looks up child views that a given
 * layout may lack, so each later use is null-checked, and it hides the play button and upload
 * spinner. bind stores the page, loads its thumbnail according to the holder's view type, and sets
 * the checkbox from the shared selector and the label from the position. A tap is offered to the
 * selector first; only if it declines does it become a preview click.
 */
package com.belrazo.binder.ui.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.sdk.R;

public class PageViewHolder extends SwappingHolder implements View.OnClickListener {
    private final TextView pageInfoText;
    private final CheckBox selectCheckBox;
    private final ImageView thumbnailView;
    private final ImageView mediaPlayView;
    private final MultiPagesAdapter.OnPreviewClickListener previewListener;
    private final ImageView mediaIconView;
    /**
     * Set by bind and read by thumbnail loading, the play button tag and both listener calls; null
     * before the first bind.
     */
    private BinderPage boundPage;

    public PageViewHolder(View itemView, MultiSelector multiSelector, MultiPagesAdapter.OnPreviewClickListener listener) {
        super(itemView, multiSelector);
        previewListener = listener;
        itemView.setOnClickListener(this);

        pageInfoText = itemView.findViewById(R.id.tv_page_info);
        selectCheckBox = itemView.findViewById(R.id.iv_page_selected);
        TextView pageCommentsText = itemView.findViewById(R.id.tv_page_comments);
        thumbnailView = itemView.findViewById(R.id.iv_thumbnail);
        ImageView indicatorView = itemView.findViewById(R.id.web_indicator);
        mediaPlayView = itemView.findViewById(R.id.iv_media_play);
        if (mediaPlayView != null) {
            mediaPlayView.setVisibility(View.GONE);
        }
        mediaIconView = itemView.findViewById(R.id.media_icon);
        ProgressBar uploadingProgress = itemView.findViewById(R.id.pb_uploading);
        if (uploadingProgress != null) {
            uploadingProgress.setVisibility(View.GONE);
        }
    }

    private void showMediaPlayButton() {
        // Media cells load the thumbnail like the others, then tag the play button with the page
        // and hide the media icon.
        loadThumbnail();
        if (mediaPlayView != null) {
            mediaPlayView.setTag(boundPage);
            mediaPlayView.setImageResource(R.drawable.play_button);
        }
        if (mediaIconView != null) {
            mediaIconView.setVisibility(View.GONE);
        }
    }

    private void loadThumbnail() {
        if (boundPage == null) {
            return;
        }

        if (thumbnailView != null) {
            MXImageLoader.loadPageThumbnail(boundPage, thumbnailView);
        }
    }

    public void bind(BinderPage page) {
        this.boundPage = page;

        // getItemViewType is the value the adapter returned when this holder was created, so it
        // matches the inflated layout.
        switch (getItemViewType()) {
            case MultiPagesAdapter.ITEM_VIEW_TYPE_MEDIA:
                showMediaPlayButton();
                break;
            case MultiPagesAdapter.ITEM_VIEW_TYPE_IMAGE:
            case MultiPagesAdapter.ITEM_VIEW_TYPE_WEB:
            case MultiPagesAdapter.ITEM_VIEW_TYPE_WHITEBOARD:
                loadThumbnail();
                break;
            default:
                break;
        }
        if (selectCheckBox != null) {
            // Checkbox visibility follows selection mode, and its checked state follows the
            // selector's record for this position.
            selectCheckBox.setVisibility(mMultiSelector.isSelectable() ? View.VISIBLE : View.GONE);
            selectCheckBox.setChecked(mMultiSelector.isSelected(getPosition(), 0L));
        }
        if (pageInfoText != null) {
            // The label is 1-based: position 0 shows "1".
            pageInfoText.setText(String.valueOf(getPosition() + 1));
        }
    }

    @Override
    public void onClick(View view) {
        // When tapSelection returns true, both the checkbox and the listener take the item view's
        // activated state as it stands after that call.
        if (mMultiSelector.tapSelection(this)) {
            if (selectCheckBox != null) {
                selectCheckBox.setChecked(super.isActivated());
            }
            if (previewListener != null) {
                previewListener.onPreviewSelected(boundPage, super.isActivated());
            }

        } else if (previewListener != null) {
            previewListener.onPreviewClick(boundPage);
        }
    }
}
