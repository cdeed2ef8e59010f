/*
 * Base view for tappable table cells that carry an optional accessory icon. The cell registers
 * itself as its own click listener and forwards taps, with its current index path, to an
 * OnCellClickListener, while accessory taps and long presses go to the internal accessory
 * listener. initChildViews looks up the accessory and enlarges its touch area, so subclasses that
 * override it call super first. Every setAccessory overload needs a layout that contains the
 * accessory view.
 */
package com.belrazo.binder.ui.widget.uitableview.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import com.belrazo.binder.ui.widget.uitableview.adapter.UITableViewInternalAccessoryListener;
import com.belrazo.binder.ui.widget.uitableview.listener.OnCellClickListener;
import com.belrazo.binder.ui.widget.uitableview.model.AccessoryType;
import com.belrazo.binder.ui.widget.uitableview.model.IndexPath;
import com.belrazo.sdk.R;

public abstract class AbsUITableCellView extends UITableItemView implements View.OnClickListener {
    protected ImageView accessoryView;
    protected OnCellClickListener onCellClickListener;

    public AbsUITableCellView(Context context, IndexPath indexPath) {
        super(context, indexPath);
        // Body taps reach this class's onClick, so a subclass that overrides onClick takes over
        // this routing.
        super.setOnClickListener(this);
    }

    @Override
    protected void initChildViews() {
        // set accessory view first

        accessoryView = findViewById(R.id.accessory);
        setDefaultBackgroundColor();

        if (accessoryView != null) {
            // Posted rather than run now because getHitRect reads the accessory's laid-out bounds;
            // the 30-pixel slop on each side turns, say, a 24 by 24 accessory into an 84 by 84
            // touch target on the cell.
            post(getTouchDelegateAction(AbsUITableCellView.this, accessoryView, 30, 30, 30, 30));
        }
    }

    @Override
    public void onClick(View v) {
        if (onCellClickListener != null) {
            // indexPath is read at tap time, so a recycled cell reports the path last passed to
            // setIndexPath.
            onCellClickListener.onCellClick(v, indexPath);
        }
    }

    public void setAccessory(AccessoryType type) {
        if (type == AccessoryType.NONE) {
            accessoryView.setVisibility(GONE);
        } else {
            accessoryView.setVisibility(VISIBLE);
            // Any type other than DISCLOSURE or CHECKMARK leaves the accessory visible with
            // whatever image it already had.
            switch (type) {
                case DISCLOSURE:
                    accessoryView.setImageResource(R.drawable.accessory_disclosure);
                    break;

                case CHECKMARK:
                    accessoryView.setImageResource(R.drawable.acessory_checkmark);
                    break;
            }
        }
    }

    @Override
    public void setIndexPath(IndexPath indexPath) {
        super.setIndexPath(indexPath);
        // Re-applies the default and pressed line colors each time the cell is given a new
        // position.
        this.setBackgroundColor(colorLineDefault, colorLinePressed);
    }

    @Override
    public void setInternalAccessoryListener(final UITableViewInternalAccessoryListener listener) {
        // Listeners are attached only when both the listener and the accessory exist, but the
        // listener is stored either way.
        if (listener != null && accessoryView != null) {
            accessoryView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCellAccessoryClick(v, indexPath);
                }
            });

            accessoryView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return listener.onCellAccessoryLongClick(v, indexPath);
                }
            });
        }

        this.internalAccessoryListener = listener;
    }


    public void setAccessory(Drawable drawable) {
        if (drawable == null)
            accessoryView.setVisibility(GONE);
        else {
            accessoryView.setVisibility(VISIBLE);
            accessoryView.setImageDrawable(drawable);
        }
    }

    public void setAccessory(int resId) {
        if (resId == 0) {
            accessoryView.setVisibility(GONE);
        } else {
            accessoryView.setVisibility(VISIBLE);
            accessoryView.setImageResource(resId);
        }
    }

    protected static Runnable getTouchDelegateAction(final View owner, final View delegate, final int top, final int bottom, final int left, final int right) {
        return new Runnable() {
            @Override
            public void run() {
                final Rect r = new Rect();

                // Get hit rect for delegate in its parent's coordinates

                delegate.getHitRect(r);
                // Negative slop values are clamped to 0, so the touch area never shrinks below the
                // accessory's own hit rect.
                final int topSlop = Math.max(0, top);
                final int bottomSlop = Math.max(0, bottom);
                final int leftSlop = Math.max(0, left);
                final int rightSlop = Math.max(0, right);
                r.top -= topSlop;
                r.bottom += bottomSlop;
                r.left -= leftSlop;
                r.right += rightSlop;

                final TouchDelegate touchDelegate = new TouchDelegate(r, delegate);

                // A view holds one touch delegate, so this replaces any delegate the owner had
                // before.
                owner.setTouchDelegate(touchDelegate);
            }
        };
    }

    public void setOnCellClickListener(OnCellClickListener listener) {
        this.onCellClickListener = listener;
    }
}
