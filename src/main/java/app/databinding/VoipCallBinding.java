/*
 * Declares the eight view references of a call-status layout, including a Chronometer and a
 * CircleImageView, as an abstract ViewDataBinding with no setters. The implementing class finds
 * the views and passes them to the protected constructor. Callers then use the final fields
 * directly.
 */
package app.databinding;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class VoipCallBinding extends ViewDataBinding {
 @NonNull
 public final Chronometer callChronometer;

 @NonNull
 public final RelativeLayout callInfoLayout;

 @NonNull
 public final ImageView callQualityIndicator;

 /**
  * Unlike the other fields, this is the layout's own root, so in the implementing class it and
  * getRoot refer to the same view.
  */
 @NonNull
 public final RelativeLayout rootLayout;

 @NonNull
 public final CircleImageView photo;

 @NonNull
 public final ImageView voipCallExpand;

 @NonNull
 public final TextView voipCallState;

 @NonNull
 public final TextView voipRemoteName;

 protected VoipCallBinding(Object _bindingComponent, View _root, int _localFieldCount,
     Chronometer callChronometer, RelativeLayout callInfoLayout, ImageView callQualityIndicator,
     RelativeLayout rootLayout, CircleImageView photo, ImageView voipCallExpand,
     TextView voipCallState, TextView voipRemoteName) {
  super(_bindingComponent, _root, _localFieldCount);
  this.callChronometer = callChronometer;
  this.callInfoLayout = callInfoLayout;
  this.callQualityIndicator = callQualityIndicator;
  this.rootLayout = rootLayout;
  this.photo = photo;
  this.voipCallExpand = voipCallExpand;
  this.voipCallState = voipCallState;
  this.voipRemoteName = voipRemoteName;
 }
}
