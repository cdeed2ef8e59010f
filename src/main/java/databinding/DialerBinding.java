/*
 * Wraps the keypad dialog's views and wires every key and button to a controller. The view lookups
 * happen once in the constructor. The listeners are installed only when setController runs
 * executeBindings, so until a controller is set this binding has added no listener. Every handler
 * calls the controller captured at bind time, and the binding keeps no other state.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evrizo.mobile.android.R;

import voip.DialerDialog;
import voip.DialerEditText;

/**
 * Binding of voip_dialer.xml, the dialer keypad: the number field, the emergency label, the twelve
 * keys and the call, delete, transfer and close buttons, whose clicks go to the controller variable.
 */
public class DialerBinding extends ViewDataBinding {
    @NonNull public final LinearLayout dialerContent;
    @NonNull public final TextView emergencyLabel;
    @NonNull public final LinearLayout inputArea;
    @NonNull public final DialerEditText numberInput;
    @NonNull public final ImageButton deleteButton;
    @NonNull public final GridLayout keypad;
    @NonNull public final Button oneKey;
    @NonNull public final Button twoKey;
    @NonNull public final Button threeKey;
    @NonNull public final Button fourKey;
    @NonNull public final Button fiveKey;
    @NonNull public final Button sixKey;
    @NonNull public final Button sevenKey;
    @NonNull public final Button eightKey;
    @NonNull public final Button nineKey;
    @NonNull public final Button starKey;
    @NonNull public final Button zeroKey;
    @NonNull public final Button hashKey;
    @NonNull public final ImageView toggleIcon;
    @NonNull public final Button callButton;
    @NonNull public final Button transferButton;

    /**
     * The dialog's handler for key presses and buttons; null until setController is called.
     */
    @Nullable private DialerDialog.DialerController controller;

    public DialerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        dialerContent = root.findViewById(R.id.dialer_content);
        emergencyLabel = root.findViewById(R.id.emergency_label);
        inputArea = root.findViewById(R.id.input_area);
        numberInput = root.findViewById(R.id.number_input);
        deleteButton = root.findViewById(R.id.delete_button);
        keypad = root.findViewById(R.id.keypad);
        oneKey = root.findViewById(R.id.one_key);
        twoKey = root.findViewById(R.id.two_key);
        threeKey = root.findViewById(R.id.three_key);
        fourKey = root.findViewById(R.id.four_key);
        fiveKey = root.findViewById(R.id.five_key);
        sixKey = root.findViewById(R.id.six_key);
        sevenKey = root.findViewById(R.id.seven_key);
        eightKey = root.findViewById(R.id.eight_key);
        nineKey = root.findViewById(R.id.nine_key);
        starKey = root.findViewById(R.id.star_key);
        zeroKey = root.findViewById(R.id.zero_key);
        hashKey = root.findViewById(R.id.hash_key);
        toggleIcon = root.findViewById(R.id.toggle_icon);
        callButton = root.findViewById(R.id.call_button);
        transferButton = root.findViewById(R.id.transfer_button);
        setRootTag(root);
    }

    @NonNull
    public static DialerBinding bind(@NonNull View view) {
        return new DialerBinding(null, view);
    }

    public void setController(@Nullable DialerDialog.DialerController controller) {
        this.controller = controller;
        // For a non-null controller this at once replaces every listener with one bound to it; a
        // null controller leaves the existing listeners in place.
        executeBindings();
    }

    @Nullable
    public DialerDialog.DialerController getController() {
        return controller;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        return false;
    }

    /**
     * Each key appends its character; call, backspace, transfer and the toggle icon go to the
     * controller's handlers.
     */
    @Override
    protected void executeBindings() {
        // Read once into a final local so every lambda below captures the same controller.
        final DialerDialog.DialerController c = controller;
        if (c == null) {
            return;
        }
        // Ordered by digit so that the array index is the key's value, which the loop turns into
        // its character.
        Button[] keys = {zeroKey, oneKey, twoKey, threeKey, fourKey, fiveKey, sixKey, sevenKey, eightKey, nineKey};
        for (int i = 0; i < keys.length; i++) {
            // Adding the index to '0' gives the digit's character: index 7 yields '7', so sevenKey
            // appends '7'.
            final char digit = (char) ('0' + i);
            // Each pass declares a new final digit, so every lambda keeps its own character rather
            // than the loop's last value.
            keys[i].setOnClickListener(v -> c.appendDigit(digit));
        }
        starKey.setOnClickListener(v -> c.appendDigit('*'));
        hashKey.setOnClickListener(v -> c.appendDigit('#'));
        callButton.setOnClickListener(v -> c.onCallClicked());
        deleteButton.setOnClickListener(v -> c.onBackspaceClicked());
        transferButton.setOnClickListener(v -> c.transferCall());
        // Tapping the toggle icon closes the dialog through the controller.
        toggleIcon.setOnClickListener(v -> c.dismissDialog());
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Binding happens synchronously in setController, so nothing is ever left pending.
        return false;
    }
}
