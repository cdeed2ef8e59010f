/*
 * Opens the edit dialog for one directory field footer row: the title is the field's label, and
 * the text box starts with the holder's stored value and the caret at its end. OK hands the dialog
 * view to SaveEditClickListener, which reads the new text and saves it through the fragment;
 * Cancel uses CancelEditClickListener, which changes nothing.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evrizo.mobile.android.R;

class FieldEditClickListener implements View.OnClickListener {

    final ContactDetailFragment fragment;
    final ContactDetailFragment.FieldRowHolder holder;

    FieldEditClickListener(ContactDetailFragment fragment, ContactDetailFragment.FieldRowHolder holder){
        this.fragment = fragment;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        final View dialogView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.edit_dialog, null);
        ((TextView)dialogView.findViewById(R.id.title)).setText(fragment.fieldLabel(holder.field));
        ((TextView)dialogView.findViewById(R.id.message)).setText(fragment.getString(R.string.enter_new_value));

        EditText edit = dialogView.findViewById(R.id.edit);
        String value = holder.value;
        // A null value leaves the box empty.
        if (value != null) {
            edit.setText(value);
            edit.setSelection(holder.value.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_ok, new SaveEditClickListener(this, dialogView));
        builder.setNegativeButton(R.string.button_cancel, new CancelEditClickListener(this));
        builder.show();
    }

}
