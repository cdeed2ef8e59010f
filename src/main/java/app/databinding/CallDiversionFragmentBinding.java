/*
 * Wraps the call_diversion_fragment layout in an object that exposes its root and four required
 * child views. inflate creates the layout, optionally attaches it, and hands its root to bind.
 * bind finds each child by id and either returns a fully populated binding or throws, so a
 * returned instance never lacks a view. The layout root must be a SlidingConstraintLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.slidinglayouts.SlidingConstraintLayout;

public final class CallDiversionFragmentBinding {
 @NonNull
 private final SlidingConstraintLayout rootView;

 @NonNull
 public final FloatingActionButton addButton;

 @NonNull
 public final RecyclerView callsDiversionRecyclerView;

 @NonNull
 public final TextView emptyView;

 @NonNull
 public final SwipeRefreshLayout swipeContainer;

 private CallDiversionFragmentBinding(@NonNull SlidingConstraintLayout rootView,
     @NonNull FloatingActionButton addButton,
     @NonNull RecyclerView callsDiversionRecyclerView, @NonNull TextView emptyView,
     @NonNull SwipeRefreshLayout swipeContainer) {
  this.rootView = rootView;
  this.addButton = addButton;
  this.callsDiversionRecyclerView = callsDiversionRecyclerView;
  this.emptyView = emptyView;
  this.swipeContainer = swipeContainer;
 }

 @NonNull
 public SlidingConstraintLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static CallDiversionFragmentBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflating with attachToParent false makes inflate return the layout's own root. Inflating
  // attached would return the parent instead, and bind cannot use the parent.
  View root = inflater.inflate(R.layout.call_diversion_fragment, parent, false);
  // A true attachToParent needs a non-null parent; with a null parent, addView throws
  // NullPointerException.
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static CallDiversionFragmentBinding bind(@NonNull View rootView) {
  // Looks up every required child view; the first missing one is reported by its resource name.
  int id;
  // A failed lookup leaves this block with id still set to the id that was not found. The return
  // is reached only when all four views are found.
  missingId: {
   id = R.id.add_button;
   FloatingActionButton addButton = ViewBindings.findChildViewById(rootView, id);
   if (addButton == null) {
    break missingId;
   }

   id = R.id.calls_diversion_recyclerview;
   RecyclerView callsDiversionRecyclerView = ViewBindings.findChildViewById(rootView, id);
   if (callsDiversionRecyclerView == null) {
    break missingId;
   }

   id = R.id.empty_view;
   TextView emptyView = ViewBindings.findChildViewById(rootView, id);
   if (emptyView == null) {
    break missingId;
   }

   id = R.id.swipe_container;
   SwipeRefreshLayout swipeContainer = ViewBindings.findChildViewById(rootView, id);
   if (swipeContainer == null) {
    break missingId;
   }

   // This root cast runs after every child has been found, so a wrong root type surfaces as
   // ClassCastException rather than as the missing-view message.
   return new CallDiversionFragmentBinding((SlidingConstraintLayout) rootView, addButton,
       callsDiversionRecyclerView, emptyView, swipeContainer);
  }
  // getResourceName gives the full package:type/entry form, so a missing empty_view yields a
  // message ending in id/empty_view.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
 }
}
