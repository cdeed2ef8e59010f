/*
 * Holds typed references to the call diversion dialog's toolbar, tab strip, pager and child
 * fragment container, each resolved once when a binding is made. Both inflate and bind end in the
 * private constructor, which casts the root to LinearLayout and fetches each child through
 * required. All four ids must exist in the layout, even when a screen uses only the tabs or only
 * the container; otherwise construction throws.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

/**
 * View references of diversion.xml, the call diversion dialog: toolbar, the two tabs and their pager, or one child fragment.
 */
public final class DiversionBinding {
 @NonNull
 private final android.widget.LinearLayout rootView;

 @NonNull
 public final androidx.appcompat.widget.Toolbar toolbar;

 @NonNull
 public final com.google.android.material.tabs.TabLayout tabLayout;

 @NonNull
 public final androidx.viewpager2.widget.ViewPager2 viewPager;

 @NonNull
 public final android.widget.FrameLayout childFragmentContainer;

 private DiversionBinding(@NonNull View rootView) {
  // The root must be a LinearLayout; any other type throws ClassCastException.
  this.rootView = (android.widget.LinearLayout) rootView;
  this.toolbar = required(rootView, R.id.toolbar);
  this.tabLayout = required(rootView, R.id.tab_layout);
  this.viewPager = required(rootView, R.id.view_pager);
  this.childFragmentContainer = required(rootView, R.id.child_fragment_container);
 }

 @NonNull
 public android.widget.LinearLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static DiversionBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  View root = inflater.inflate(R.layout.diversion, parent, false);
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static DiversionBinding bind(@NonNull View rootView) {
  return new DiversionBinding(rootView);
 }

 /** The child view with this id; a missing one is reported by its resource name. */
 private static <T extends View> T required(View rootView, int id) {
  // findViewById searches the root and all its descendants, so these ids may sit at any depth.
  T view = rootView.findViewById(id);
  if (view == null) {
   // getResourceName turns the int id into its package:type/entry name, so the message names the
   // view rather than showing a bare number.
   throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
  }
  return view;
 }
}
