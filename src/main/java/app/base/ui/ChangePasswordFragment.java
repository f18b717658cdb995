/*
 * Builds a password-change form in code, checks both entries through the host activity and, when
 * they are valid, submits the new password as request -2130706426. The host must implement
 * Callbacks. The result returns through handleAction, where Boolean TRUE ends the session and
 * closes the host.
 */
package app.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.ValidationResult;
import app.resources.Strings;

/**
 * New password form: the password twice, checked by the host's rules, then submitted with
 * request -2130706426. After a successful change the session is finished, so the user signs in
 * again with the new password.
 */
public class ChangePasswordFragment extends ViewHostFragment<BaseActivity<?, ?>> {

    /** Supplied by the host activity. (getAccountId, not getUserId: Context has a getUserId().) */
    public interface Callbacks {
        String getAccountId();

        ValidationResult validatePassword(String password, String repeatedPassword);

        void finishSession();

        int getPasswordMinLength();

        boolean isPasswordStrengthChecked();
    }

    /**
     * String resource id read from the arguments in onCreate; 0, including when no arguments were
     * set, adds no message row.
     */
    public int message;
    public EditText passwordField;
    public EditText repeatField;

    /** message is a string resource shown above the form, 0 for none. */
    public static ChangePasswordFragment newInstance(int message) {
        Bundle args = new Bundle();
        args.putInt("message", message);
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Casts the attached activity on each call. It throws ClassCastException if the host lacks
     * Callbacks and returns null when the fragment is detached.
     */
    public Callbacks getCallbacks() {
        return (Callbacks) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        message = args == null ? 0 : args.getInt("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, truncated toward zero; at density 1.5 this gives 24 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        if (message != 0) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            root.addView(messageView);
        }
        TextView userView = new TextView(context);
        userView.setText(getCallbacks().getAccountId());
        root.addView(userView);
        passwordField = passwordField(context);
        repeatField = passwordField(context);
        root.addView(passwordField);
        root.addView(repeatField);
        Button submit = new Button(context);
        submit.setText(Strings.mcm_change_password);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange();
            }
        });
        root.addView(submit);
        return root;
    }

    public static EditText passwordField(Context context) {
        EditText field = new EditText(context);
        // The password variation masks input only when combined with TYPE_CLASS_TEXT.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setSingleLine(true);
        return field;
    }

    public void attemptChange() {
        String password = passwordField.getText().toString();
        String repeated = repeatField.getText().toString();
        ValidationResult result = getCallbacks().validatePassword(password, repeated);
        if (result.hasErrors()) {
            // Joins the errors into one message, with each line prefixed by
            // password_validation_line_prefix, and shows it as dialog type -7. Both fields keep
            // their text so the user can correct it.
            showDialog(-7, -1, ValidationResult.joinMessages(getContext(), result.getMessages(),
                    getString(Strings.password_validation_line_prefix)), true);
        } else {
            // Only the password is passed, not the repeat, once validation has found no errors.
            fetchDataWithLoading(true, -2130706426, password);
        }
    }

    @Override
    public boolean handleAction(int action, int which, Object data) {
        // Action -2 carries a request result. Only request -2130706426 is consumed here; anything
        // else returns false as unhandled.
        if (action == -2 && which == -2130706426) {
            // Boolean.TRUE.equals treats a null or false result as a failed change: the event is
            // consumed but the session and screen stay open.
            if (Boolean.TRUE.equals(data)) {
                getCallbacks().finishSession();
                if (host != null) {
                    host.finish();
                }
            }
            return true;
        }
        return false;
    }
}
