/*
 * Shows a number keypad either as a dimmed popup or, when the isFromLeftMenu argument is true, as
 * an embedded form that never dismisses itself. onCreateView binds the layout to a
 * DialerController, which the layout's handlers and the long-click listeners call to edit the
 * input, place a call or start a transfer. The call, delete and transfer buttons follow whether
 * the input is empty. While resumed the fragment is registered for connection and transfer-status
 * callbacks, which show or hide the transfer button. In popup form onStart styles the window and
 * reveals the keypad after a delay.
 */
package voip;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evrizo.mobile.android.CallManager;
import com.evrizo.mobile.android.CallManager2;
import com.evrizo.mobile.android.CallTransferManager;
import com.evrizo.mobile.android.ConnectionListener;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.StateListener;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ui.fragments.BaseDialogFragment;

import databinding.DialerBinding;

public class DialerDialog extends BaseDialogFragment implements ConnectionListener, StateListener {
    /**
     * Set in onCreateView; controller callbacks and listeners use it, so they rely on the view
     * having been created.
     */
    private DialerBinding binding;
    private DialerController controller;
    /**
     * Read from the arguments once in onCreateView; when true, every dismissIfNotFromLeftMenu call
     * does nothing, so the dialer stays open after calls and transfers.
     */
    private boolean fromLeftMenu = false;

    public DialerDialog() {
    }

    private void dismissIfNotFromLeftMenu() {
        if (!fromLeftMenu) {
            dismiss();
        }
    }

    /**
     * Disabled buttons are also dimmed to 0.7 alpha so their state is visible; enabling restores
     * full opacity.
     */
    private void setButtonEnabled(boolean enabled, View button) {
        button.setEnabled(enabled);
        if (enabled) {
            button.setAlpha(1);
        } else {
            button.setAlpha(0.7f);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the layout closes the gap the button leaves.
     */
    private void setTransferButtonVisible(boolean isVisible) {
        if (isVisible) {
            binding.transferButton.setVisibility(View.VISIBLE);
        } else {
            binding.transferButton.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.voip_dialer, container, false);
        // Without arguments the dialer defaults to the popup form.
        if (getArguments() != null) {
            fromLeftMenu = getArguments().getBoolean("isFromLeftMenu", false);
        }

        binding = DialerBinding.bind(view);
        controller = new DialerController();
        binding.setController(controller);
        // Returning true from each long-click listener consumes the press, so the key's ordinary
        // click does not also fire; a long press on delete clears all input and on zero appends a
        // plus sign.
        binding.deleteButton.setOnLongClickListener(v -> {
            controller.clearInput();
            return true;
        });
        binding.zeroKey.setOnLongClickListener(v -> {
            controller.onPlusLongClick();
            return true;
        });
        binding.starKey.setOnLongClickListener(v -> {
            controller.onStarLongClick();
            return true;
        });
        binding.hashKey.setOnLongClickListener(v -> {
            controller.onHashLongClick();
            return true;
        });

        // The input starts empty, so the three action buttons stay disabled until afterTextChanged
        // sees text.
        setButtonEnabled(false, binding.callButton);
        setButtonEnabled(false, binding.deleteButton);
        setButtonEnabled(false, binding.transferButton);

        // With phone permissions the label text is set but hidden until the input matches a known
        // contact; without them it shows the no-emergency text at its layout visibility.
        if (PermissionManager.getInstance().hasPhonePermissions(getActivity())) {
            binding.emergencyLabel.setText(R.string.emergency_number);
            binding.emergencyLabel.setVisibility(View.INVISIBLE);
        } else {
            binding.emergencyLabel.setText(R.string.no_emergency_calls);
        }

        binding.numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Any non-empty text, even one character, enables all three buttons; clearing back
                // to empty disables them again.
                if (s.length() > 0) {
                    setButtonEnabled(true, binding.callButton);
                    setButtonEnabled(true, binding.deleteButton);
                    setButtonEnabled(true, binding.transferButton);
                } else {
                    setButtonEnabled(false, binding.callButton);
                    setButtonEnabled(false, binding.deleteButton);
                    setButtonEnabled(false, binding.transferButton);
                }

                // The label is toggled on each edit only while phone permissions are held;
                // otherwise it stays as onCreateView left it.
                if (PermissionManager.getInstance().hasPhonePermissions(getActivity())) {
                    if (CallManager2.getInstance().isKnownContact(s.toString())) {
                        binding.emergencyLabel.setVisibility(View.VISIBLE);
                    } else {
                        binding.emergencyLabel.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // In left-menu form dialerContent is hidden here, and onStart skips the block that would
        // show it.
        if (fromLeftMenu) {
            binding.dialerContent.setVisibility(View.GONE);
        }
        // In the popup form the keypad starts invisible, and onStart shows it with the pop-in
        // animation.
        if (!fromLeftMenu) {
            binding.keypad.setVisibility(View.INVISIBLE);
        }
        // Returns false, so the long click on the input area is not marked consumed after being
        // forwarded.
        binding.inputArea.setOnLongClickListener(v -> {
            // Forward long clicks to the number input.
            binding.numberInput.performLongClick();
            return false;
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removal mirrors the registration in onResume, so callbacks reach the fragment only while
        // it is resumed.
        EvrizoApplication.getInstance().removeListener(this);
        CallTransferManager.unregisterStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EvrizoApplication.getInstance().addListener(this);
        CallTransferManager.registerStatusListener(this);
        // Focus is requested 50 ms later on the main thread instead of directly in onResume.
        EvrizoApplication.runOnMainThreadDelayed(() -> binding.numberInput.requestInputFocus(), 50);
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no dialog there is no window to style or keypad animation to run, so the method
        // returns early.
        if (getDialog() == null) {
            return;
        }

        if (!fromLeftMenu) {
            final Window window = getDialog().getWindow();

            if (window != null) {
                final WindowManager.LayoutParams params = window.getAttributes();
                // Sets 95% window opacity and dims what is behind by 70%; FLAG_DIM_BEHIND is
                // needed for dimAmount to take effect.
                params.alpha = 0.95f;
                params.dimAmount = 0.7f;
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setAttributes(params);
                window.setWindowAnimations(R.style.dialog_animation_fade);
            }

            // After 500 ms the content and keypad become visible, the toggle icon rotates back to
            // 0 degrees and the keypad plays the pop-in animation, revealing the keypad hidden in
            // onCreateView.
            EvrizoApplication.runOnMainThreadDelayed(() -> {
                binding.dialerContent.setVisibility(View.VISIBLE);
                binding.keypad.setVisibility(View.VISIBLE);
                binding.toggleIcon.animate().rotation(0);
                Animation animation = AnimationUtils.loadAnimation(EvrizoApplication.getInstance(), R.anim.popin);
                binding.keypad.startAnimation(animation);
            }, 500);
        }
    }

    /**
     * Non-static, so its handlers reach the enclosing fragment's binding and dismiss logic; the
     * layout receives it through setController.
     */
    public class DialerController {
        public void onCallClicked() {
            final String input = binding.numberInput.getText().toString();
            // An empty input or a detached fragment places no call, but the input is still cleared
            // and the popup still dismissed.
            if (null != getActivity() && !TextUtils.isEmpty(input)) {
                CallManager2.getInstance().placeCall(input, getActivity(), null, null);
            }
            binding.numberInput.clear();
            dismissIfNotFromLeftMenu();
        }

        public boolean isTransferAvailable() {
            return CallTransferManager.isTransferAvailable();
        }

        /**
         * On empty input this appends '#', otherwise ';', e.g. two long presses on an empty field
         * give "#;".
         */
        void onHashLongClick() {
            final char hashChar;
            if (binding.numberInput.getText().length() > 0) {
                hashChar = ';';
            } else {
                hashChar = '#';
            }
            binding.numberInput.appendChar(hashChar);
        }

        public void onBackspaceClicked() {
            binding.numberInput.deleteLastChar();
        }

        /**
         * On empty input this appends '*', otherwise ',', e.g. "12" becomes "12,".
         */
        void onStarLongClick() {
            final char starChar;
            if (binding.numberInput.getText().length() > 0) {
                starChar = ',';
            } else {
                starChar = '*';
            }
            binding.numberInput.appendChar(starChar);
        }

        void onPlusLongClick() {
            binding.numberInput.appendChar('+');
        }

        void clearInput() {
            binding.numberInput.clear();
        }

        /**
         * With a current call the blind-transfer dialog is shown and the input is kept; without
         * one, startTransfer runs and its listener clears the input and dismisses on either
         * outcome. The typed text is passed for both string arguments.
         */
        public void transferCall() {
            final String input = binding.numberInput.getText().toString();
            if (TextUtils.isEmpty(input)) {
                return;
            }

            if (CallManager.getInstance().getCurrentCall() != null) {
                CallTransferManager.showVoipBlindTransferDialog(getContext(), input, input);
            } else {
                CallTransferManager.startTransfer((AppCompatActivity) getActivity(), input, input, new CallTransferManager.TransferResultListener() {
                    @Override
                    public void onTransferSuccess(final CallTransferManager.TransferMethod transferMethod, final AppSettings.TransferType transferType,
                                                  final String transferTarget) {
                        // Only a blind transfer done through the HTTP method shows the done toast;
                        // other successful transfers just clear and dismiss.
                        if (transferType == AppSettings.TransferType.BLIND_TRANSFER &&
                            transferMethod == CallTransferManager.TransferMethod.HTTP) {
                            EvrizoAlertsManager.getInstance().showToastResource(R.string.transfer_done, Toast.LENGTH_SHORT);
                        }
                        binding.numberInput.clear();
                        dismissIfNotFromLeftMenu();
                    }

                    @Override
                    public void onTransferFailure(final CallTransferManager.TransferMethod transferMethod, final int errorCode, final String failReason) {
                        // The reason reported by the transfer manager is shown in an error alert
                        // before the dialer resets.
                        EvrizoAlertsManager.getInstance().showErrorAlert("transferfailed", failReason, true);
                        binding.numberInput.clear();
                        dismissIfNotFromLeftMenu();
                    }
                });
            }
        }

        public void appendDigit(final char digit) {
            binding.numberInput.appendChar(digit);
        }

        public void dismissDialog() {
            dismissIfNotFromLeftMenu();
        }
    }

    @Override
    public void onStateChanged(final boolean isConnected) {
        setTransferButtonVisible(isConnected);
    }

    @Override
    public void onConnected() {
        setTransferButtonVisible(controller.isTransferAvailable());
    }

    @Override
    public void onDisconnected() {
        setTransferButtonVisible(controller.isTransferAvailable());
    }
}
