/*
 * Saves the edited directory field when the dialog's OK is pressed, passing the holder's label,
 * which is the field id, to updateDirectoryField.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.evrizo.mobile.android.R;

class SaveEditClickListener implements DialogInterface.OnClickListener {
    final FieldEditClickListener editListener;
    final View dialogView;
    SaveEditClickListener(FieldEditClickListener editListener, View dialogView){
        this.editListener = editListener;
        this.dialogView = dialogView;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText edit = dialogView.findViewById(R.id.edit);
        // Text equal to the field's phone number or prefix counts as unchanged and sends nothing.
        String newValue = edit.getText().toString();
        //only update the value when we are actually changing it
        if (!newValue.equals(editListener.holder.field.getPhoneNumber()) &&
                !newValue.equals(editListener.holder.field.getPrefix())) {
            //update directory field to new value
            editListener.fragment.updateDirectoryField(editListener.holder.label, newValue);
        }
    }
}
