/*
 * Runs a re-authentication screen for a user whose session is no longer valid, built on the login
 * presenter. onCreate fixes the expected user id, from saved state or from the application's
 * current user, and finishes the activity when there is no such user. fetchFromComm handles one
 * operation code itself: it checks that the id belongs to the current user, logs in through the
 * presenter and, on success, carries the old kco and personnel data into the new user before
 * updating the session. Every other code goes to the superclass.
 */
package com.belroren.mcommons.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.forms.util.MobileFormsUtils;
import app.resources.IdRes;
import app.resources.Strings;
import app.base.ui.AppConfig;
import app.base.ui.LoginPresenter;
import app.base.ui.LoginFragment;
import app.comm.session.CommunicationHelper;
import app.comm.session.DataException;
import app.comm.session.Response;
import app.comm.session.UserPasswordState;
import app.logging.Logger;
import app.support.AppUtilsKt;

import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.model.Company;
import com.belroren.mcommons.model.PersonnelData;
import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AuthenticationActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>>
        extends LoginPresenter<T, U> {

    public String currentUserId;

    @Override
    public String getCurrentUserId() {
        return currentUserId;
    }

    @Override
    public Response fetchFromComm(Object... args) {
        Response response;

        // args[0] is the operation code; for the code handled below, args[1] to args[5] must be
        // id, token, password and the two Boolean flags in that order, or the casts fail.
        int operation = (Integer) args[0];

        if (operation == -2130706431) {
            T presenter = this.presenter;
            String id = (String) args[1];
            String token = (String) args[2];
            String password = (String) args[3];
            boolean checkRemote = (Boolean) args[4];
            boolean sameToken = (Boolean) args[5];

            User user = presenter.user;

            // Re-login needs an existing user to copy data from; without one it throws instead of
            // starting a new session.
            if (user == null) {
                throw new IllegalStateException("The is not current initialize user");
            }

            int kco = user.kco;
            String userId = user.id;
            PersonnelData data = user.personnelData;

            // The comparison ignores case, so "ABC" matches "abc"; any other id is rejected before
            // login is tried.
            if (!userId.equalsIgnoreCase(id)) {
                throw new IllegalArgumentException("The is not current user has a different id");
            }

            response = presenter.login(id, token, password, checkRemote, sameToken);

            // A non-null object means the login succeeded. The returned user does not carry the
            // kco and personnel data saved above, so both are copied in before the session is
            // updated.
            if (response.object != null) {
                user = ((UserPasswordState) response.object).user;

                user.kco = kco;

                AppUtilsKt.checkNotNull(data);

                user.personnelData = data;

                presenter.appContext.updateSession(user);
            } else {
                // On failure the response keeps only the session error added by addSessionError,
                // replacing whatever exceptions the login returned.
                ArrayList<DataException> exceptions = new ArrayList<>();

                MobileFormsUtils.addSessionError(exceptions);

                response.exceptions.clear();
                response.exceptions.addAll(exceptions);
            }
        } else {
            response = super.fetchFromComm(args);
        }

        return response;
    }

    @Override
    public List<Company> getCompanies() {
        return Collections.emptyList();

    }

    @Override
    public void onBackPressed() {
        // Back pops the fragment back stack rather than finishing the activity; leaving the screen
        // goes through onLoginCancelled.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean isSessionTracked() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the id saved in onSaveInstanceState is used, so the current user is not
        // looked up again.
        if (savedInstanceState != null) {
            this.currentUserId = savedInstanceState.getString("currentUserId");
        } else {
            M1xWebServiceUser u = application.getCurrentUser();

            // With no current user there is nobody to re-authenticate, so the session is cleared
            // and the activity closes.
            if (u == null) {
                Logger.warn(AuthenticationActivity.class.getSimpleName(), "Not valid user");

                application.clearSession();

                finish();
            } else {
                this.currentUserId = u.id;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentUserId", this.currentUserId);
    }

    @Override
    public void onLoginCancelled() {
        finish();
    }

    @Override
    public void showLoginFragment(int title) {
        FragmentManager manager = this.getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        // The message shown depends on MobileFormsUtils.isAzureAdEnabled.
        LoginFragment running = LoginFragment.newInstance(MobileFormsUtils.isAzureAdEnabled(this) ? Strings.session_not_valid_sign_in : Strings.session_not_valid_re_enter, true);

        // replace swaps out any fragment already in the placeholder, so repeated calls leave one
        // login fragment there.
        transaction.replace(IdRes.mcm_login_placeholder, running, "LoginFragment");

        transaction.commit();
    }

    @Override
    public void onResultCode(int resultCode) {

    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    @Override
    public boolean shouldShowProgress() {
        return false;
    }

    @Override
    public boolean shouldShowMenu() {
        return false;
    }

    @Override
    public void submitToComm(Object... params) {

    }

    @Override
    public void openChangePassword() {
        U application = this.application;
        // Copies the current user into the application's cachedUser before starting the
        // change-password screen; this activity stays open underneath.
        application.cachedUser = application.getCurrentUser();
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onRetry() {

    }

    @Override
    public void onSessionReady() {

    }
}
