/*
 * Holds typed references to the thirteen views of a call-controls layout and four bindable
 * variables, built on the data binding library's ViewDataBinding. A subclass locates the views and
 * passes them to the protected constructor, which stores each in a final field, so callers reach
 * them without lookups. The four abstract setters are how outside code supplies objects of the
 * types Call, CallTransferModel, AudioRouteViewModel and CallViewModel. The subclass decides how
 * and when those values reach the views.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.evrizo.engine.sdk.Call;

import voip.AudioRouteViewModel;
import voip.CallTransferModel;
import voip.CallViewModel;

public abstract class CallControlsBinding extends ViewDataBinding {
 @NonNull
 public final LinearLayout holdButton;

 @NonNull
 public final LinearLayout muteButton;

 @NonNull
 public final LinearLayout speakerButton;

 @NonNull
 public final ImageView keypadIcon;

 @NonNull
 public final LinearLayout transferButton;

 @NonNull
 public final LinearLayout addCallButton;

 @NonNull
 public final LinearLayout endCallButton;

 @NonNull
 public final ImageView recordIcon;

 @NonNull
 public final LinearLayout conferenceButton;

 @NonNull
 public final ImageView bluetoothIcon;

 @NonNull
 public final TextView durationText;

 @NonNull
 public final LinearLayout mergeButton;

 @NonNull
 public final LinearLayout dialpadButton;

 /**
  * Nothing in this class writes this field or the three below it. They exist for subclass code to
  * fill from the setters and read while binding.
  */
 protected Call mCall;

 protected CallTransferModel mCallHandler;

 protected AudioRouteViewModel mCallActions;

 protected CallViewModel mCallItem;

 /**
  * No lookup or null check happens here, so each argument must already be the matching child of
  * _root. _localFieldCount is passed unchanged to the base class, which uses it to size its
  * tracking of observable fields.
  */
 protected CallControlsBinding(Object _bindingComponent, View _root, int _localFieldCount,
     LinearLayout holdButton, LinearLayout muteButton, LinearLayout speakerButton,
     ImageView keypadIcon, LinearLayout transferButton, LinearLayout addCallButton,
     LinearLayout endCallButton, ImageView recordIcon, LinearLayout conferenceButton,
     ImageView bluetoothIcon, TextView durationText, LinearLayout mergeButton,
     LinearLayout dialpadButton) {
  super(_bindingComponent, _root, _localFieldCount);
  this.holdButton = holdButton;
  this.muteButton = muteButton;
  this.speakerButton = speakerButton;
  this.keypadIcon = keypadIcon;
  this.transferButton = transferButton;
  this.addCallButton = addCallButton;
  this.endCallButton = endCallButton;
  this.recordIcon = recordIcon;
  this.conferenceButton = conferenceButton;
  this.bluetoothIcon = bluetoothIcon;
  this.durationText = durationText;
  this.mergeButton = mergeButton;
  this.dialpadButton = dialpadButton;
 }

 public abstract void setCall(@Nullable Call call);

 public abstract void setCallHandler(@Nullable CallTransferModel callHandler);

 public abstract void setCallActions(@Nullable AudioRouteViewModel callActions);

 public abstract void setCallItem(@Nullable CallViewModel callItem);
}
