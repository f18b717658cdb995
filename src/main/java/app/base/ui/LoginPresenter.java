package app.base.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.comm.session.CommunicationHelper;
import app.comm.session.Response;
import app.resources.IdRes;
import app.resources.LayoutRes;

import com.belroren.mcare.activity.McarePreferencesActivity;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcommons.activity.ChangePasswordActivity;
import com.belroren.mcommons.model.Company;
import com.belroren.mcommons.model.ListDialogElem;
import com.belroren.mcommons.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host of the LoginFragment (first sign-in and re-authentication). It runs the login requests
 * of the fragment and keeps the signed-in user until the login is completed:
 * -2130706431 password login (username, password, domain, kcoRequired, personnelDataRequired),
 * -2130706424 / -2130706422 Azure AD login (domain, kcoRequired, personnelDataRequired, token),
 * -2130706423 the Azure AD sign-in configuration file.
 */
public abstract class LoginPresenter<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends BaseActivity<T, U> {
    public User user;
    public String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.mcm_login_activity);
        setSupportActionBar((Toolbar) findViewById(IdRes.mcm_activity_toolbar));
        if (!shouldShowToolbar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        username = getSavedUsername();
        if (savedInstanceState == null) {
            showLoginFragment(0);
        }
    }

    /** Shows the login form with the given message (a string resource, 0 for none). */
    public void showLoginFragment(int title) {
        getSupportFragmentManager().beginTransaction()
                .replace(IdRes.mcm_login_placeholder, LoginFragment.newInstance(title, false), "LoginFragment")
                .commit();
    }

    @Override
    public Response fetchFromComm(Object... args) {
        int operation = (Integer) args[0];
        switch (operation) {
            case -2130706431:
                username = (String) args[1];
                // Remembered for the next prefill; LoginFragment replaces it by the user id it returns.
                getPreferences(Context.MODE_PRIVATE).edit().putString("username", username).apply();
                return presenter.login((String) args[1], (String) args[2], (String) args[3],
                        (Boolean) args[4], (Boolean) args[5]);
            case -2130706424:
            case -2130706422:
                return presenter.loginAad((String) args[1], (Boolean) args[2], (Boolean) args[3], (String) args[4]);
            case -2130706423:
                return new Response(CommunicationHelper.fetchMasterHost(this));
            default:
                throw new IllegalArgumentException("Unknown request " + operation);
        }
    }

    /** Results of the fragment's requests are handled by the LoginFragment itself. */
    @Override
    public boolean handleAction(int action, int which, Object data) {
        return false;
    }

    /** The id of the user who must sign in again, or null for a free login. */
    public String getCurrentUserId() {
        return null;
    }

    /** Username to prefill: the locked user, else the one remembered by the last login. */
    public String getSavedUsername() {
        String currentUserId = getCurrentUserId();
        if (currentUserId != null) {
            return currentUserId;
        }
        return getPreferences(Context.MODE_PRIVATE).getString("username", "");
    }

    /** Login request argument: the companies of the user are wanted. */
    public boolean shouldRemember() {
        return true;
    }

    /** Login request argument: the personnel data of the user is wanted. */
    public boolean shouldAutoLogin() {
        return true;
    }

    /** The companies the user may choose from after login. */
    public List<Company> getCompanies() {
        User current = user;
        return current == null || current.kcos == null ? Collections.<Company>emptyList() : current.kcos;
    }

    public boolean needsCompanySelection() {
        return !getCompanies().isEmpty();
    }

    public ArrayList<ListDialogElem> getCompanyList() {
        return new ArrayList<ListDialogElem>(getCompanies());
    }

    public void selectCompany(int kco) {
        user.kco = kco;
    }

    /** The default company of the user, or the only one listed. */
    public void selectDefaultCompany() {
        List<Company> companies = getCompanies();
        if (user.defaultKco != 0) {
            user.kco = user.defaultKco;
        } else if (!companies.isEmpty()) {
            user.kco = companies.get(0).kco;
        }
    }

    public void completeLogin() {
        onSessionReady();
        onLoginComplete();
    }

    /** The user is signed in (with a company chosen); by default the screen closes. */
    public void onLoginComplete() {
        setResult(RESULT_OK);
        finish();
    }

    /** The password must be changed before the login can go on. */
    public void resetLogin() {
        openChangePassword();
        user = null;
    }

    public void openChangePassword() {
        application.cachedUser = user;
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    public void openSettings() {
        startActivity(new Intent(this, McarePreferencesActivity.class));
    }

    @Override
    public void onBackPressed() {
        onLoginCancelled();
    }

    public void onLoginCancelled() {
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onResultCode(resultCode);
    }

    public void onResultCode(int resultCode) {
    }

    public boolean shouldShowToolbar() {
        return true;
    }

    public boolean shouldShowProgress() {
        return true;
    }

    public boolean shouldShowMenu() {
        return true;
    }

    @Override
    public void showLoading(DataHost p, boolean isSync, String title, Object... param) {
        super.showLoading(p, isSync && shouldShowProgress(), title, param);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        return shouldShowMenu() && super.onCreateOptionsMenu(menu);
    }

    public void onRefresh() {
    }

    public void onRetry() {
    }

    /**
     * Called when the login is complete, before onLoginComplete: a first sign-in (no locked user)
     * starts a new session for the user; a re-authentication has updated the session already.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void onSessionReady() {
        if (getCurrentUserId() == null) {
            synchronized (McareSession.class) {
                McareSession.instance = null;
            }
            ((AppConfig) application).session = new McareSession(user.sessionKey, System.currentTimeMillis(), user);
            application.updateSession(user);
        }
    }
}
