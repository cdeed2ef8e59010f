/*
 * Wraps the login layout, whose root is a LinearLayout, in an object holding sixteen typed view
 * references. Callers inflate the layout themselves and pass its root to bind. bind looks up
 * fifteen children by id in a fixed order and either returns a fully populated binding or throws
 * NullPointerException naming the first id not found. contentLayout is not looked up: it is the
 * root itself, so it and the private rootView field refer to the same view.
 */
package app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import com.evrizo.mobile.android.R;

public final class LoginBinding {
 /**
  * Private, and the same view as contentLayout; both are taken from the root passed to bind.
  */
 @NonNull
 private final LinearLayout rootView;

 @NonNull
 public final TextView activateWithCodeTextView;

 @NonNull
 public final ImageButton clearPasswordButton;

 @NonNull
 public final ImageButton clearServerAddressButton;

 @NonNull
 public final ImageButton clearUsernameButton;

 @NonNull
 public final Button loginButton;

 @NonNull
 public final LinearLayout contentLayout;

 @NonNull
 public final EditText passwordEditText;

 @NonNull
 public final ImageButton passwordInfoButton;

 @NonNull
 public final FrameLayout passwordLayout;

 @NonNull
 public final ProgressBar passwordProgress;

 @NonNull
 public final EditText serverAddressEditText;

 @NonNull
 public final FrameLayout serverAddressLayout;

 @NonNull
 public final EditText usernameEditText;

 @NonNull
 public final ImageButton usernameInfoButton;

 @NonNull
 public final FrameLayout usernameLayout;

 @NonNull
 public final ImageView validServerUrlIcon;

 /**
  * The constructor is private, so bind is the only way to obtain an instance, and every field is
  * non-null once built.
  */
 private LoginBinding(@NonNull LinearLayout rootView,
     @NonNull TextView activateWithCodeTextView, @NonNull ImageButton clearPasswordButton,
     @NonNull ImageButton clearServerAddressButton, @NonNull ImageButton clearUsernameButton,
     @NonNull Button loginButton, @NonNull LinearLayout contentLayout,
     @NonNull EditText passwordEditText, @NonNull ImageButton passwordInfoButton,
     @NonNull FrameLayout passwordLayout, @NonNull ProgressBar passwordProgress,
     @NonNull EditText serverAddressEditText, @NonNull FrameLayout serverAddressLayout,
     @NonNull EditText usernameEditText, @NonNull ImageButton usernameInfoButton,
     @NonNull FrameLayout usernameLayout, @NonNull ImageView validServerUrlIcon) {
  this.rootView = rootView;
  this.activateWithCodeTextView = activateWithCodeTextView;
  this.clearPasswordButton = clearPasswordButton;
  this.clearServerAddressButton = clearServerAddressButton;
  this.clearUsernameButton = clearUsernameButton;
  this.loginButton = loginButton;
  this.contentLayout = contentLayout;
  this.passwordEditText = passwordEditText;
  this.passwordInfoButton = passwordInfoButton;
  this.passwordLayout = passwordLayout;
  this.passwordProgress = passwordProgress;
  this.serverAddressEditText = serverAddressEditText;
  this.serverAddressLayout = serverAddressLayout;
  this.usernameEditText = usernameEditText;
  this.usernameInfoButton = usernameInfoButton;
  this.usernameLayout = usernameLayout;
  this.validServerUrlIcon = validServerUrlIcon;
 }

 /**
  * rootView must be the inflated login root. Passing any other view fails either on the first
  * child not found or on the LinearLayout cast.
  */
 @NonNull
 public static LoginBinding bind(@NonNull View rootView) {
  // Looks up every required child view; the first missing one is reported by its resource name.
  int id;
  // The order of the checks decides which id is reported. If password_edittext and
  // username_edittext are both absent, the message names password_edittext because it is checked
  // first.
  missingId: {
   id = R.id.activate_with_code_textview;
   // findChildViewById searches only the descendants of rootView, so the root's own id never
   // satisfies a lookup.
   TextView activateWithCodeTextView = ViewBindings.findChildViewById(rootView, id);
   if (activateWithCodeTextView == null) {
    break missingId;
   }

   id = R.id.clear_password_button;
   ImageButton clearPasswordButton = ViewBindings.findChildViewById(rootView, id);
   if (clearPasswordButton == null) {
    break missingId;
   }

   id = R.id.clear_server_address_button;
   ImageButton clearServerAddressButton = ViewBindings.findChildViewById(rootView, id);
   if (clearServerAddressButton == null) {
    break missingId;
   }

   id = R.id.clear_username_button;
   ImageButton clearUsernameButton = ViewBindings.findChildViewById(rootView, id);
   if (clearUsernameButton == null) {
    break missingId;
   }

   id = R.id.login_button;
   Button loginButton = ViewBindings.findChildViewById(rootView, id);
   if (loginButton == null) {
    break missingId;
   }

   // The root doubles as contentLayout, so this step cannot come up empty. A root that is not a
   // LinearLayout throws ClassCastException here, before the remaining ten lookups run.
   LinearLayout contentLayout = (LinearLayout) rootView;

   id = R.id.password_edittext;
   EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
   if (passwordEditText == null) {
    break missingId;
   }

   id = R.id.password_info_button;
   ImageButton passwordInfoButton = ViewBindings.findChildViewById(rootView, id);
   if (passwordInfoButton == null) {
    break missingId;
   }

   id = R.id.password_layout;
   FrameLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
   if (passwordLayout == null) {
    break missingId;
   }

   // The progress bar is required like the other views, so a layout without it cannot be bound.
   id = R.id.password_progress;
   ProgressBar passwordProgress = ViewBindings.findChildViewById(rootView, id);
   if (passwordProgress == null) {
    break missingId;
   }

   id = R.id.server_address_edittext;
   EditText serverAddressEditText = ViewBindings.findChildViewById(rootView, id);
   if (serverAddressEditText == null) {
    break missingId;
   }

   id = R.id.server_address_layout;
   FrameLayout serverAddressLayout = ViewBindings.findChildViewById(rootView, id);
   if (serverAddressLayout == null) {
    break missingId;
   }

   id = R.id.username_edittext;
   EditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
   if (usernameEditText == null) {
    break missingId;
   }

   id = R.id.username_info_button;
   ImageButton usernameInfoButton = ViewBindings.findChildViewById(rootView, id);
   if (usernameInfoButton == null) {
    break missingId;
   }

   id = R.id.username_layout;
   FrameLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
   if (usernameLayout == null) {
    break missingId;
   }

   id = R.id.valid_server_url_icon;
   ImageView validServerUrlIcon = ViewBindings.findChildViewById(rootView, id);
   if (validServerUrlIcon == null) {
    break missingId;
   }

   // The root is cast a second time for rootView. Both casts see the same object, so contentLayout
   // and rootView are identical.
   return new LoginBinding((LinearLayout) rootView, activateWithCodeTextView, clearPasswordButton,
       clearServerAddressButton, clearUsernameButton, loginButton, contentLayout, passwordEditText,
       passwordInfoButton, passwordLayout, passwordProgress, serverAddressEditText,
       serverAddressLayout, usernameEditText, usernameInfoButton, usernameLayout,
       validServerUrlIcon);
  }
  // At this point id holds the id whose lookup returned null, because every break happens right
  // after id is set.
  String missingId = rootView.getResources().getResourceName(id);
  // Throwing instead of returning null means callers never check the result, and a mismatched
  // layout fails as soon as bind runs.
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
 }
}
