/*
 * Holds typed references to the activity diversion list screen: the swipe-to-refresh container,
 * its list, the empty text and the add button. The inflate and bind factories both reach the
 * private constructor, which casts the root to FrameLayout and resolves each child through
 * required. The layout must therefore define all four ids, or construction throws with the missing
 * one's name.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

/**
 * View references of fragment_diversion.xml, the activity diversion list.
 */
public final class FragmentDiversionBinding {
 @NonNull
 private final android.widget.FrameLayout rootView;

 @NonNull
 public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefreshLayout;

 @NonNull
 public final androidx.recyclerview.widget.RecyclerView recyclerView;

 @NonNull
 public final android.widget.TextView emptyView;

 @NonNull
 public final com.google.android.material.floatingactionbutton.FloatingActionButton addButton;

 private FragmentDiversionBinding(@NonNull View rootView) {
  this.rootView = (android.widget.FrameLayout) rootView;
  // The refresh container is found by R.id.swipe_container, a name that differs from the field's.
  this.swipeRefreshLayout = required(rootView, R.id.swipe_container);
  this.recyclerView = required(rootView, R.id.recycler_view);
  this.emptyView = required(rootView, R.id.empty_view);
  this.addButton = required(rootView, R.id.add_button);
 }

 @NonNull
 public android.widget.FrameLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static FragmentDiversionBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflated without attaching, so the returned view is the layout root; attaching follows only on
  // request.
  View root = inflater.inflate(R.layout.fragment_diversion, parent, false);
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static FragmentDiversionBinding bind(@NonNull View rootView) {
  return new FragmentDiversionBinding(rootView);
 }

 /** The child view with this id; a missing one is reported by its resource name. */
 private static <T extends View> T required(View rootView, int id) {
  T view = rootView.findViewById(id);
  // A missing child fails at once with its id named, instead of surfacing later as a null field.
  if (view == null) {
   throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
  }
  return view;
 }
}
