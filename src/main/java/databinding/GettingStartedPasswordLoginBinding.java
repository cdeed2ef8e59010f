/*
 * Wraps the included sign-in form's views in final fields, looked up once by id under the form's
 * root in the constructor. The sign-in screen binding creates it with bind on the included view,
 * while the inflate methods build a standalone copy of the form. It declares no variables and no
 * listeners, so it only gives callers typed access to the views.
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

import com.evrizo.mobile.android.R;

import app.databinding.LayoutOnlyBinding;

/**
 * Binding of getting_started_password_login.xml, the hidden user-and-password form of the sign-in
 * screen (included there as password_login).
 */
public class GettingStartedPasswordLoginBinding extends LayoutOnlyBinding {
    @NonNull public final LinearLayout container;
    @NonNull public final LinearLayout serverSection;
    @NonNull public final EditText serverInput;
    @NonNull public final ImageButton clearServerButton;
    @NonNull public final EditText usernameInput;
    @NonNull public final ImageButton clearUsernameButton;
    @NonNull public final ImageButton usernameInfo;
    @NonNull public final EditText passwordInput;
    @NonNull public final ImageButton clearPasswordButton;
    @NonNull public final ImageButton passwordInfo;
    @NonNull public final Button loginButton;
    @NonNull public final ProgressBar loginProgress;
    @NonNull public final TextView backToCodeLink;

    public GettingStartedPasswordLoginBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        // The form's root must be the LinearLayout itself; a root of any other type throws
        // ClassCastException here.
        container = (LinearLayout) root;
        // The remaining views are searched in the root's subtree; an id absent from the layout
        // leaves its field null.
        serverSection = root.findViewById(R.id.server_section);
        serverInput = root.findViewById(R.id.server_input);
        clearServerButton = root.findViewById(R.id.clear_server_button);
        usernameInput = root.findViewById(R.id.username_input);
        clearUsernameButton = root.findViewById(R.id.clear_username_button);
        usernameInfo = root.findViewById(R.id.username_info);
        passwordInput = root.findViewById(R.id.password_input);
        clearPasswordButton = root.findViewById(R.id.clear_password_button);
        passwordInfo = root.findViewById(R.id.password_info);
        loginButton = root.findViewById(R.id.login_button);
        loginProgress = root.findViewById(R.id.login_progress);
        backToCodeLink = root.findViewById(R.id.back_to_code_link);
    }

    @NonNull
    public static GettingStartedPasswordLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches the returned root.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates R.layout.getting_started_password_login and binds it directly, the same binding DataBindingUtil builds for
     * this layout through the app's mapper. No default binding component is set in
     * this app, so none is passed.
     */
    @NonNull
    public static GettingStartedPasswordLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.getting_started_password_login, parent, attachToParent);
        // With attachToParent set, LayoutInflater.inflate returns the parent, so the form's root
        // is taken as its last child; a null parent here throws a NullPointerException.
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new GettingStartedPasswordLoginBinding(null, root);
    }

    @NonNull
    public static GettingStartedPasswordLoginBinding bind(@NonNull View view) {
        // Wraps an already inflated form, as the sign-in screen does with its include.
        return new GettingStartedPasswordLoginBinding(null, view);
    }
}
