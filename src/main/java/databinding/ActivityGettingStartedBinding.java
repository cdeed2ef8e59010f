/*
 * Wraps the inflated sign-in layout in a binding whose fields hold its views, each looked up once
 * by id under the root in the constructor. The included password form is wrapped in its own
 * binding and registered as contained. The execute, invalidate and pending-check overrides forward
 * to that form, since this layout has no variables or expressions of its own. The static inflate
 * and bind methods are the entry points, and both pass a null binding component.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evrizo.mobile.android.R;

/**
 * Binding of activity_getting_started.xml, the sign-in screen: activation code form, the included
 * password form and the version line.
 */
public class ActivityGettingStartedBinding extends ViewDataBinding {
    @NonNull public final GettingStartedPasswordLoginBinding passwordLogin;
    @NonNull public final LinearLayout codeLoginLayout;
    @NonNull public final LinearLayout hostSection;
    @NonNull public final EditText hostInput;
    @NonNull public final ImageButton clearHostButton;
    @NonNull public final LinearLayout phoneSection;
    @NonNull public final EditText phoneInput;
    @NonNull public final ImageButton clearPhoneButton;
    @NonNull public final ImageButton phoneInfo;
    @NonNull public final Button requestCodeButton;
    @NonNull public final ProgressBar requestCodeProgress;
    @NonNull public final TextView statusMessage;
    @NonNull public final TextView codeTitle;
    @NonNull public final TextView codeDescription;
    @NonNull public final LinearLayout codeSection;
    @NonNull public final EditText activationCodeInput;
    @NonNull public final ImageButton clearCodeButton;
    @NonNull public final ImageButton activationCodeInfo;
    @NonNull public final Button activateButton;
    @NonNull public final ProgressBar activateProgress;
    @NonNull public final TextView startOverLink;
    @NonNull public final TextView loginWithPasswordLink;
    @NonNull public final TextView alternativeLoginInfo;
    @NonNull public final TextView versionText;

    public ActivityGettingStartedBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The last argument is the count of observed local fields; zero means nothing is observed,
        // which matches onFieldChange always returning false.
        super(bindingComponent, root, 0);
        // R.id.password_login is the root of the included form, so bind wraps that existing
        // subtree rather than inflating a second copy.
        passwordLogin = GettingStartedPasswordLoginBinding.bind(root.findViewById(R.id.password_login));
        // Marks the form's binding as held by this one, so its rebind requests are routed through
        // this binding.
        setContainedBinding(passwordLogin);
        codeLoginLayout = root.findViewById(R.id.code_login_layout);
        hostSection = root.findViewById(R.id.host_section);
        hostInput = root.findViewById(R.id.host_input);
        clearHostButton = root.findViewById(R.id.clear_host_button);
        phoneSection = root.findViewById(R.id.phone_section);
        phoneInput = root.findViewById(R.id.phone_input);
        clearPhoneButton = root.findViewById(R.id.clear_phone_button);
        phoneInfo = root.findViewById(R.id.phone_info);
        requestCodeButton = root.findViewById(R.id.request_code_button);
        requestCodeProgress = root.findViewById(R.id.request_code_progress);
        statusMessage = root.findViewById(R.id.status_message);
        codeTitle = root.findViewById(R.id.code_title);
        codeDescription = root.findViewById(R.id.code_description);
        codeSection = root.findViewById(R.id.code_section);
        activationCodeInput = root.findViewById(R.id.activation_code_input);
        clearCodeButton = root.findViewById(R.id.clear_code_button);
        activationCodeInfo = root.findViewById(R.id.activation_code_info);
        activateButton = root.findViewById(R.id.activate_button);
        activateProgress = root.findViewById(R.id.activate_progress);
        startOverLink = root.findViewById(R.id.start_over_link);
        loginWithPasswordLink = root.findViewById(R.id.login_with_password_link);
        alternativeLoginInfo = root.findViewById(R.id.alternative_login_info);
        versionText = root.findViewById(R.id.version_text);
        // Tags the root with this binding so DataBindingUtil.getBinding on the root finds it.
        setRootTag(root);
    }

    @NonNull
    public static ActivityGettingStartedBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent and no attach, the root comes back detached and the caller adds it to a
        // window or view.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates R.layout.activity_getting_started and binds it directly, the same binding DataBindingUtil builds for
     * this layout through the app's mapper. No default binding component is set in
     * this app, so none is passed.
     */
    @NonNull
    public static ActivityGettingStartedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_getting_started, parent, attachToParent);
        // When attaching, LayoutInflater.inflate returns the parent, not the new view, so the new
        // root is taken as the parent's last child; this path needs a non-null parent, or
        // getChildAt throws a NullPointerException.
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new ActivityGettingStartedBinding(null, root);
    }

    @NonNull
    public static ActivityGettingStartedBinding bind(@NonNull View view) {
        return new ActivityGettingStartedBinding(null, view);
    }

    // The layout has no variables or expressions, so there is nothing to rebind.
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Returning false tells generic callers that no variable id belongs to this layout, so the
        // value is ignored.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Runs any pending bindings of the included form; this layout itself has nothing to set.
        executeBindingsOn(passwordLogin);
    }

    @Override
    public void invalidateAll() {
        passwordLogin.invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        // Only the included form can have pending work, so its answer is this binding's answer.
        return passwordLogin.hasPendingBindings();
    }
}
