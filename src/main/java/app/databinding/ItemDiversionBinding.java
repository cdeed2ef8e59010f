/*
 * Holds typed references to one activity diversion row: the presence icon, name and status text.
 * The one-argument inflate delegates with no parent and no attaching. The three-argument one
 * inflates without attaching and may then add the row to the parent. Both pass the root to bind,
 * whose private constructor casts it to LinearLayout and fetches each child through required.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

/**
 * View references of item_diversion.xml, one activity diversion row.
 */
public final class ItemDiversionBinding {
 @NonNull
 private final android.widget.LinearLayout rootView;

 @NonNull
 public final android.widget.ImageView presenceIcon;

 @NonNull
 public final android.widget.TextView nameText;

 @NonNull
 public final android.widget.TextView statusText;

 private ItemDiversionBinding(@NonNull View rootView) {
  // Any root other than a LinearLayout throws ClassCastException.
  this.rootView = (android.widget.LinearLayout) rootView;
  this.presenceIcon = required(rootView, R.id.presence_icon);
  this.nameText = required(rootView, R.id.name_text);
  this.statusText = required(rootView, R.id.status_text);
 }

 @NonNull
 public android.widget.LinearLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static ItemDiversionBinding inflate(@NonNull LayoutInflater inflater) {
  // With no parent, the inflater cannot build layout params, so the layout_ attributes on the
  // row's root are not applied.
  return inflate(inflater, null, false);
 }

 @NonNull
 public static ItemDiversionBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  View root = inflater.inflate(R.layout.item_diversion, parent, false);
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static ItemDiversionBinding bind(@NonNull View rootView) {
  return new ItemDiversionBinding(rootView);
 }

 /** The child view with this id; a missing one is reported by its resource name. */
 private static <T extends View> T required(View rootView, int id) {
  T view = rootView.findViewById(id);
  if (view == null) {
   throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
  }
  return view;
 }
}
