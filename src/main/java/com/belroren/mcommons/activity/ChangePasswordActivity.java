/*
 * Hosts the change-password screen. On first creation it puts a ChangePasswordFragment into the
 * toolbar layout, and the fragment calls back into this activity through
 * ChangePasswordFragment.Callbacks. Validation, the minimum length and the strength flag are all
 * read from the password rules on the current session user, so they follow whoever is signed in. A
 * new password is sent through fetchFromComm, which passes the text to the presenter under one
 * request id, while submitToComm does nothing.
 */
package com.belroren.mcommons.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.Strings;
import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;
import app.base.ui.ChangePasswordFragment;
import app.comm.session.CommunicationHelper;
import app.comm.session.Response;
import app.model.ValidationResult;

import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.controller.datahandling.UserPasswordRules;
import com.belroren.mcommons.model.User;

public class ChangePasswordActivity extends BaseActivity<CommunicationHelper<?>, AppConfig<?>> implements ChangePasswordFragment.Callbacks {

    @Override
    public boolean isSessionTracked() {
        return false;
    }

    @Override
    public String getAccountId() {
        M1xWebServiceUser user = application.getSessionUser();
        // With no session user the account id is an empty string, not null.
        return user == null ? "" : user.id;
    }

    @Override
    public ValidationResult validatePassword(String password, String repeatedPassword) {
        // Every failed check is added to this one result instead of returning at the first
        // failure, so the caller gets all messages together.
        ValidationResult validationResult = new ValidationResult();

        User user = application.getSessionUser();
        // Without a session user or rules, only the repeat check at the end runs.
        if (user != null && user.userPasswordRules != null) {

            // Whitespace is rejected whenever rules exist, whatever checkStrength says, and it is
            // added through addError without a numeric error code, unlike the other checks.
            if (UserPasswordRules.matches("\\p{Space}", password)) {
                validationResult.addError(Strings.password_validation_no_spaces);
            }

            // Strength mode applies five fixed checks and ignores minLength: at least 6
            // characters, a lowercase letter, an uppercase letter, a digit and a non-alphanumeric
            // character. For example, "abc1!" has 5 characters and no uppercase letter, so it gets
            // two errors.
            if (user.userPasswordRules.checkStrength) {
                if (password.length() < 6) {
                    validationResult.addErrorMessage(Strings.password_validation_min_six_lenght, UserPasswordRules.PasswordError.PASSWORD_VALIDATION_MIN_SIX_LENGHT.code);
                }
                if (!UserPasswordRules.matches("\\p{Lower}", password)) {
                    validationResult.addErrorMessage(Strings.password_validation_at_least_lower_case, UserPasswordRules.PasswordError.PASSWORD_VALIDATION_AT_LEAST_LOWER_CASE.code);
                }
                if (!UserPasswordRules.matches("\\p{Upper}", password)) {
                    validationResult.addErrorMessage(Strings.password_validation_at_least_upper_case, UserPasswordRules.PasswordError.PASSWORD_VALIDATION_AT_LEAST_UPPER_CASE.code);
                }
                if (!UserPasswordRules.matches("\\p{Digit}", password)) {
                    validationResult.addErrorMessage(Strings.password_validation_at_least_digit, UserPasswordRules.PasswordError.PASSWORD_VALIDATION_AT_LEAST_DIGIT.code);
                }
                // \p{Alnum} covers only ASCII letters and digits, so this class matches any other
                // character, including a space or a non-ASCII letter.
                if (!UserPasswordRules.matches("[^\\p{Alnum}]", password)) {
                    validationResult.addErrorMessage(Strings.password_validation_at_least_special, UserPasswordRules.PasswordError.PASSWORD_VALIDATION_AT_LEAST_SPECIAL.code);
                }
            } else {
                // Outside strength mode only a positive minLength is enforced, and the limit is
                // passed as text detail. With minLength 8, "pass" gets one error whose detail is
                // "8".
                if (user.userPasswordRules.minLength > 0 && password.length() <  user.userPasswordRules.minLength) {
                    validationResult.addErrorWithDetail(validationResult.source, validationResult.sourceId,
                            Strings.password_validation_at_least_n_length,
                            UserPasswordRules.PasswordError.PASSWORD_VALIDATION_AT_LEAST_NUM_CHARS_MATCH.code,
                            Integer.toString(user.userPasswordRules.minLength));
                }
            }
        }

        // && binds tighter than ||, so this fires on a mismatch, or when both fields are empty
        // even though two empty strings are equal. password must not be null, since equals and
        // length are called on it.
        if (!password.equals(repeatedPassword) || TextUtils.isEmpty(password) && TextUtils.isEmpty(repeatedPassword)) {
            validationResult.addErrorMessage(Strings.password_validation_repeated_do_not_match, UserPasswordRules.PasswordError.PASSWORD_VALIDATION_REPEATED_DO_NOT_MATCH.code);
        }

        return validationResult;
    }

    @Override
    public void submitToComm(Object... objects) {}

    @Override
    public Response fetchFromComm(Object... objects) {
        // objects[0] must be a boxed Integer. The cast unboxes it and throws ClassCastException
        // for another type or NullPointerException for null.
        switch ((int) objects[0]) {
            // request id for submitting the new password
            case -2130706426:
                // objects[1] is the new password text, passed unchanged to the presenter.
                return presenter.submitNewPassword((String) objects[1]);
            default:
                // Any other request id gets no response.
                return null;
        }
    }

    @Override
    public boolean handleAction(int descriptor, int action, Object object) {
        return false;
    }

    @Override
    public void finishSession() {
        application.endSession();
    }

    @Override
    public int getPasswordMinLength() {
        User user = application.getSessionUser();
        if (user == null || user.userPasswordRules == null) {
            // 0 stands for no minimum, in line with the minLength > 0 guard in validatePassword.
            return 0;
        }

        return user.userPasswordRules.minLength;
    }

    @Override
    public boolean isPasswordStrengthChecked() {
        User user = application.getSessionUser();
        // A missing session user reports true, and a user without rules reports false.
        return user == null || (user.userPasswordRules != null && user.userPasswordRules.checkStrength);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.mcm_base_activity_with_toolbar);
        setSupportActionBar((Toolbar) findViewById(IdRes.mcm_activity_toolbar));

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the one already there, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance(0);
            getSupportFragmentManager().beginTransaction()
                    .replace(IdRes.mcm_activity_content, changePasswordFragment, "ChangePasswordFragment")
                    .commit();
        }

        setTitle(Strings.mcm_change_password);
    }
}
