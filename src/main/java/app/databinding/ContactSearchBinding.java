/*
 * Holds typed references to the contact number picker's toolbar, result list, empty text and
 * progress bar, each looked up once from an inflated root. inflate builds the view tree without
 * attaching it, adds it to the parent only when asked, and then calls bind; bind wraps an existing
 * root. Both paths end in the private constructor, which casts the root to FrameLayout and
 * resolves each child through required. A layout that lacks any of the four ids therefore fails
 * when the binding is made, not later when a view is used.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

/**
 * View references of contact_search.xml, the contact number picker: search toolbar, results, empty text and progress.
 */
public final class ContactSearchBinding {
 @NonNull
 private final android.widget.FrameLayout rootView;

 @NonNull
 public final androidx.appcompat.widget.Toolbar toolbar;

 @NonNull
 public final androidx.recyclerview.widget.RecyclerView recyclerView;

 @NonNull
 public final android.widget.TextView emptyView;

 @NonNull
 public final android.widget.ProgressBar progressBar;

 private ContactSearchBinding(@NonNull View rootView) {
  // The cast throws ClassCastException unless the given root is a FrameLayout, so bind fits only
  // views inflated from this layout.
  this.rootView = (android.widget.FrameLayout) rootView;
  this.toolbar = required(rootView, R.id.toolbar);
  this.recyclerView = required(rootView, R.id.recycler_view);
  this.emptyView = required(rootView, R.id.empty_view);
  this.progressBar = required(rootView, R.id.progress_bar);
 }

 @NonNull
 public android.widget.FrameLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static ContactSearchBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflating with attachToParent false returns the layout's own root rather than the parent, so
  // the binding always wraps the inflated tree, while a non-null parent still supplies its layout
  // params.
  View root = inflater.inflate(R.layout.contact_search, parent, false);
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static ContactSearchBinding bind(@NonNull View rootView) {
  return new ContactSearchBinding(rootView);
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
