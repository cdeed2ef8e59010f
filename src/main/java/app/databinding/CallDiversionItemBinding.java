/*
 * Declares the nine view references and the single DiversionItem variable of the
 * call_diversion_item row layout as an abstract ViewDataBinding. The static inflate methods
 * delegate to the data binding library, which inflates R.layout.call_diversion_item and returns
 * the concrete binding for it. The concrete class fills the fields through the protected
 * constructor and implements setDiversionItem to push the item into the views.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.evrizo.mobile.android.R;

import app.rooms.DiversionItem;

public abstract class CallDiversionItemBinding extends ViewDataBinding {
 @NonNull
 public final ImageView diversionIcon;

 @NonNull
 public final TextView titleText;

 @NonNull
 public final View dividerView;

 @NonNull
 public final Guideline horizontalLeftGuideline;

 @NonNull
 public final Guideline horizontalRightGuideline;

 @NonNull
 public final ImageView checkIcon;

 @NonNull
 public final TextView secondaryText;

 @NonNull
 public final ImageView warningIcon;

 @NonNull
 public final TextView statusText;

 /**
  * Protected so that the implementing class can store the item in setDiversionItem and read it
  * when bindings execute.
  */
 protected DiversionItem mDiversionItem;

 protected CallDiversionItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
     ImageView diversionIcon, TextView titleText, View dividerView,
     Guideline horizontalLeftGuideline, Guideline horizontalRightGuideline, ImageView checkIcon,
     TextView secondaryText, ImageView warningIcon, TextView statusText) {
  super(_bindingComponent, _root, _localFieldCount);
  this.diversionIcon = diversionIcon;
  this.titleText = titleText;
  this.dividerView = dividerView;
  this.horizontalLeftGuideline = horizontalLeftGuideline;
  this.horizontalRightGuideline = horizontalRightGuideline;
  this.checkIcon = checkIcon;
  this.secondaryText = secondaryText;
  this.warningIcon = warningIcon;
  this.statusText = statusText;
 }

 public abstract void setDiversionItem(@Nullable DiversionItem diversionItem);

 @NonNull
 public static CallDiversionItemBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  // Uses the library's default binding component, which is null unless the app has set one.
  return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
 }

 @NonNull
 @Deprecated
 public static CallDiversionItemBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
  // inflateInternal returns the binding typed as the caller expects. If the layout's binding is
  // not a CallDiversionItemBinding, the implicit cast throws ClassCastException.
  return ViewDataBinding.inflateInternal(inflater, R.layout.call_diversion_item, parent, attachToParent, component);
 }
}
