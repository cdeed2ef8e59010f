/*
 * Binds one UserActivity to a list row. A tap builds a presence-update intent for that activity
 * and passes it straight to the shared PersonalPresenceManager, then finishes the host screen if
 * the context is an Activity.
 */
package viewholders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.PersonalPresenceManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserActivity;

import app.databinding.ActivityItemBinding;

/**
 * One activity of the widget's activity list. A tap sets it as the user's activity, without an
 * end time, and closes the list.
 */
public class ActivityViewHolder extends RecyclerView.ViewHolder {

    private final ActivityItemBinding binding;
    private final Context context;

    public ActivityViewHolder(ActivityItemBinding binding, Context context) {
        super(binding.getRoot());
        this.binding = binding;
        this.context = context;
    }

    public void bind(final UserActivity activity) {
        binding.activityName.setText(activity.getName());
        // Green icon for an active activity, red for any other.
        binding.activityIcon.setImageResource(activity.isActive() ? R.drawable.ic_presence_green : R.drawable.ic_presence_red);
        binding.getRoot().setOnClickListener(v -> {
            Intent i = new Intent(PersonalPresenceManager.UPDATE_PRESENCE_INTENT);
            i.putExtra("set_act", activity.getId());
            // "never" in set_timed means the new activity has no end time. Availability copies the
            // activity's own active flag.
            i.putExtra("set_timed", "never");
            i.putExtra("set_availability", activity.isActive());
            // Ties the intent to this app's package name.
            i.setPackage(context.getPackageName());
            PersonalPresenceManager.getInstance().updatePresence(i);
            // Only an Activity context can be finished; with any other context the list stays
            // open.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        });
    }
}
