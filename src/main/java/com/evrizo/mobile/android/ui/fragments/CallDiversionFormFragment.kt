/*
 * Shows a dialog form that creates or edits a call diversion, keeping its data in a
 * fragment-scoped AddEditCallDiversionViewModel. onCreateView copies any parcelable arguments into
 * the view model and wires the toolbar, checkbox, delete button and text watchers; when the rules
 * stream emits, onRulesLoaded fills the spinner, shows or hides the multiple-line rows and loads
 * saved numbers. Each text change or checkbox toggle re-runs isFormValid to enable or dim Done,
 * and Done sends a CallDiversionViewObject to createDiversionRule. Delete goes through a
 * confirmation alert before deleteDiversionRule. Both successful paths report result code 100 to
 * the target fragment and dismiss, while the picker buttons open AddEditCallDiversionDialog and
 * receive the chosen number back through onActivityResult.
 */
package com.evrizo.mobile.android.ui.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.databinding.AddEditCallDiversionBinding
import app.ui.UiUtils
import com.evrizo.mobile.android.DateFormatter
import com.evrizo.mobile.android.R
import com.evrizo.mobile.android.rx.services.diversion.model.CallDiversionViewObject
import com.evrizo.mobile.android.rx.services.diversion.model.UserDiversionLineRules
import app.event.viewmodel.AddEditCallDiversionViewModel

class CallDiversionFormFragment : BaseDialogFragment() {

    companion object {

        /**
         * Argument keys read in onCreateView; a key that is present copies its parcelable into the
         * view model, and a missing key leaves the view model field as it was.
         */
        private const val CALL_DIVERSION_VIEW_OBJECT = "call_diversion_view_object"
        private const val CALL_DIVERSION_OBJECT = "call_diversion_object"

        /**
         * Passed as the target request code of the picker dialog, so onActivityResult knows which
         * input gets the picked number.
         */
        private const val PRIMARY_PICKER_REQUEST = 1001
        private const val SECONDARY_PICKER_REQUEST = 1002
    }



    private lateinit var viewModel: AddEditCallDiversionViewModel
    private var binding: AddEditCallDiversionBinding? = null
    /**
     * Non-null accessor that throws if it is read while binding is null, so it is only usable once
     * onCreateView has assigned binding.
     */
    private val getBinding get() = binding!!



    /**
     * Both overrides let ArrayAdapter inflate or recycle the row, then overwrite text1 with
     * ruleTitle instead of the item's toString. Only the closed row gets the diversion icon,
     * tinted with the modal text colour.
     */
    private class RuleAdapter(
        ruleOptions: MutableList<AddEditCallDiversionViewModel.DiversionRule>,
        context: Context
    ) : ArrayAdapter<AddEditCallDiversionViewModel.DiversionRule>(
        context, R.layout.spinner_item, ruleOptions
    ) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            // Both spinner layouts must contain a TextView with id text1, or this cast throws.
            val textView = view.findViewById<View>(android.R.id.text1) as TextView
            textView.text = getItem(position)?.ruleTitle
            return view
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            val textView = view.findViewById<View>(android.R.id.text1) as TextView
            textView.text = getItem(position)?.ruleTitle
            textView.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_content_diversion_svg, 0, 0, 0
            )
            UiUtils.tintCompoundDrawables(textView, R.color.modals_text_color)
            return view
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = AddEditCallDiversionBinding.inflate(inflater, container, false)
        // ViewModelProvider(this) scopes the view model to this fragment. The arguments are copied
        // into it again on every view creation.
        viewModel = ViewModelProvider(this).get(AddEditCallDiversionViewModel::class.java)


        arguments?.let {
            // Inside let the arguments are known to be non-null. The !! throws if a key is present
            // but holds no parcelable of the expected type.
            if (requireArguments().containsKey(CALL_DIVERSION_VIEW_OBJECT))
                viewModel.mCallDiversionViewObject =
                    requireArguments().getParcelable(CALL_DIVERSION_VIEW_OBJECT)!!

            if (requireArguments().containsKey(CALL_DIVERSION_OBJECT))
                viewModel.mDiversionsObject = requireArguments().getParcelable(CALL_DIVERSION_OBJECT)!!
        }

        // Only the edit title is set here; setupToolbar sets the create title in the other case.
        if (viewModel.hasCallDiversionViewObject())
            getBinding.toolbarLayout.toolbar.setTitle(R.string.edit_diversion)

        observeRules()

        getBinding.sameNumberRow.setOnClickListener { onCheckboxRowClicked(it) }

        setupToolbar()
        setupCheckboxListener()
        setupDeleteButton()
        addNumberWatchers()

        return getBinding.root
    }

    // ── Observers / setup ─────────────────────────────────────────────────

    private fun observeRules() {
        viewModel.fetchDiversionRule().observe(viewLifecycleOwner) { onRulesLoaded(it) }
    }

    /**
     * A null emission is ignored. Every non-null emission rebuilds the spinner adapter from
     * viewModel.ruleOptions, not from the emitted list.
     */
    private fun onRulesLoaded(rules: List<UserDiversionLineRules>?) {
        rules ?: return
        populateRuleSpinner()

        // In edit mode the rule cannot change, so the spinner is hidden and the title of the item
        // it selects after the new adapter is set is shown as plain text.
        if (viewModel.hasCallDiversionViewObject()) {
            getBinding.ruleSpinner.visibility = View.GONE
            getBinding.ruleTitleText.visibility = View.VISIBLE
            val rule = getBinding.ruleSpinner.selectedItem as AddEditCallDiversionViewModel.DiversionRule
            getBinding.ruleTitleText.text = rule.ruleTitle
        }

        val isMultiple = viewModel.hasMultipleDiversionRules()
        getBinding.multipleRulesHeader.visibility = if (isMultiple) View.VISIBLE else View.GONE
        getBinding.multipleRulesDivider.visibility = if (isMultiple) View.VISIBLE else View.GONE
        getBinding.multipleRulesRow.visibility = if (isMultiple) View.VISIBLE else View.GONE

        if (viewModel.hasCallDiversionViewObject()) {
            bindExistingNumbers()
        } else {
            getBinding.secondarySection.visibility = View.GONE
            // The checkbox listener is already set, so checking it here runs onDivertToggled,
            // which hides the secondary fields and sets the primary IME action to Done.
            if (isMultiple)
                getBinding.sameNumberCheck.isChecked = true
        }

        // Runs once the fields are filled; the setText calls in bindExistingNumbers also trigger
        // the watchers.
        updateDoneButtonState()
    }

    private fun onCheckboxRowClicked(view: View) {
        // performClick sends row taps through the checkbox's own change listener, so both paths
        // toggle the form in the same way.
        getBinding.sameNumberCheck.performClick()
    }

    private fun setupCheckboxListener() {
        getBinding.sameNumberCheck.setOnCheckedChangeListener { buttonView, isChecked ->
            onDivertToggled(buttonView, isChecked)
        }
    }

    private fun setupToolbar() {
        getBinding.toolbarLayout.toolbar.setNavigationOnClickListener { onNavigationClicked(it) }
        if (!viewModel.hasCallDiversionViewObject())
            getBinding.toolbarLayout.toolbar.setTitle(R.string.create_diversion)
        getBinding.toolbarLayout.toolbar.setOnMenuItemClickListener { onMenuItemSelected(it) }
        getBinding.primaryPickerButton.setOnClickListener { onDivertPickerClicked(it) }
        getBinding.secondaryPickerButton.setOnClickListener { onSecondPickerClicked(it) }
    }

    private fun setupDeleteButton() {
        if (viewModel.hasCallDiversionViewObject()) {
            getBinding.deleteButton.visibility = View.VISIBLE
            getBinding.deleteDivider.visibility = View.VISIBLE
            getBinding.deleteButton.setOnClickListener { onDeleteClicked(it) }
        } else {
            getBinding.deleteButton.visibility = View.GONE
            getBinding.deleteDivider.visibility = View.GONE
        }
    }

    private fun addNumberWatchers() {
        getBinding.primaryNumberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDoneButtonState()
            }
        })

        getBinding.secondaryNumberInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateDoneButtonState()
            }
        })
    }

    private fun updateDoneButtonState() {
        // If the toolbar has no menu or no Done item, the call does nothing.
        val doneItem = getBinding.toolbarLayout.toolbar.menu?.findItem(R.id.rp_picker_done_item) ?: return
        val valid = isFormValid()
        // Alpha 255 is fully opaque, while 128 draws the disabled Done icon at about half
        // strength.
        doneItem.icon!!.alpha = if (valid) 255 else 128
        doneItem.isEnabled = valid
    }

    /**
     * With multiple rules, the primary number must be valid; with the secondary shown, each field
     * must be valid or empty (an empty one removes that line's rule) and one must be valid.
     */
    private fun isFormValid(): Boolean {
        return if (viewModel.hasMultipleDiversionRules()) {
            val primary = getBinding.primaryNumberInput.text.toString()
            val secondary = getBinding.secondaryNumberInput.text.toString()
            // Example with multiple rules and the box unchecked: an empty primary and a valid
            // secondary pass both tests. A non-empty primary that isValidPhoneNumber rejects fails
            // the first test. When the box is checked, only the primary counts, even if the hidden
            // secondary holds text.
            if (getBinding.sameNumberCheck.isChecked) DateFormatter.isValidPhoneNumber(primary)
            else listOf(primary, secondary).all { it.isEmpty() || DateFormatter.isValidPhoneNumber(it) }
                    && (DateFormatter.isValidPhoneNumber(primary) || DateFormatter.isValidPhoneNumber(secondary))
        } else {
            val number = getBinding.primaryNumberInput.text.toString()
            DateFormatter.isValidPhoneNumber(number)
        }
    }

    private fun populateRuleSpinner() {
        // A new adapter is built on each call, so the spinner's selection goes back to the
        // adapter's first item.
        val adapter = RuleAdapter(viewModel.ruleOptions, requireContext())
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        getBinding.ruleSpinner.adapter = adapter
    }

    private fun bindExistingNumbers() {
        if (!viewModel.hasCallDiversionViewObject()) return

        // With multiple rules, the box is checked before the fields are filled, and its listener
        // hides or shows the secondary fields. Both inputs are filled in either branch, so
        // unchecking the box later shows the saved secondary number.
        if (viewModel.hasMultipleDiversionRules()) {
            val primary   = viewModel.mCallDiversionViewObject.phoneNumberPrimary
            val secondary = viewModel.mCallDiversionViewObject.phoneNumberSecondary
            // TextUtils.equals treats two nulls as equal, so a view object with neither number
            // counts as unified.
            val isUnified = TextUtils.equals(primary, secondary)
            getBinding.sameNumberCheck.isChecked = isUnified
            if (isUnified) {
                getBinding.secondarySection.visibility = View.GONE
                getBinding.primaryNumberInput.setText(viewModel.mCallDiversionViewObject.phoneNumberPrimary)
                getBinding.secondaryNumberInput.setText(viewModel.mCallDiversionViewObject.phoneNumberSecondary)
            } else {
                getBinding.primaryNumberInput.setText(viewModel.mCallDiversionViewObject.phoneNumberPrimary)
                getBinding.secondaryNumberInput.setText(viewModel.mCallDiversionViewObject.phoneNumberSecondary)
            }
        } else {
            getBinding.secondarySection.visibility = View.GONE
            getBinding.primaryNumberInput.setText(viewModel.mCallDiversionViewObject.phoneNumberPrimary)
        }
    }

    // ── Interactions ──────────────────────────────────────────────────────

    private fun onDivertToggled(buttonView: CompoundButton, isChecked: Boolean) {
        // Checked means one number for both lines: the secondary parts are hidden, the keyboard
        // action on the primary field finishes input, and the primary label loses its icon.
        // Unchecked shows the secondary fields, uses the view model's labels, and sets the primary
        // action to Next so the keyboard moves on to the secondary field.
        if (isChecked) {
            getBinding.secondaryLabel.visibility = View.GONE
            getBinding.secondaryInputLayout.visibility = View.GONE
            getBinding.secondarySection.visibility = View.GONE
            getBinding.primaryNumberInput.imeOptions = EditorInfo.IME_ACTION_DONE
            getBinding.primaryLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            getBinding.primaryLabel.text = getString(R.string.divert_to)
        } else {
            getBinding.secondaryLabel.visibility = View.VISIBLE
            getBinding.secondaryInputLayout.visibility = View.VISIBLE
            getBinding.secondarySection.visibility = View.VISIBLE
            getBinding.primaryNumberInput.imeOptions = EditorInfo.IME_ACTION_NEXT

            getBinding.secondaryLabel.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_content_secondary, 0, 0, 0
            )
            getBinding.secondaryLabel.text = viewModel.secondaryRuleLabel

            getBinding.primaryLabel.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_content_primary, 0, 0, 0
            )
            getBinding.primaryLabel.text = viewModel.primaryRuleLabel
        }
        // Validity depends on the checkbox, so Done is re-evaluated after every toggle.
        updateDoneButtonState()
    }

    private fun onNavigationClicked(view: View) {
        dismiss()
    }

    private fun onDeleteClicked(view: View) {
        showDeleteConfirmationDialog()
    }

    private fun onDivertPickerClicked(view: View) {
        showAddEditDialog(PRIMARY_PICKER_REQUEST)
    }

    private fun onSecondPickerClicked(view: View) {
        showAddEditDialog(SECONDARY_PICKER_REQUEST)
    }

    /**
     * With the box checked, the primary text is sent as the secondary number. For example, primary
     * X gives CallDiversionViewObject(type, X, X, true). With a single rule the secondary is null.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.rp_picker_done_item) {
            val rule             = getBinding.ruleSpinner.selectedItem as AddEditCallDiversionViewModel.DiversionRule
            val multipleRules    = viewModel.hasMultipleDiversionRules()
            val secondaryNumber  = if (multipleRules) {
                if (getBinding.sameNumberCheck.isChecked) getBinding.primaryNumberInput.text.toString()
                else getBinding.secondaryNumberInput.text.toString()
            } else null
            val primaryNumber    = getBinding.primaryNumberInput.text.toString()
            val diversion        = CallDiversionViewObject(rule.ruleType, primaryNumber, secondaryNumber, multipleRules)

            // The progress bar stays visible until onSaveResult hides it.
            getBinding.toolbarLayout.progressBar.visibility = View.VISIBLE
            viewModel.createDiversionRule(diversion)
                .observe(viewLifecycleOwner) { onSaveResult(it) }
        }
        return false
    }

    // ── Observers ─────────────────────────────────────────────────────────

    private fun onSaveResult(success: Boolean?) {
        // A null or false result counts as a failure. The dialog then stays open and shows an
        // update or create message, depending on whether a view object is present.
        getBinding.toolbarLayout.progressBar.visibility = View.GONE
        if (success == true) {
            if (targetFragment != null) {
                val intent = Intent()
                // Result code 100 with an empty Intent is what this fragment reports to its target
                // after a successful save.
                targetFragment!!.onActivityResult(targetRequestCode, 100, intent)
            }
            dismiss()
        } else {
            if (viewModel.hasCallDiversionViewObject())
                Toast.makeText(requireContext(), R.string.fail_to_update_diversion, Toast.LENGTH_LONG).show()
            else
                Toast.makeText(requireContext(), R.string.fail_to_create_diversion, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * OK closes the alert and starts the delete. Cancel closes only the alert and leaves the form
     * open.
     */
    private fun showDeleteConfirmationDialog() {
        val message = getString(R.string.delete_confirmation)
        AlertDialog.Builder(requireContext())
            .setMessage(message)
            .setPositiveButton(getString(R.string.button_ok)) { dialog, which -> deleteDiversion(dialog, which) }
            .setNegativeButton(getString(R.string.button_cancel)) { dialog, which -> dismissDialog(dialog, which) }
            .show()
    }

    /**
     * Hides the progress bar. On success it notifies the target fragment and dismisses; on failure
     * it shows a message and stays open.
     */
    private fun onDeleteFinished(deleted: Boolean) {
        getBinding.toolbarLayout.progressBar.visibility = View.GONE
        if (!deleted) {
            Toast.makeText(requireContext(), R.string.fail_to_update_diversion, Toast.LENGTH_LONG).show()
            return
        }
        if (targetFragment != null) {
            targetFragment!!.onActivityResult(targetRequestCode, 100, Intent())
        }
        dismiss()
    }

    private fun deleteDiversion(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
        getBinding.toolbarLayout.progressBar.visibility = View.VISIBLE
        // Reads the view object's routing type and line flag. This is only reached from the delete
        // button, which setupDeleteButton wires only when a view object is present.
        val type = viewModel.mCallDiversionViewObject.diversionRoutingRulesType
        viewModel.deleteDiversionRule(type, viewModel.mCallDiversionViewObject.multipleLines)
            .observe(viewLifecycleOwner) { onDeleteFinished(it) }
    }

    private fun dismissDialog(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

    private fun showAddEditDialog(requestCode: Int) {
        val addFragment = AddEditCallDiversionDialog()
        // DialogFragment.show commits the transaction asynchronously, so the target set on the
        // next line is in place before the picker dialog attaches.
        addFragment.show(parentFragmentManager.beginTransaction(), "addEditCallDiversion")
        addFragment.setTargetFragment(this, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 1 with a non-null Intent carrying a contact_number extra is accepted.
        // Anything else leaves the inputs unchanged.
        if (resultCode != 1 || data == null) return

        val number = data.getStringExtra("contact_number") ?: return
        // The picked number replaces the field's text. setText fires that field's watcher, so Done
        // is re-evaluated, and an unknown request code is ignored.
        when (requestCode) {
            PRIMARY_PICKER_REQUEST   -> getBinding.primaryNumberInput.setText(number)
            SECONDARY_PICKER_REQUEST -> getBinding.secondaryNumberInput.setText(number)
        }
    }
}
