/*
 * Holds every view of a history row so that the row's holder can fill them; the binding itself
 * sets no text, icon or listener. Lookups are unchecked, so a view missing from the layout leaves
 * its field null. The entry is stored only for the holder to read back.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import app.rooms.CommunicationEntry;

/**
 * One row of the communication history (comhist_list_item): type and presence icons, the name,
 * number and date, the row's action buttons, the inline player (media_bar) and the swipe-to-delete
 * strip. The holder sets every text and icon itself; the entry is kept for it.
 */
public class CallHistoryItemBinding extends LayoutOnlyBinding {
    @NonNull public final ImageView typeIcon;
    @NonNull public final ImageView presenceIcon;
    @NonNull public final View unreadIndicator;
    @NonNull public final View statusIndicator;
    @NonNull public final View infoLayout;
    @NonNull public final TextView nameText;
    @NonNull public final TextView numberText;
    @NonNull public final TextView dateText;
    @NonNull public final ImageView secondActionButton;
    @NonNull public final View actionsLayout;
    @NonNull public final ImageView callButton;
    @NonNull public final ImageView detailsButton;
    @NonNull public final View playerLayout;
    @NonNull public final ImageView audioRouteButton;
    @NonNull public final TextView elapsedText;
    @NonNull public final DiscreteSeekBar seekBar;
    @NonNull public final TextView durationText;
    @NonNull public final View swipeLayout;

    @Nullable private CommunicationEntry mEntry;

    public CallHistoryItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        typeIcon = root.findViewById(R.id.type_icon);
        presenceIcon = root.findViewById(R.id.presence_icon);
        unreadIndicator = root.findViewById(R.id.unread_indicator);
        statusIndicator = root.findViewById(R.id.status_indicator);
        infoLayout = root.findViewById(R.id.info_layout);
        nameText = root.findViewById(R.id.name_text);
        numberText = root.findViewById(R.id.number_text);
        dateText = root.findViewById(R.id.date_text);
        secondActionButton = root.findViewById(R.id.second_action_button);
        actionsLayout = root.findViewById(R.id.actions_layout);
        callButton = root.findViewById(R.id.call_button);
        detailsButton = root.findViewById(R.id.details_button);
        // Several fields differ from their ids: playerLayout is media_bar, elapsedText is
        // elapsed_time, durationText is duration, seekBar is seekbar and swipeLayout is
        // swipe_delete_layout.
        playerLayout = root.findViewById(R.id.media_bar);
        audioRouteButton = root.findViewById(R.id.audio_route_button);
        elapsedText = root.findViewById(R.id.elapsed_time);
        seekBar = root.findViewById(R.id.seekbar);
        durationText = root.findViewById(R.id.duration);
        swipeLayout = root.findViewById(R.id.swipe_delete_layout);
    }

    @NonNull
    public static CallHistoryItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // When attach is true the inflater returns the parent, so the row is recovered as the
        // parent's last child.
        View root = inflater.inflate(R.layout.comhist_list_item, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new CallHistoryItemBinding(null, root);
    }

    @Nullable
    public CommunicationEntry getEntry() {
        return mEntry;
    }

    public void setEntry(@Nullable CommunicationEntry entry) {
        // Only stores the entry; no view changes here.
        mEntry = entry;
    }
}
