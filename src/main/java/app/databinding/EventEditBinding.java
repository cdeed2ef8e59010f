/*
 * Declares the seven view references of an event-editing screen as an abstract ViewDataBinding
 * with no bindable variables. A subclass only has to supply the located views to the protected
 * constructor, and callers then use the final fields directly.
 */
package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.ChipGroup;

public abstract class EventEditBinding extends ViewDataBinding {
 @NonNull
 public final ChipGroup chipGroup;

 @NonNull
 public final EditText eventTitleEditText;

 @NonNull
 public final RelativeLayout participantLayout;

 @NonNull
 public final RelativeLayout titleLayout;

 @NonNull
 public final TextView participantHint;

 @NonNull
 public final ImageView peopleImage;

 @NonNull
 public final Toolbar toolbar;

 /**
  * Views are stored as given, with no null check. _localFieldCount is passed straight to the base
  * class, which uses it to size its observable tracking.
  */
 protected EventEditBinding(Object _bindingComponent, View _root, int _localFieldCount,
     ChipGroup chipGroup, EditText eventTitleEditText, RelativeLayout participantLayout,
     RelativeLayout titleLayout, TextView participantHint, ImageView peopleImage,
     Toolbar toolbar) {
  super(_bindingComponent, _root, _localFieldCount);
  this.chipGroup = chipGroup;
  this.eventTitleEditText = eventTitleEditText;
  this.participantLayout = participantLayout;
  this.titleLayout = titleLayout;
  this.participantHint = participantHint;
  this.peopleImage = peopleImage;
  this.toolbar = toolbar;
 }
}
