/*
 * Holds the icon and name views of one activity row, found once in the activity_item layout.
 * inflate never attaches during inflation and adds the root afterwards when asked. bind checks
 * both children and throws, naming the first one it cannot find.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.evrizo.mobile.android.R;

/**
 * View references for one row of the widget's activity list: the availability icon and the
 * activity's name.
 */
public final class ActivityItemBinding {
 @NonNull
 private final LinearLayout rootView;

 @NonNull
 public final ImageView activityIcon;

 @NonNull
 public final TextView activityName;

 private ActivityItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView activityIcon,
     @NonNull TextView activityName) {
  this.rootView = rootView;
  this.activityIcon = activityIcon;
  this.activityName = activityName;
 }

 @NonNull
 public LinearLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static ActivityItemBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflating with attach false makes the returned view the row itself. When attachToParent is
  // true, parent must be non-null or addView throws.
  View root = inflater.inflate(R.layout.activity_item, parent, false);
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static ActivityItemBinding bind(@NonNull View rootView) {
  int id;
  // Each failed lookup breaks out of this block with id still set to the view that was not found,
  // so one throw site serves both lookups.
  missingId: {
   id = R.id.activity_icon;
   ImageView activityIcon = ViewBindings.findChildViewById(rootView, id);
   if (activityIcon == null) {
    break missingId;
   }

   id = R.id.activity_name;
   TextView activityName = ViewBindings.findChildViewById(rootView, id);
   if (activityName == null) {
    break missingId;
   }

   // The cast requires the layout's root to be a LinearLayout; any other root type throws
   // ClassCastException.
   return new ActivityItemBinding((LinearLayout) rootView, activityIcon, activityName);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
 }
}
