/*
 * Drives the login screen: username/password sign-in, a Microsoft identity sign-in path, and
 * re-login of a locked session user. newInstance stores the message and reLogin flag as arguments,
 * and onCreate turns them into flags that onViewCreated and onResume apply to the views.
 * attemptLogin checks the domain and fields and sends request -2130706431 through the host;
 * results come back to handleAction as dialog type -2 events. A password result may lead to an
 * expiry warning, whose answer returns as alert subtype 1, and then to continueLogin for company
 * selection. The identity path fetches a configuration file (request -2130706423), builds a
 * single-account client from it, and startAzureSignIn then signs in with a tenant-derived scope.
 */
package app.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.controller.datahandling.UserPasswordExpirationInfo;
import com.belroren.mcommons.model.ListDialogElem;

import app.comm.session.UserPasswordState;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.Layouts;
import app.resources.Plurals;
import app.resources.Strings;

import java.io.File;
import java.util.List;

public class LoginFragment extends ViewHostFragment<LoginPresenter<?, ?>> implements View.OnClickListener, TextView.OnEditorActionListener {

    public Button loginButton;
    public Button azureLoginButton;
    public View loginContainer;
    public View usernameLayout;
    public View passwordLayout;
    public EditText usernameField;
    public EditText passwordField;

    public int message;
    public boolean reLogin;
    public boolean showLoginButton = true;
    public boolean logoutVisible;
    public boolean lockUsername;
    public String username;
    public String password;
    public boolean azureEnabled = true;
    public boolean emptyPassword = false;
    public ISingleAccountPublicClientApplication authClient;

    /**
     * The arguments survive re-creation, so onCreate can rebuild the flags from them.
     */
    public static LoginFragment newInstance(int message, boolean reLogin) {
        Bundle args = new Bundle();
        args.putInt("message", message);
        args.putBoolean("reLogin", reLogin);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean handleAction(int dialogType, int dialogSubType, Object data) {
        // List dialog answer: the selected value is a company code string, parsed to an int, after
        // which login completes.
        if (dialogType == -1) {
            String companyCode = (String) data;
            host.selectCompany(Integer.parseInt(companyCode));
            host.completeLogin();
            return true;

        } else if (dialogType == -2 && (dialogSubType == -2130706431 || dialogSubType == -2130706424)
                || dialogSubType == -2130706422) {
            // Password result: the host takes the returned user, and the username in the host's
            // private preferences is rewritten only when the returned id differs.
            UserPasswordState result = (UserPasswordState) data;
            host.user = result.user;
            String userId = result.user.id;
            if (!host.username.equals(userId)) {
                host.username = userId;
                SharedPreferences.Editor editor = host.getPreferences(Context.MODE_PRIVATE).edit();
                editor.putString("username", userId);
                // Falls back to commit() where apply() is not available
                try {
                    editor.apply();
                } catch (AbstractMethodError e) {
                    editor.commit();
                }
            }
            UserPasswordExpirationInfo passwordInfo = result.passwordInfo;
            // An expired password clears the field and resets login; a warning shows alert subtype
            // 1 and waits for the answer; otherwise login goes on directly.
            if (passwordInfo.passwordExpired) {
                Logger.info("LoginFragment", "Password expired");
                passwordField.setText("");
                host.resetLogin();
            } else if (passwordInfo.passwordExpiryWarning) {
                int daysBeforeExpiry = passwordInfo.daysBeforeExpiry;
                // The plural form is chosen by the day count, and the same count fills the text,
                // e.g. 3 days picks the form for 3.
                showDialog(-7, 1, getResources()
                        .getQuantityString(
                                Plurals.password_expiration_warning,
                                daysBeforeExpiry, daysBeforeExpiry), false,
                        true);
            } else {
                continueLogin();
            }
            return true;
        } else if (dialogType == -2 && dialogSubType == -2130706423) {
            // A null file means the configuration could not be fetched; otherwise any earlier
            // client is dropped and a new one is built asynchronously, reported to
            // AccountCreatedListener.
            File authFile = (File) data;
            if (authFile != null) {
                this.authClient = null;
                PublicClientApplication.createSingleAccountPublicClientApplication(getContext(), authFile,
                        new AccountCreatedListener(this));
            } else {
                showDialog(-7, -1, getString(Strings.e_fetch_authentication_config_failed), true);
            }
            return true;
        } else if (dialogType == -7 && dialogSubType == 1) {
            // Answer to the expiry warning: OK clears the password and resets login, any other
            // answer continues as if no warning was shown.
            if ("OK".equals(data)) {
                passwordField.setText("");
                host.resetLogin();
            } else {
                continueLogin();
            }
            return true;
        }

        return false;
    }

    /**
     * More than one company opens a selection list, whose pick comes back through handleAction; a
     * null, empty or single-entry list selects the default company and completes login at once.
     */
    public final void continueLogin() {
        if (host.needsCompanySelection()) {
            List<ListDialogElem> companies = host.getCompanyList();
            if (companies != null && companies.size() > 1) {
                showDialog(-1, -1,
                        companies, getString(Strings.company_selection));
            } else {
                host.selectDefaultCompany();
                host.completeLogin();
            }
        } else {
            host.completeLogin();
        }
    }

    public final void attemptLogin() {
    	// Without a configured domain no request is made and an error alert is shown.
    	if (MobileFormsUtils.getDomain(getContext()).isEmpty()) {
			showDialog(-7, -1, getString(Strings.e_no_domain_master), true);
			return;
		}
    	// The username is trimmed on both ends.
    	username = usernameField.getText().toString().trim();

        // Only trailing whitespace is removed from the password
        password = passwordField.getText().toString().replaceFirst("\\s++$","");
        
        // Both fields must be non-empty after trimming; focus moves to the container and the
        // keyboard is hidden before the request starts.
        if(username.length() != 0 && password.length() != 0) {
        	loginContainer.requestFocus();
        	MobileFormsUtils.hideKeyboard(getContext(), getView(), true);

			boolean shouldRemember = host.shouldRemember();
			boolean autoLogin = host.shouldAutoLogin();
			// The request carries username, password, domain and the host's remember and
			// auto-login choices.
			fetchDataWithLoading(true, -2130706431, username, password, MobileFormsUtils.getDomain(getContext()),
					shouldRemember, autoLogin);
        }else {
        	showDialog(-7, -1, getString(Strings.e_no_user_pass), true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set title
        getActivity().setTitle(Strings.mcm_login);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.mcm_login_button) {
            attemptLogin();
        } else if(id == IdRes.mcm_login_via_azure_button) {
        	// The identity path also needs a domain, then requests the configuration file with a
        	// loader shown.
        	if(MobileFormsUtils.getDomain(getContext()).isEmpty()) {
				showDialog(-7, -1, getString(Strings.e_no_domain_master), true);
			} else {
				fetchDataWithLoading(true, -2130706423);
			}
		} else if (id == IdRes.mcm_logout_button) {
            host.showLogoutConfirm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so the flag is set before onResume reads it again.
        azureEnabled = MobileFormsUtils.isAzureAdEnabled(getContext());
        Bundle args = getArguments();
        if (args != null) {
            message = args.getInt("message");
            reLogin = args.getBoolean("reLogin", false);
            // Re-login hides the login menu, shows logout and locks the username; an empty stored
            // password for the session user marks the account for identity-only sign-in.
            if (reLogin) {
                showLoginButton = false;
                logoutVisible = true;
                lockUsername = true;
                M1xWebServiceUser user = ((AppConfig<?>) host.getApplication()).getSessionUser();
                emptyPassword = user != null && user.password.isEmpty();
            } else {
                showLoginButton = Boolean.TRUE;
                logoutVisible = Boolean.FALSE;
                lockUsername = Boolean.FALSE;
            }
        }
        // Without arguments showLoginButton keeps its default of true, so the menu is shown.
        if (showLoginButton) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(Layouts.mcm_login, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mcm_login, container, false);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action submits; other editor actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptLogin();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.mcm_menu_settings) {
            host.openSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        azureEnabled = MobileFormsUtils.isAzureAdEnabled(getContext());
        // On re-login the identity button and the password form are mutually exclusive, chosen by
        // emptyPassword; otherwise only the identity button follows the current setting.
        if (reLogin) {
            if (emptyPassword) {
                azureLoginButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                passwordLayout.setVisibility(View.GONE);
            } else {
                azureLoginButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.VISIBLE);
                usernameLayout.setVisibility(View.VISIBLE);
                passwordLayout.setVisibility(View.VISIBLE);
            }
        } else {
            azureLoginButton.setVisibility(azureEnabled ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView loginMessage = view.findViewById(IdRes.mcm_login_message);
        usernameField = view.findViewById(IdRes.mcm_username);
        usernameLayout = view.findViewById(IdRes.mcm_username_layout);
        passwordLayout = view.findViewById(IdRes.mcm_password_layout);
        passwordField = view.findViewById(IdRes.mcm_password);
        loginButton = view.findViewById(IdRes.mcm_login_button);
        azureLoginButton = view.findViewById(IdRes.mcm_login_via_azure_button);
        View logoutButton = view.findViewById(IdRes.mcm_logout_button);
        loginContainer = view.findViewById(IdRes.mcm_login_container);
        passwordField.setOnEditorActionListener(this);
        loginButton.setOnClickListener(this);
        azureLoginButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        // The saved username is filled only on first creation, so text restored from saved state
        // is not overwritten.
        if (savedInstanceState == null) {
            usernameField.setText(host.getSavedUsername());
        }
        // A message of 0 means none, and the label keeps its layout visibility.
        if (message != 0) {
            loginMessage.setVisibility(View.VISIBLE);
            loginMessage.setText(message);
        }
        if (logoutVisible) {
            logoutButton.setVisibility(View.VISIBLE);
        }
        // A locked username cannot be edited, clicked or focused.
        if (lockUsername) {
            usernameField.setEnabled(false);
            usernameField.setClickable(false);
            usernameField.setFocusable(false);
        }
    }

	/**
	 * Does nothing when the fragment is detached; otherwise it expects authClient to have been set
	 * before this call.
	 */
	public static void startAzureSignIn(final LoginFragment fragment) {
		Activity activity = fragment.getActivity();

		if (activity != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(fragment.getContext().getApplicationContext());
			String tenant = preferences.getString("azureTenant", "");
			String uri = "https://" + tenant + "/M1x/.default";
			String[] scopes = new String[] { uri };
			AuthCallback authCallback = new AuthCallback(fragment);
			fragment.authClient.signIn(fragment.getActivity(), null, scopes, authCallback);
		}
	}

}
