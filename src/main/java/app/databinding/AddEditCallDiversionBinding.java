/*
 * Finds every view of the forwarding rule form in add_edit_call_diversion once, including the
 * nested dialog toolbar through its own binding. All lookups run in the constructor through
 * required. A layout missing any of these ids therefore fails when it is bound, with the id's
 * resource name, rather than later with a null field. inflate and bind both end in the
 * constructor.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evrizo.mobile.android.R;

/**
 * View references of add_edit_call_diversion.xml, the forwarding rule form.
 */
public final class AddEditCallDiversionBinding {
 @NonNull
 private final android.widget.LinearLayout rootView;

 /**
  * Bound from the toolbar_layout child by DialogToolbarBinding.bind, whose own checks cover the
  * toolbar's children.
  */
 @NonNull
 public final DialogToolbarBinding toolbarLayout;

 @NonNull
 public final android.widget.Spinner ruleSpinner;

 @NonNull
 public final android.widget.TextView ruleTitleText;

 @NonNull
 public final android.widget.TextView multipleRulesHeader;

 @NonNull
 public final android.view.View multipleRulesDivider;

 @NonNull
 public final android.widget.LinearLayout multipleRulesRow;

 @NonNull
 public final android.widget.LinearLayout sameNumberRow;

 @NonNull
 public final android.widget.CheckBox sameNumberCheck;

 @NonNull
 public final android.widget.TextView primaryLabel;

 @NonNull
 public final android.widget.EditText primaryNumberInput;

 @NonNull
 public final android.widget.ImageButton primaryPickerButton;

 @NonNull
 public final android.widget.LinearLayout secondarySection;

 @NonNull
 public final android.widget.TextView secondaryLabel;

 @NonNull
 public final android.widget.LinearLayout secondaryInputLayout;

 @NonNull
 public final android.widget.EditText secondaryNumberInput;

 @NonNull
 public final android.widget.ImageButton secondaryPickerButton;

 @NonNull
 public final android.view.View deleteDivider;

 @NonNull
 public final android.widget.Button deleteButton;

 private AddEditCallDiversionBinding(@NonNull View rootView) {
  // The root must be a LinearLayout, or this cast throws ClassCastException.
  this.rootView = (android.widget.LinearLayout) rootView;
  // Lookups run in this order, so when several ids are missing only the first one is reported,
  // starting with the toolbar.
  this.toolbarLayout = DialogToolbarBinding.bind(required(rootView, R.id.toolbar_layout));
  this.ruleSpinner = required(rootView, R.id.rule_spinner);
  this.ruleTitleText = required(rootView, R.id.rule_title_text);
  this.multipleRulesHeader = required(rootView, R.id.multiple_rules_header);
  this.multipleRulesDivider = required(rootView, R.id.multiple_rules_divider);
  this.multipleRulesRow = required(rootView, R.id.multiple_rules_row);
  this.sameNumberRow = required(rootView, R.id.same_number_row);
  this.sameNumberCheck = required(rootView, R.id.same_number_check);
  this.primaryLabel = required(rootView, R.id.primary_label);
  this.primaryNumberInput = required(rootView, R.id.primary_number_input);
  this.primaryPickerButton = required(rootView, R.id.primary_picker_button);
  this.secondarySection = required(rootView, R.id.secondary_section);
  this.secondaryLabel = required(rootView, R.id.secondary_label);
  this.secondaryInputLayout = required(rootView, R.id.secondary_input_layout);
  this.secondaryNumberInput = required(rootView, R.id.secondary_number_input);
  this.secondaryPickerButton = required(rootView, R.id.secondary_picker_button);
  this.deleteDivider = required(rootView, R.id.delete_divider);
  this.deleteButton = required(rootView, R.id.delete_button);
 }

 @NonNull
 public android.widget.LinearLayout getRoot() {
  return rootView;
 }

 @NonNull
 public static AddEditCallDiversionBinding inflate(@NonNull LayoutInflater inflater,
     @Nullable ViewGroup parent, boolean attachToParent) {
  // Inflated unattached and added afterwards, so the root is the form itself. parent must be
  // non-null when attachToParent is true.
  View root = inflater.inflate(R.layout.add_edit_call_diversion, parent, false);
  if (attachToParent) {
   parent.addView(root);
  }
  return bind(root);
 }

 @NonNull
 public static AddEditCallDiversionBinding bind(@NonNull View rootView) {
  return new AddEditCallDiversionBinding(rootView);
 }

 /** The child view with this id; a missing one is reported by its resource name. */
 private static <T extends View> T required(View rootView, int id) {
  // T is inferred from the field being assigned. A view of another type that carries the same id
  // therefore throws ClassCastException at that assignment.
  T view = rootView.findViewById(id);
  if (view == null) {
   // The message ends in the full resource name, in the form package:id/entry, for example
   // ...:id/delete_button.
   throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
  }
  return view;
 }
}
