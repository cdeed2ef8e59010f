/*
 * Runs device activation before the main screen opens, with two paths: requesting a code for a
 * phone number and then submitting that code, or signing in with server, username and password.
 * Both paths call the engine's device activation service asynchronously. On success the returned
 * activation info goes into the engine configuration, is staged in AppSettings, and is committed
 * by launchMainActivity before MainFragmentActivity starts and this screen finishes. Failures map
 * exception types to dialogs whose dismiss buttons return the form to its input or code-entry
 * step. The phone number, activationOngoing and tripleTapMode are written to the private
 * "activation" preferences in onPause and read back in onResume, so a pending code request
 * survives pause and resume.
 */
package com.evrizo.mobile.android.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.async.AuthenticationException;
import com.evrizo.engine.sdk.async.AuthorizationException;
import com.evrizo.engine.sdk.async.BadRequestException;
import com.evrizo.engine.sdk.async.NotFoundException;
import com.evrizo.engine.sdk.async.UnknownException;
import com.evrizo.engine.sdk.deviceactivation.DeviceActivationInfo;
import com.evrizo.engine.sdk.deviceactivation.DeviceType;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoApplication;

import databinding.ActivityGettingStartedBinding;

import app.ui.UiUtils;

import logging.Logger2;

public class GettingStartedActivity extends AppCompatActivity {


    /**
     * True when the built-in activationHostName resource is non-empty and neither a "host" extra
     * nor a "login_using_password" extra overrode it; it hides the host section and makes a code
     * request use the serverUrl field instead of the host input.
     */
    boolean hostPreconfigured = false;
    private String serverUrl = null;

    /**
     * Bound to the main looper so the delayed restoreUiRunnable touches views on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Set once a code request succeeds and cleared by the start-over link; it is persisted across
     * pause so onResume can return straight to the code-entry step.
     */
    private boolean activationOngoing = false;

    private ActivityGettingStartedBinding binding = null;
    private SharedPreferences preferences = null;

    /**
     * Selects which form refreshModeViews shows: the password form when true, the code form
     * otherwise.
     */
    private boolean usePassword = false;


    /**
     * Tap counting for onTouchEvent; lastTapTime marks the first tap of the current series, not
     * the most recent one.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;
    /**
     * Once set, refreshModeViews offers the password-login link and hides the alternative-login
     * info. It is set by seven quick taps or by the "login_using_password" extra, and it is
     * persisted in preferences.
     */
    private boolean tripleTapMode = false;

    /**
     * Runs 2500 ms after showActivationPendingState, revealing the start-over link and hiding the
     * password-login link; resetToInputState cancels it so the link cannot reappear after the form
     * is reset.
     */
    private Runnable restoreUiRunnable = new Runnable() {
        @Override
        public void run() {
            binding.startOverLink.setVisibility(View.VISIBLE);
            binding.loginWithPasswordLink.setVisibility(View.GONE);
        }
    };

    /**
     * Holds only the latest info popup so onDestroy can dismiss it; each showInfoPopup call
     * replaces it.
     */
    PopupWindow tooltipPopup = null;


    /**
     * A phone number needs at least 8 characters and an activation code at least 6.
     * passwordMinLength is also the host minimum in isHostValid, while a password must be strictly
     * longer than it, so at least 6 characters.
     */
    private final int phoneMinLength = 8;
    private final int codeMinLength = 6;
    private final int passwordMinLength = 5;


    private void refreshModeViews() {
        if (usePassword) {
            binding.codeLoginLayout.setVisibility(View.GONE);
            // With a built-in host the password form's server field is not needed, so that section
            // is hidden.
            if (hostPreconfigured) {
                binding.passwordLogin.serverSection.setVisibility(View.GONE);
            }
            binding.passwordLogin.container.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(binding.passwordLogin.serverInput.getText())) {
                binding.passwordLogin.serverInput.setText(binding.hostInput.getText());
            }
        } else {
            binding.codeLoginLayout.setVisibility(View.VISIBLE);
            binding.passwordLogin.container.setVisibility(View.GONE);
            if (TextUtils.isEmpty(binding.hostInput.getText())) {
                binding.hostInput.setText(binding.passwordLogin.serverInput.getText());
            }
        }
        if (tripleTapMode) {
            if (binding.startOverLink.getVisibility() != View.VISIBLE && !activationOngoing) {
                binding.loginWithPasswordLink.setVisibility(View.VISIBLE);
            }
            binding.alternativeLoginInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Lazily opens and caches the private "activation" preferences shared by onPause, onResume and
     * onDestroy.
     */
    private SharedPreferences getActivationPreferences() {
        if (preferences == null) {
            preferences = getSharedPreferences("activation", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Builds "name(code)" from the package info, for example "2.1(45)"; any lookup failure leaves
     * "unknown".
     */
    private String getAppVersionName() {
        String versionName = "unknown";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "(" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")";
        } catch (Exception e) {

        }
        return versionName;
    }

    /**
     * Shown when code activation fails with BadRequestException; dismissing returns to code entry,
     * which also empties the code field.
     */
    private void showInvalidCodeDialog() {
        final String message = getString(R.string.invalid_activation_code);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showActivationPendingState();
                    }
                }).create().show();
    }

    /**
     * Dismissing resets the code form without clearing the phone; the password form's own controls
     * were already re-enabled in the failure callback.
     */
    private void showInvalidCredentialsDialog() {
        final String message = getString(R.string.invalid_username_or_password);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetToInputState(false);
                    }
                }).create().show();
    }

    /**
     * Shared by the code-request and password paths for UnknownException; dismissing resets the
     * code form but keeps the phone number.
     */
    private void showServerNotFoundDialog() {
        final String message = getString(R.string.server_not_found);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetToInputState(false);
                    }
                }).create().show();
    }

    /**
     * Wires every control of the code form and sets initial visibility from the current field
     * contents. It must run after onCreate has put any preset host into hostInput, because the
     * host clear button's starting visibility is read from that text and watchers added here do
     * not fire for text set earlier.
     */
    private void setupCodeListeners() {
        // The alternative-login info is offered only when no host is built in.
        if (TextUtils.isEmpty(getString(R.string.activationHostName)))
            binding.alternativeLoginInfo.setVisibility(View.VISIBLE);
        else
            binding.alternativeLoginInfo.setVisibility(View.GONE);

        // Called for its side effect of setting the phone clear button and info icon; the validity
        // result is discarded here.
        isPhoneValid(binding.phoneInput.getEditableText());
        binding.phoneInput.addTextChangedListener(new TextWatcher() {
            // Guards against re-entry: the setText below fires this watcher again, and comparing
            // with lastText stops work when the text has not really changed.
            private String lastText = "";

            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String currentText = editable.toString(); // Cache the current text
                if (!TextUtils.equals(currentText, lastText)) {
                    lastText = currentText; // Update last known text

                    // Ensure the text starts with a `+`
                    if (editable.length() > 0 && !editable.toString().startsWith("+")) {
                        binding.phoneInput.setText("+" + editable);
                        binding.phoneInput.setSelection(binding.phoneInput.getText()
                                .length()); // Move cursor to end
                    }


                    updateCodeButtonState();
                }
            }
        });

        binding.clearPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.phoneInput.setText(""); // Clear text on phone field
            }
        });


        // Initial host clear-button visibility; later updates come from isHostValid.
        if (TextUtils.isEmpty(binding.hostInput.getText()))
            binding.clearHostButton.setVisibility(View.GONE);
        else
            binding.clearHostButton.setVisibility(View.VISIBLE);

        // Any host edit re-evaluates whether a code can be requested.
        binding.hostInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateCodeButtonState();
            }
        });

        binding.clearHostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.hostInput.setText(""); // Clear text on host field
            }
        });

        binding.activationCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateActivationCodeButtons(editable);
            }
        });

        // Applies the code-field rules once at setup, since the watcher only reacts to later
        // edits.
        updateActivationCodeButtons(binding.activationCodeInput.getEditableText());

        binding.clearCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.activationCodeInput.setText(""); // Clear text on activation code
            }
        });


        // Locks the phone field, shows progress and requests a code. The button stays disabled
        // until a callback moves the UI on: success enters code entry, and failures show a dialog.
        // Dismissing the invalid-number or generic dialog resets the form and clears the phone;
        // the server-not-found dialog keeps it.
        binding.requestCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.clearPhoneButton.setVisibility(View.GONE);
                binding.requestCodeProgress.setVisibility(View.VISIBLE);
                binding.loginWithPasswordLink.setVisibility(View.GONE);
                binding.requestCodeButton.setEnabled(false);
                binding.phoneInput.setEnabled(false);

                // With a built-in host the host section is already hidden, so its clear button is
                // left alone.
                if (!hostPreconfigured)
                    binding.clearHostButton.setVisibility(View.GONE);

                // The local name shadows the field, hence the qualified reference; a built-in host
                // takes precedence over whatever the hidden host input holds.
                String serverUrl = hostPreconfigured ? GettingStartedActivity.this.serverUrl : binding.hostInput.getText()
                        .toString();
                String phoneNumber = binding.phoneInput.getText()
                        .toString();
                // The phone number is passed for two separate parameters of requestActivationCode.
                EvrizoApplication.getInstance()
                        .getAppCore()
                        .getEngine()
                        .getDeviceActivationService()
                        .requestActivationCode(serverUrl, phoneNumber, phoneNumber, DeviceType.MobileAndroid, new AsyncCompletion<Void>() {
                            @Override
                            public void onSuccess(AsyncResult<Void> asyncResult) {
                                // activationOngoing is set after the view switch; onPause persists
                                // it so a resumed screen reopens code entry.
                                showActivationPendingState();
                                activationOngoing = true;
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // Authentication, authorization and not-found responses are all
                                // reported as an invalid number, and UnknownException gets the
                                // server-not-found dialog.
                                if (throwable instanceof AuthenticationException || throwable instanceof AuthorizationException || throwable instanceof NotFoundException) {
                                    showInvalidNumberDialog();
                                } else if (throwable instanceof UnknownException) {
                                    showServerNotFoundDialog();
                                } else {
                                    showGenericErrorDialog(true);
                                }
                            }
                        });

            }
        });

        // Submits the code with the phone number and the host input text. In the built-in case
        // hostInput holds the same value as serverUrl, because onCreate copied it there.
        binding.activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.clearCodeButton.setVisibility(View.GONE);
                binding.activateProgress.setVisibility(View.VISIBLE);
                binding.activateButton.setEnabled(false);
                String serverUrl = binding.hostInput.getText()
                        .toString();
                String phoneNumber = binding.phoneInput.getText()
                        .toString();
                String phoneCode = binding.activationCodeInput.getText()
                        .toString();
                EvrizoApplication.getInstance()
                        .getAppCore()
                        .getEngine()
                        .getDeviceActivationService()
                        .activateDeviceWithActivationCode(serverUrl, phoneNumber, phoneNumber, DeviceType.MobileAndroid, phoneCode, new AsyncCompletion<DeviceActivationInfo>() {
                            @Override
                            public void onSuccess(AsyncResult<DeviceActivationInfo> asyncResult) {
                                // The engine configuration and access strategy change immediately,
                                // while the four AppSettings values are only staged as pending
                                // until launchMainActivity commits them.
                                DeviceActivationInfo activationInfo = asyncResult.getResult();
                                EvrizoApplication.getInstance()
                                        .getAppCore()
                                        .getEngine()
                                        .getConfiguration()
                                        .setDeviceActivationInfo(activationInfo);
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.ServerAddress, activationInfo.getBaseUrl());
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.Ticket, activationInfo.getTicket());
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.UserDomain, activationInfo.getDomain());
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.UserName, activationInfo.getUserId());

                                EvrizoApplication.getInstance()
                                        .getAppCore()
                                        .getEngine()
                                        .setApiAccessStrategy(activationInfo.getBaseUrl(), activationInfo.getTicket(), activationInfo.getDomain(), activationInfo.getUserId());

                                launchMainActivity();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                // BadRequestException means a rejected code; other failures show
                                // the generic dialog, which returns to code entry rather than to
                                // the phone form.
                                if (throwable instanceof BadRequestException) {
                                    showInvalidCodeDialog();
                                } else {
                                    showGenericErrorDialog(false);
                                }
                            }
                        });

            }
        });

        // Leaves code entry, cancelling the delayed link reveal and keeping the phone number for a
        // new request.
        binding.startOverLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activationOngoing = false;
                resetToInputState(false);
            }
        });

        binding.alternativeLoginInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getString(R.string.alternative_login_description);
                showInfoPopup(binding.alternativeLoginInfo, text);
            }
        });

        binding.activationCodeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getString(R.string.activation_code_info);
                showInfoPopup(binding.activationCodeInfo, text);
            }
        });

        binding.phoneInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getString(R.string.phone_format_info);
                showInfoPopup(binding.phoneInfo, text);
            }
        });

        // Switches to the password form; the code form is only hidden, so its fields keep their
        // text for the back link.
        binding.loginWithPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usePassword = true;
                refreshModeViews();
            }
        });
    }

    /**
     * Wires the password form. The server field is seeded from serverUrl, which is null when no
     * host was built in or passed. The login button's starting state is computed at the end
     * because the shared watcher, added after that setText, only reacts to later edits.
     */
    private void setupPasswordListeners() {

        binding.passwordLogin.serverInput.setText(serverUrl);
        binding.passwordLogin.backToCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usePassword = false;
                refreshModeViews();
            }
        });

        // One watcher instance serves all three inputs, so any edit re-runs the full form check.
        binding.passwordLogin.serverInput.addTextChangedListener(credentialWatcher);
        binding.passwordLogin.usernameInput.addTextChangedListener(credentialWatcher);
        binding.passwordLogin.passwordInput.addTextChangedListener(credentialWatcher);

        // Sends the server, username, time-zone id from DateFormatter and password. On failure the
        // callback restores the button, progress and clear control before choosing a dialog.
        binding.passwordLogin.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String serverUrl = binding.passwordLogin.serverInput.getText()
                        .toString();
                String password = binding.passwordLogin.passwordInput.getText()
                        .toString();
                String username = binding.passwordLogin.usernameInput.getText()
                        .toString();
                String timeZone = DateFormatter.getTimeZoneId(EvrizoApplication.getInstance());
                binding.passwordLogin.loginButton.setEnabled(false);
                binding.passwordLogin.clearPasswordButton.setVisibility(View.GONE);
                binding.passwordLogin.loginProgress.setVisibility(View.VISIBLE);

                EvrizoApplication.getInstance()
                        .getAppCore()
                        .getEngine()
                        .getDeviceActivationService()
                        .activateDeviceWithPassword(serverUrl, username, timeZone, DeviceType.MobileAndroid, password, new AsyncCompletion<DeviceActivationInfo>() {
                            @Override
                            public void onSuccess(AsyncResult<DeviceActivationInfo> asyncResult) {
                                DeviceActivationInfo activationInfo = asyncResult.getResult();
                                EvrizoApplication.getInstance()
                                        .getAppCore()
                                        .getEngine()
                                        .getConfiguration()
                                        .setDeviceActivationInfo(activationInfo);
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.ServerAddress, activationInfo.getBaseUrl());
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.Ticket, activationInfo.getTicket());
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.UserDomain, activationInfo.getDomain());
                                AppSettings.getInstance()
                                        .setPendingValue(AppSettings.SettingKey.UserName, activationInfo.getUserId());
                                EvrizoApplication.getInstance()
                                        .getAppCore()
                                        .getEngine()
                                        .setApiAccessStrategy(activationInfo.getBaseUrl(), activationInfo.getTicket(), activationInfo.getDomain(), activationInfo.getUserId());
                                launchMainActivity();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                binding.passwordLogin.loginProgress.setVisibility(View.GONE);
                                binding.passwordLogin.clearPasswordButton.setVisibility(View.VISIBLE);
                                binding.passwordLogin.loginButton.setEnabled(true);
                                // BadRequestException also counts as bad credentials here, unlike
                                // on the code path.
                                if (throwable instanceof AuthenticationException || throwable instanceof AuthorizationException || throwable instanceof NotFoundException || throwable instanceof BadRequestException) {
                                    showInvalidCredentialsDialog();
                                } else if (throwable instanceof UnknownException) {
                                    showServerNotFoundDialog();
                                } else {
                                    showGenericErrorDialog(false);
                                }
                            }
                        });
            }
        });

        binding.passwordLogin.usernameInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getString(R.string.username_info_text);
                showInfoPopup(binding.passwordLogin.usernameInfo, text);
            }
        });
        binding.passwordLogin.passwordInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = getString(R.string.enter_your_password);
                showInfoPopup(binding.passwordLogin.passwordInfo, text);
            }
        });

        binding.passwordLogin.clearServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.passwordLogin.serverInput.setText("");
            }
        });

        binding.passwordLogin.clearUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.passwordLogin.usernameInput.setText("");
            }
        });


        binding.passwordLogin.clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.passwordLogin.passwordInput.setText("");
            }
        });

        updatePasswordFormState();
    }

    /**
     * Moves the code form to its second step. Phone and host are locked and dimmed to 0.6 alpha,
     * the request button is swapped for the activate button, and the code section appears.
     * Emptying the code field fires its watcher, which disables activate and shows the code info
     * icon. The start-over link appears only when the 2500 ms post runs.
     */
    private void showActivationPendingState() {
        binding.requestCodeProgress.setVisibility(View.GONE);
        binding.statusMessage.setVisibility(View.GONE);
        binding.activateProgress.setVisibility(View.GONE);
        binding.phoneInput.setEnabled(false);
        binding.hostInput.setEnabled(false);
        binding.phoneSection.setAlpha(0.6f);
        binding.hostSection.setAlpha(0.6f);
        binding.clearPhoneButton.setVisibility(View.GONE);
        // Re-enabled while hidden so it is usable once resetToInputState makes it visible again.
        binding.requestCodeButton.setEnabled(true);
        mainHandler.postDelayed(restoreUiRunnable, 2500);

        binding.requestCodeButton.setVisibility(View.GONE);
        binding.activateButton.setVisibility(View.VISIBLE);

        binding.codeSection.setVisibility(View.VISIBLE);
        binding.activationCodeInput.setText("");

        binding.codeTitle.setVisibility(View.VISIBLE);
        binding.codeDescription.setVisibility(View.VISIBLE);

        binding.alternativeLoginInfo.setVisibility(View.GONE);
    }

    /**
     * Returns the code form to its first step and cancels the pending link reveal. clearInputText
     * empties only the phone field; the host text and activation code are left as they are.
     */
    private void resetToInputState(boolean clearInputText) {
        binding.requestCodeProgress.setVisibility(View.GONE);
        binding.statusMessage.setVisibility(View.GONE);

        binding.phoneInput.setEnabled(true);
        binding.hostInput.setEnabled(true);

        binding.phoneSection.setAlpha(1f);
        binding.hostSection.setAlpha(1f);
        // Recomputes the request button; the host section's visibility then follows
        // hostPreconfigured, matching onCreate.
        updateCodeButtonState();

        if (hostPreconfigured)
            binding.hostSection.setVisibility(View.GONE);
        else
            binding.hostSection.setVisibility(View.VISIBLE);

        binding.codeSection.setVisibility(View.GONE);

        mainHandler.removeCallbacks(restoreUiRunnable);
        binding.startOverLink.setVisibility(View.GONE);

        binding.requestCodeButton.setVisibility(View.VISIBLE);
        binding.activateButton.setVisibility(View.GONE);

        binding.codeTitle.setVisibility(View.GONE);
        binding.codeDescription.setVisibility(View.GONE);

        if (clearInputText)
            binding.phoneInput.setText("");

        if (TextUtils.isEmpty(getString(R.string.activationHostName)))
            binding.alternativeLoginInfo.setVisibility(View.VISIBLE);
        else
            binding.alternativeLoginInfo.setVisibility(View.GONE);
    }


    /**
     * Builds a white-text tooltip sized from the measured text plus 24 px in width and 16 px in
     * height. showAsDropDown places the popup's top at the anchor's bottom, and the negative
     * offset lifts it above the anchor. With a 40 px anchor and 50 px text the popup is 66 px
     * high, and the offset of -106 puts its top 66 px above the anchor's top, so its bottom rests
     * on that edge.
     */
    private void showInfoPopup(View anchor, String message) {
        tooltipPopup = new PopupWindow(getApplicationContext());
        TextView tooltipText = new TextView(this);
        tooltipText.setText(message);
        tooltipText.setTextColor(Color.WHITE);
        tooltipText.setPadding(12, 8, 8, 12);
        tooltipText.setMaxWidth(600);

        tooltipText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        tooltipPopup.setContentView(tooltipText);
        tooltipPopup.setHeight(tooltipText.getMeasuredHeight() + 16);
        tooltipPopup.setWidth(tooltipText.getMeasuredWidth() + 24);
        tooltipPopup.setOutsideTouchable(true);
        tooltipPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick(); // Ensure accessibility
                tooltipPopup.dismiss(); // Dismiss the popup on any interaction
                return false; // Allow the event to propagate
            }
        });
        tooltipPopup.showAsDropDown(anchor, 0, -(tooltipPopup.getHeight() + anchor.getHeight()));
    }

    /**
     * Dismissing resets the form and clears the phone so the number is entered again.
     */
    private void showInvalidNumberDialog() {
        final String message = getString(R.string.invalid_number);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetToInputState(true);
                    }
                }).create().show();
    }

    /**
     * fromPhoneScreen picks the step to return to: true resets the form and clears the phone,
     * while false goes back to code entry, which empties the code field.
     */
    private void showGenericErrorDialog(boolean fromPhoneScreen) {
        final String message = getString(R.string.something_went_wrong);
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fromPhoneScreen)
                            resetToInputState(fromPhoneScreen);
                        else
                            showActivationPendingState();
                    }
                }).create().show();
    }

    private void launchMainActivity() {
        // Stores the staged server, ticket, domain and user, so MainFragmentActivity finds them.
        AppSettings.getInstance().commitChanges();
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainFragmentActivity in the task
        // forward instead of creating another, and finish removes this screen so back does not
        // return here.
        Intent intent = new Intent(this, MainFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Activate needs at least six characters: "12345" keeps it disabled and "123456" enables it.
     * Any text swaps the info icon for the clear button.
     */
    private void updateActivationCodeButtons(Editable editable) {
        if (editable.length() > 0) {
            if (editable.length() >= codeMinLength)
                binding.activateButton.setEnabled(true);
            else
                binding.activateButton.setEnabled(false);

            binding.clearCodeButton.setVisibility(View.VISIBLE);
            binding.activationCodeInfo.setVisibility(View.GONE);
        } else {
            binding.activateButton.setEnabled(false);
            binding.clearCodeButton.setVisibility(View.GONE);
            binding.activationCodeInfo.setVisibility(View.VISIBLE);
        }
    }

    private void updateCodeButtonState() {
        // The host field is only checked when the phone number is valid
        boolean canRequestCode = isPhoneValid(binding.phoneInput.getText()) && isHostValid(binding.hostInput.getText());
        binding.requestCodeButton.setEnabled(canRequestCode);
    }

    /**
     * Created as a field initializer so it exists before onCreate registers it on the three
     * password inputs.
     */
    private final TextWatcher credentialWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePasswordFormState();
        }
    };

    private void updatePasswordFormState() {
        String username = binding.passwordLogin.usernameInput.getText()
                .toString();
        String password = binding.passwordLogin.passwordInput.getText()
                .toString();
        boolean isValid = username.length() > 3 && isHostValid(binding.passwordLogin.serverInput.getText()) && password.length() > passwordMinLength;
        binding.passwordLogin.loginButton.setEnabled(isValid);

        if (TextUtils.isEmpty(username)) {
            binding.passwordLogin.usernameInfo.setVisibility(View.VISIBLE);
            binding.passwordLogin.clearUsernameButton.setVisibility(View.GONE);
        } else {
            binding.passwordLogin.usernameInfo.setVisibility(View.GONE);
            binding.passwordLogin.clearUsernameButton.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(password)) {
            binding.passwordLogin.passwordInfo.setVisibility(View.VISIBLE);
            binding.passwordLogin.clearPasswordButton.setVisibility(View.GONE);
        } else {
            binding.passwordLogin.passwordInfo.setVisibility(View.GONE);
            binding.passwordLogin.clearPasswordButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true for 8 or more characters, counting the leading "+", so "+1234567" passes and
     * "+123456" fails. It also shows the clear button and hides the info icon whenever the field
     * has text.
     */
    private boolean isPhoneValid(Editable editable) {
        boolean isValid = false;
        if (editable.length() > 0) {
            isValid = editable.length() >= phoneMinLength;
            binding.clearPhoneButton.setVisibility(View.VISIBLE);
            binding.phoneInfo.setVisibility(View.GONE);
        } else {
            binding.clearPhoneButton.setVisibility(View.GONE);
            binding.phoneInfo.setVisibility(View.VISIBLE);
        }
        return isValid;
    }

    /**
     * A host needs at least 5 characters. Besides the result, it toggles the code form's
     * clearHostButton by whether the field has text, including when it checks the password form's
     * server field.
     */
    private boolean isHostValid(Editable editable) {
        boolean isValid = false;
        if (editable.length() > 0) {
            isValid = editable.length() >= passwordMinLength;
            binding.clearHostButton.setVisibility(View.VISIBLE);
        } else {
            binding.clearHostButton.setVisibility(View.GONE);
        }
        return isValid;
    }


    /**
     * The theme is applied before the binding is inflated so the inflated views use it. Links are
     * then underlined, the host is resolved, and listeners are wired last, once the fields hold
     * their preset text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setTheme(R.style.MyActionbarTheme);

        UiUtils.applyStatusBarColor(getWindow(), R.color.background_color);
        binding = ActivityGettingStartedBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());


        // Add underline to clickable text
        binding.startOverLink.setPaintFlags(binding.startOverLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.alternativeLoginInfo.setPaintFlags(binding.alternativeLoginInfo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.passwordLogin.backToCodeLink.setPaintFlags(binding.passwordLogin.backToCodeLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.loginWithPasswordLink.setPaintFlags(binding.loginWithPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        // host preconfigured
        serverUrl = getString(R.string.activationHostName);
        if (!TextUtils.isEmpty(serverUrl)) {
            binding.hostInput.setText(serverUrl);
            hostPreconfigured = true;
        }

        // override url
        String hostExtra = getIntent().getStringExtra("host");
        if (!TextUtils.isEmpty(hostExtra)) {
            if (!hostExtra.startsWith("http:") && !hostExtra.startsWith("https:")) {
                serverUrl = "https://" + hostExtra;
            } else {
                serverUrl = hostExtra;
            }
            binding.hostInput.setText(serverUrl);
            hostPreconfigured = false;
        } else if (getIntent().getExtras() != null && getIntent().getExtras()
                .containsKey("login_using_password")) {
            usePassword = true;
            hostPreconfigured = false;
            tripleTapMode = true;
        }

        if (hostPreconfigured)
            binding.hostSection.setVisibility(View.GONE);
        else
            binding.hostSection.setVisibility(View.VISIBLE);

        binding.versionText.setText(getAppVersionName());

        // The explicit update covers host text set earlier in onCreate, which no watcher saw.
        setupCodeListeners();
        updateCodeButtonState();

        setupPasswordListeners();
    }


    /**
     * Dismisses the latest tooltip, then prunes the saved activation state. Without a built-in
     * host every key goes, so the next launch starts empty; with one, only "triple_tap_mode" goes,
     * so the phone number and pending flag survive.
     */
    @Override
    protected void onDestroy() {

        if (tooltipPopup != null)
            tooltipPopup.dismiss();

        // Remove saved values
        SharedPreferences.Editor editor = getActivationPreferences().edit();
        if (TextUtils.isEmpty(getString(R.string.activationHostName)))
            editor.clear()
                    .apply();
        else {
            // Remove only triple tap mode
            editor.remove("triple_tap_mode")
                    .apply();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the phone text, activationOngoing and tripleTapMode with apply, which writes
        // asynchronously; onResume reads them back through the same cached preferences.
        SharedPreferences.Editor editor = getActivationPreferences().edit();
        String phoneNumber = binding.phoneInput.getText()
                .toString();

        editor.putString("activation_cid", phoneNumber);
        editor.putBoolean("activation_ongoing", activationOngoing);
        editor.putBoolean("triple_tap_mode", tripleTapMode);
        editor.apply();
        Logger2.debug("RESTORE", "saving");
    }

    @Override
    protected void onResume() {
        // Finishes when AppSettings already has a server and ticket; finish does not return early,
        // so the rest of the method still runs on this pass.
        super.onResume();
        if (AppSettings.getInstance()
                .hasServerAndTicket()) {
            finish();
        }

        // refresh mode views
        refreshModeViews();

        // read saved values
        SharedPreferences preferences = getActivationPreferences();

        // refreshModeViews above used the in-memory flag, so a stored flag takes effect only on
        // the next refresh. The in-memory value is the default, so a mode set by the extra is kept
        // when nothing is stored.
        tripleTapMode = preferences.getBoolean("triple_tap_mode", tripleTapMode);
        String phoneNumber = preferences.getString("activation_cid", null);
        // Restoring the text fires the phone watcher, which adds the "+" prefix and re-evaluates
        // the request button; a missing value leaves the field empty.
        binding.phoneInput.setText(phoneNumber);

        activationOngoing = preferences.getBoolean("activation_ongoing", false);
        // A pending request reopens code entry, and the host clear button is hidden because the
        // host input is locked there.
        if (activationOngoing) {
            binding.clearHostButton.setVisibility(View.GONE);
            showActivationPendingState();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            long currentTime = System.currentTimeMillis();
            if (lastTapTime == 0 || (currentTime - lastTapTime) > 2000) {
                // First tap or taps are too far apart
                lastTapTime = currentTime;
                tapCount = 1;
            } else {
                tapCount++;
            }

            if (tapCount == 7) {
                tripleTapMode = true;
                binding.loginWithPasswordLink.setVisibility(View.VISIBLE);
                binding.alternativeLoginInfo.setVisibility(View.GONE);
            }

            // Only releases are consumed; other actions return false.
            return true; // ACTION_UP events are consumed
        }
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();


    }


}
