/*
 * Runs the client side of sign-in, session setup and configuration download against a set of
 * remote domain services, and returns each outcome as a Response that pairs a value with a list of
 * DataException items. On construction it wires itself in as the reader of every sync source and
 * registers the combined app/service names with WebServiceConsumer. Before each login it resolves
 * a master host from a central service and writes a local authentication config file. Each call
 * takes a fresh transaction name from getName and reads its outcome back from WebServiceConsumer
 * under that name. Recoverable failures carry an InvocationKey or detail whose integer id leads
 * back through invoke to the same method with the same arguments. The current user is stored here
 * and copied to every extension by setUser; most fetches do nothing without it.
 */
package app.comm.session;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

import app.auth.jwt.EmptyClaim;
import app.auth.jwt.JsonWebToken;
import app.auth.jwt.TokenClaim;
import app.base.R;
import app.logging.Logger;
import c.k.c.modules.MCommonsModule;
import app.base.ui.AppConfig;
import app.base.ui.DataHost;
import app.base.ui.SessionExecutionManager;
import app.forms.util.MobileFormsUtils;
import app.m1x.submit.HttpClient;
import app.m1x.submit.IdentifiableRequest;
import app.m1x.submit.RequestBuilder;
import app.m1x.submit.WebServiceConsumer;
import app.m1x.submit.ApiResponseBody;
import app.m1x.submit.api.ApiException;
import app.m1x.submit.api.body.JsonBody;
import app.model.ConfigDefinition;
import app.model.ConfigValue;
import app.model.StringPair;
import app.shared.terms.DefaultTerms;
import app.sync.items.LocationSyncType;
import app.sync.items.PhotoSyncType;
import app.sync.items.SignatureSyncType;
import com.belroren.comms.model.M1xWebServiceUser;
import com.belroren.mcommons.controller.datahandling.UserPasswordExpirationInfo;
import com.belroren.mcommons.controller.datahandling.UserPasswordRules;
import com.belroren.mcommons.model.Company;
import com.belroren.mcommons.model.PersonnelData;
import com.belroren.mcommons.model.PhotoParentInfo;
import com.belroren.mcommons.model.SecurityDetails;
import com.belroren.mcommons.model.User;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses choose the database type T; cacheHelper is not set by this constructor, so it must be
 * assigned before fetchMobileSetup, fetchTerminology, syncDefinitions or getPhotoCursor run, or
 * they fail with NullPointerException.
 */
public abstract class CommunicationHelper<T extends AppDatabase>
    implements IdentifiableRequest, MethodInvoker {
  /**
   * Static, so it is shared by every instance and replaced by whichever constructor ran last;
   * submitUserActivity reads its first element as the app name.
   */
  public static String[] appNames;
  /**
   * A Hashtable, so each single get or put is synchronized; values are weak references, so a
   * DataHost can be garbage collected while its key stays in the table.
   */
  public final Hashtable<String, WeakReference<DataHost>> asyncRequests;
  /**
   * Source of the random part of every transaction name built by getName.
   */
  public final Random random;
  public LocationSyncType accountModule;
  public SignatureSyncType notificationModule;
  public PhotoSyncType syncModule;
  public T cacheHelper;
  public final AppConfig<?> appContext;
  /**
   * Holds the three sync types first, then the step sources of each module in the order getModules
   * returns them; findExtension returns the first match by name in this order.
   */
  public List<BaseSource> extensions = new ArrayList<>();
  /**
   * Null until a login succeeds; setUser is the way to change it, because it also pushes the value
   * to each extension.
   */
  public User user;

  /**
   * The extensions list is built and each source gets this helper as its reader before any name
   * work, because getVersion and getColumns are read from the complete list.
   */
  @SuppressWarnings("unchecked")
  public CommunicationHelper(String[] appNames, AppConfig<?> appContext, String serverPath) {
    this.appContext = appContext;
    asyncRequests = new Hashtable<>();
    random = new Random();
    accountModule = new LocationSyncType();
    syncModule = new PhotoSyncType();
    notificationModule = new SignatureSyncType();
    extensions.add(accountModule);
    extensions.add(syncModule);
    extensions.add(notificationModule);
    extensions.addAll(Collections.emptyList());
    // Module steps are collected first and then appended together, so they follow the three
    // built-in sync types.
    final List<BaseSource> moduleSources = new ArrayList<>();
    for (MCommonsModule module : appContext.getModules()) {
      moduleSources.addAll(module.getStepList());
    }
    extensions.addAll(moduleSources);
    // Each source reaches the cache and the current user through this back reference;
    // getPhotoCursor depends on it.
    for (BaseSource s : extensions) {
      s.reader = this;
    }
    if (appNames.length == 0) {
      throw new IllegalArgumentException("AppNames is null or empty");
    }
    // The set removes duplicates among extra names. Example: appNames ["Forms"], an extension with
    // version 1 and columns ["Forms","Photos"], and location enabled give the set {Forms, Photos,
    // M1xLocation}; removing "Forms" and appending gives ["Forms","Photos","M1xLocation"], with
    // the caller's names kept first and in their order.
    ArraySet<String> setOfAppNames = new ArraySet<>(0);
    List<String> listToRegister = new ArrayList<>(Arrays.asList(appNames));
    // Only extensions with a version above zero add their columns; the others add nothing to the
    // registered names.
    for (BaseSource extension : extensions) {
      if (extension.getVersion() > 0) {
        setOfAppNames.addAll(Arrays.asList(extension.getColumns()));
      }
    }

    if (accountModule.enabled) {
      setOfAppNames.addAll(Arrays.asList("M1xLocation"));
    }
    // Drops names the caller already passed, so each name appears once in the final list.
    setOfAppNames.removeAll(listToRegister);
    listToRegister.addAll(setOfAppNames);

    final String appsMessage = "Apps/Services = " + listToRegister;
    Logger.debug();
    // The static appNames field is assigned inside the argument list, so it holds exactly the
    // array that is handed to WebServiceConsumer.initialize.
    WebServiceConsumer.initialize(appContext, this,
        CommunicationHelper.appNames = listToRegister.toArray(new String[listToRegister.size()]),
        serverPath);
  }

  /**
   * Fetch master host from central service.
   *
   * @param context - context
   */
  public static File fetchMasterHost(final Context context) {
    // Uses OkHttp's blocking execute, so this runs the request on the calling thread and must not
    // be called from the Android main thread. Returns the written config file, or null when the
    // domain is empty, maps to no central URL, the HTTP status is not successful, the body cannot
    // be saved, or an IOException occurs.
    try {
      final String domain = MobileFormsUtils.getDomain(context);
      final File azureDetailsConfig;
      if (domain.isEmpty()) {
        Logger.warn("CommunicationHelper", "Domain is empty");
        azureDetailsConfig = null;
      } else {
        // The domain is split on literal dots. Example: "QA.site" gives ["QA","site"], so the path
        // is "site" and the test base URL is used; "site" alone gives the live URL with path
        // "site".
        final List<String> domainPath = Arrays.asList(domain.split("[.]"));
        final String urlPath = pathSegmentOf(domainPath);
        final String centralBaseUrl = centralBaseUrl(context, domainPath);
        // Three or more domain parts, or a two-part domain whose first part is neither QA nor DEV,
        // give an empty base URL and end here with null.
        if (centralBaseUrl.isEmpty()) {
          Logger.warn("CommunicationHelper", "Base URL is empty");
          azureDetailsConfig = null;
        } else {
          Logger.debug();
          // HttpUrl.get throws IllegalArgumentException on a malformed URL string, which is not
          // caught by the IOException handler below.
          final HttpUrl.Builder urlBuilder = HttpUrl.get(centralBaseUrl).newBuilder();
          if (urlPath == null) {
            throw new NullPointerException("pathSegment == null");
          }
          urlBuilder.addPathSegments(urlPath);
          final OkHttpClient client = HttpClient.createClient();
          final Request.Builder builder = new Request.Builder();
          builder.url(urlBuilder.build());
          final okhttp3.Response response = client.newCall(builder.build()).execute();
          if (response.isSuccessful()) {
            final ResponseBody responseBody = response.body();
            // The body is read fully into a string before it is closed, and saveAuthConfig then
            // works from that string.
            final String responseBodyString = responseBody.string();
            responseBody.close();
            // The result is null when saveAuthConfig rejects the body, so a 2xx response does not
            // by itself mean success.
            azureDetailsConfig = saveAuthConfig(context, responseBodyString);
          } else {
            Logger.error("CommunicationHelper",
                "Master host was not fetched from central base url due to HTTP "
                    + response.code());
            response.close();
            azureDetailsConfig = null;
          }
        }
      }
      return azureDetailsConfig;
    } catch (final IOException e) {
      Logger.error("CommunicationHelper", "Master host was not fetched from central base url", e);
      return null;
    }
  }

  /**
   * Returns the last part of a one- or two-part domain and "" for any other count. Example:
   * ["site"] and ["DEV","site"] both give "site"; ["a","b","c"] gives "". Never returns null.
   */
  public static String pathSegmentOf(final List<String> domainPath) {
    final String urlPath;
    if (domainPath.size() == 1) {
      urlPath = domainPath.get(0);
    } else if (domainPath.size() == 2) {
      urlPath = domainPath.get(1);
    } else {
      urlPath = "";
    }
    return urlPath;
  }

  /**
   * Picks a string resource by environment: one part means live, two parts with a case-insensitive
   * "QA" or "DEV" prefix mean test or dev. Any other shape leaves the id at zero and returns "",
   * which callers treat as no central service.
   */
  public static String centralBaseUrl(Context context, List<String> domainList) {
    final String s;
    final int centralBaseUrlsId;
    if (domainList.size() == 1) {
      centralBaseUrlsId = R.string.mcm_m1x_central_live_base_url;
    } else if (domainList.size() == 2) {
      final String appName = domainList.get(0);
      if (appName.equalsIgnoreCase("QA")) {
        centralBaseUrlsId = R.string.mcm_m1x_central_test_base_url;
      } else if (appName.equalsIgnoreCase("DEV")) {
        centralBaseUrlsId = R.string.mcm_m1x_central_dev_base_url;
      } else {
        centralBaseUrlsId = 0;
      }
    } else {
      centralBaseUrlsId = 0;
    }
    if (centralBaseUrlsId > 0) {
      s = context.getString(centralBaseUrlsId);
    } else {
      s = "";
    }
    return s;
  }

  /**
   * Reads the first element of a JSON array response. Nothing is stored unless all four fields
   * parsed: a JSONException partway leaves later fields null, and the check below then rejects the
   * whole response and returns null.
   */
  public static File saveAuthConfig(Context context, final String responseBody) {

    String clientId = null;
    String tenant = null;
    Boolean isAad = null;

    String masterHost = "";
    try {
      // The fields are read in the order tenant, client id, master host, flag; a missing
      // "azure_ad" therefore leaves masterHost filled but isAad null, and the response is still
      // rejected.
      JSONArray array = new JSONArray(responseBody);
      JSONObject authConfig = array.getJSONObject(0);

      tenant = authConfig.getString("azure_tenant");
      clientId = authConfig.getString("azure_client_id");
      masterHost = authConfig.getString("masterhost");
      isAad = authConfig.getBoolean("azure_ad");

      final String mainDetails = masterHost + "\n" + clientId + "\n" + tenant + "\n" + isAad;
      Logger.verbose();
    } catch (final JSONException e) {
      Logger.error("CommunicationHelper", "Exception when try to parce connection configuration ", e);
    }

    if (!TextUtils.isEmpty(masterHost) && clientId != null && isAad != null && tenant != null) {

      // The master host is stored even when connection details are locked; the lock only blocks
      // the three preference writes below.
      MobileFormsUtils.setMasterHost(context, masterHost);

      //  Save client details

      if (MobileFormsUtils.isConnectionDetailsLocked(context)) {
        Logger.warn("Preferences", "Ignoring azureClientId change");
      } else {
        final SharedPreferences.Editor editor = PreferenceManager
            .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString("azureClientId", clientId).apply();
      }

      // The lock is checked before each preference separately, with apply so each edit is written
      // asynchronously.
      if (MobileFormsUtils.isConnectionDetailsLocked(context)) {
        Logger.warn("Preferences", "Ignoring azuread change");
      } else {
        final SharedPreferences.Editor editor = PreferenceManager
            .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putBoolean("azuread", isAad).apply();
      }

      if (MobileFormsUtils.isConnectionDetailsLocked(context)) {
        Logger.warn("Preferences", "Ignoring azureTenant change");
      } else {
        final SharedPreferences.Editor editor = PreferenceManager
            .getDefaultSharedPreferences(context.getApplicationContext()).edit();
        editor.putString("azureTenant", tenant).apply();
      }

      JSONObject rootJsonObject = new JSONObject();

      try {
        rootJsonObject.put("client_id", clientId);
        rootJsonObject.put("authorization_user_agent", "DEFAULT");
        String redirectUri = "msauth://" + context.getPackageName() + context.getResources()
            .getString(R.string.mcm_msal_path);
        rootJsonObject.put("redirect_uri", redirectUri);
        rootJsonObject.put("account_mode", "SINGLE");
        rootJsonObject.put("broker_redirect_uri_registered", true);

        //Create authority array
        JSONArray jsonArray = new JSONArray();

        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("type", "AAD");

        JSONObject audienceJsonObject = new JSONObject();
        audienceJsonObject.put("type", "AzureADMyOrg");
        audienceJsonObject.put("tenant_id", tenant);

        jsonObject1.put("audience", audienceJsonObject);

        jsonArray.put(jsonObject1);

        rootJsonObject.put("authorities", jsonArray);

        final String msalConfigJson = rootJsonObject.toString().replaceAll("\\\\", "");

        writeAuthConfigFile(context, msalConfigJson);

      } catch (org.json.JSONException e) {
        e.printStackTrace();
      }
      // The path of the private file is returned whenever the four fields were valid, including
      // when building the JSON or writing the file failed.
      return context.getFileStreamPath("msal_auth_config.json");
    }
    return null;
  }

  /**
   * Overwrites the file in app-private storage each time; an IOException is logged and not
   * rethrown, so callers cannot tell that the write failed.
   */
  public static void writeAuthConfigFile(final Context context, final String data) {
    try {
      try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
          context.openFileOutput("msal_auth_config.json", Context.MODE_PRIVATE))) {
        outputStreamWriter.write(data);
      }
    } catch (IOException e) {
      Logger.error("Exception", "File write msal_auth_config.json failed: " + e.toString());
    }
  }

  @Override
  public String getName() {
    final long time = System.currentTimeMillis();
    // Transaction names are the keys for isSuccessResponse, getResponseMessage and
    // getResponseException, so each request takes a fresh one. Example: prefix "MF", nextInt 255
    // and time 4096 give "MF-ff-1000". A negative nextInt prints eight hex digits.
    String id = Integer.toHexString(random.nextInt()) + "-";
    return appContext.getTransactionPrefix() + "-" + id + Long.toHexString(time);
  }

  @Override
  public Object invoke(int id, Object[] objects) {
    // These ids must match the ones passed to addApiErrorWithDetail and InvocationKey elsewhere in
    // this class, and each argument array must keep the order cast here. A null Boolean argument
    // fails on unboxing. An unknown id returns a null value with one type-two error item.
    switch (id) {
      case -2147483647:
        return login((String) objects[0], (String) objects[1],
            (String) objects[2], (Boolean) objects[3], (Boolean) objects[4]);
      case -2147483646:
        return fetchUserData((String) objects[0], (String) objects[1],
            (String) objects[2], (String) objects[3], (String) objects[4],
            (String) objects[5], (Boolean) objects[6], (Boolean) objects[7]);
      case -2147483645:
        return fetchMobileSetup((Boolean) objects[0]);
      case -2147483644:
        //noinspection unchecked
        return syncDefinitions((List<ConfigDefinition>) objects[0],
            (ArrayList<ConfigValue>) objects[1], (Integer) objects[2]);
      case -2147483643:
        return submitNewPassword((String) objects[0]);
      case -2147483641:
        return loginAad((String) objects[0], (Boolean) objects[1],
            (Boolean) objects[2], (String) objects[3]);
      default:
        return new Response(null, new ArrayList<DataException>() {
          {
            MobileFormsUtils.addServiceError(this);
          }
        });
    }
  }

  /**
   * Login to application
   *
   * @param username - inserted user name
   * @param password- inserted password
   */
  public Response login(final String username, final String password, final String domain,
      final boolean kcoRequired, final boolean personnelDataRequired) {
    // The stored master host is read first so that a failed central lookup falls back to it. After
    // a successful fetch, saveAuthConfig has just stored a new host, so it is read again.
    String masterHost = MobileFormsUtils.getMasterHost(appContext);
    if (fetchMasterHost(appContext) != null) {
      masterHost = MobileFormsUtils.getMasterHost(appContext);
    } else {
      Logger.info("CommunicationHelper", "Using previous set master host", "" + masterHost);
    }

    // Waits for session cleanup to finish before a new session is opened.
    SessionExecutionManager.awaitCleaning();
    // The domain is reduced to the same path segment that fetchMasterHost uses; an empty domain
    // splits to [""] and gives "".
    final String urlPath = CommunicationHelper.pathSegmentOf(Arrays.asList(domain.split("[.]")));
    final List<DataException> errors = new ArrayList<>();
    Object result = null;
    final String transactionName = getName();
    final ApiResponseBody responseBody = WebServiceConsumer
        .login(transactionName, username, password, urlPath, masterHost);
    // The outcome is read by transaction name rather than from responseBody, so the name from
    // getName must be used for both calls.
    final boolean isSuccess = WebServiceConsumer.isSuccessResponse(transactionName);
    boolean isAuthenticated = false;
    if (isSuccess) {
      try {
        final JSONObject jo = new JSONObject(responseBody.body);
        isAuthenticated = jo.getBoolean("userAuthenticated");
        // A successful HTTP call with "userAuthenticated" false becomes a session error with a
        // null result.
        if (isAuthenticated) {
          final Response response;
          response = buildLoginResult(username, urlPath, kcoRequired, personnelDataRequired, jo);
          result = response.object;
          errors.addAll(response.getExceptions());
        } else {
          MobileFormsUtils.addSessionError(errors);
          result = null;
        }
      } catch (Exception e) {
        // isAuthenticated is only true when the failure came from buildLoginResult or
        // fetchUserData parsing, so only those failures log a warning. A body that is not valid
        // JSON just adds a service error.
        if (isAuthenticated) {
          MobileFormsUtils
              .logWarning("CommunicationHelper", "Fail to parse the NewSession response", e);
        }
        MobileFormsUtils.addServiceError(errors);
      }
    } else {
      result = null;
      ApiException header = WebServiceConsumer.getResponseException(transactionName);
      // A final API error is reported without a retry; otherwise the arguments are stored for
      // invoke.
      if (header.isFinal()) {
        MobileFormsUtils.addApiError(errors, header);
      } else {
        // urlPath is stored in the domain slot. On retry login splits it again, and a value with
        // no dots maps to itself, for example "site" gives "site", so the retry uses the same
        // path.
        MobileFormsUtils.addApiErrorWithDetail(errors, header, -2147483647,
            new Object[] {username, password, urlPath, kcoRequired, personnelDataRequired}, this);
      }
    }
    return new Response(result, errors);
  }

  /**
   * Login with an Azure AD token.
   */
  public Response loginAad(final String domain, final boolean kcoRequired,
      final boolean personnelDataRequired, final String azureToken) {
    final List<DataException> errors = new ArrayList<>();
    final Object result;
    // The login email comes from the token's "email" claim; when that claim is absent, EmptyClaim
    // supplies the value, and a null or empty email rejects the login with a session error and no
    // network call.
    final JsonWebToken token = new JsonWebToken(azureToken);
    final TokenClaim emailClaim = token.payload.claims.get("email");
    final String emailClaimString;
    if (emailClaim == null) {
      emailClaimString = new EmptyClaim().stringValue();
    } else {
      emailClaimString = emailClaim.stringValue();
    }
    if (emailClaimString != null && !emailClaimString.isEmpty()) {
      SessionExecutionManager.awaitCleaning();
      // Unlike login, this path does not contact the central service and only uses the master host
      // already stored.
      final String masterHost1 = MobileFormsUtils.getMasterHost(appContext);
      final String urlPath = CommunicationHelper.pathSegmentOf(Arrays.asList(domain.split("[.]")));
      final List<DataException> errors1 = new ArrayList<>();
      Object result1 = null;
      final String transactionName = getName();
      final ApiResponseBody responseBody = WebServiceConsumer
          .loginAad(transactionName, urlPath, masterHost1, azureToken, emailClaimString);
      final boolean isSuccess = WebServiceConsumer.isSuccessResponse(transactionName);
      boolean isAuthenticated = false;
      if (isSuccess) {
        try {
          final JSONObject jo = new JSONObject(responseBody.body);
          isAuthenticated = jo.getBoolean("userAuthenticated");
          if (isAuthenticated) {
            // The server's "userId" becomes the username; optString yields "" when the field is
            // missing.
            final Response response = buildLoginResult(jo.optString("userId"), urlPath,
                kcoRequired, personnelDataRequired, jo);
            result1 = response.object;
            errors1.addAll(response.getExceptions());
          } else {
            MobileFormsUtils.addSessionError(errors1);
            result1 = null;
          }
        } catch (Exception e) {
          if (isAuthenticated) {
            MobileFormsUtils
                .logWarning("CommunicationHelper", "Fail to parse the NewAADSession response", e);
          }
          MobileFormsUtils.addServiceError(errors1);
        }
      } else {
        result1 = null;
        ApiException header = WebServiceConsumer.getResponseException(transactionName);
        if (header.isFinal()) {
          MobileFormsUtils.addApiError(errors1, header);
        } else {
          // The retry domain is the stored domain from MobileFormsUtils, not the domain argument,
          // in the argument order invoke expects for loginAad.
          MobileFormsUtils.addApiErrorWithDetail(errors1, header, -2147483641, new Object[] {
              MobileFormsUtils.getDomain(appContext), kcoRequired, personnelDataRequired,
              azureToken}, this);
        }
      }
      return new Response(result1, errors1);
    } else {
      MobileFormsUtils.addSessionError(errors);
      result = null;
    }
    return new Response(result, errors);
  }

  /**
   * Shared by both login paths. "password", "sessionEndDT" and "sessionKey" are required and throw
   * JSONException when missing, which the callers turn into a service error; the other fields are
   * optional.
   */
  public final Response buildLoginResult(final String username, final String urlPath,
      final boolean kcoRequired, final boolean personnelDataRequired, final JSONObject jo)
      throws JSONException {
    final Object result;
    final List<DataException> errors = new ArrayList<>();
    final String password = jo.getString("password");
    final String sessionEndDt = jo.getString("sessionEndDT");
    final String sessionKey = jo.getString("sessionKey");
    final String authenticationToken = jo.optString("authenticationToken");
    final String providedUsername = jo.optString("userName", null);
    UserPasswordRules passwordRules = new UserPasswordRules();
    final boolean passwordExpiredFlag = jo.optBoolean("passwordExpired", false);
    final boolean passwordExpiringSoonFlag = jo.optBoolean("passwordExpiryWarning", false);

    // Integer.MAX_VALUE stands for no expiry date when there is no rules object or no
    // "daysBeforeExpiry"; with no rules object the password rules keep their default constructor.
    int remainingDays = Integer.MAX_VALUE;
    JSONObject rules = jo.optJSONObject("passwordRules");
    if (rules != null) {
      boolean checkStrength = rules.optBoolean("checkStrength", false);
      remainingDays = rules.optInt("daysBeforeExpiry", remainingDays);
      int length = rules.optInt("minLength", 0);
      passwordRules = new UserPasswordRules(checkStrength, length);
    } else {
      Logger.warn("CommunicationHelper", "No password rules field present");
    }
    final UserPasswordExpirationInfo passwordExpirationInfo = new UserPasswordExpirationInfo(
        passwordExpiredFlag, passwordExpiringSoonFlag, remainingDays);
    passwordExpirationInfo.toString();
    Logger.debug();
    // The new session is given to WebServiceConsumer before fetchUserData is called, so that
    // request is made after the session is set.
    WebServiceConsumer
        .setCurrentUser(username, password, urlPath, sessionKey, authenticationToken, sessionEndDt);
    final Response response1;
    response1 = fetchUserData(username, password, urlPath, sessionEndDt, sessionKey,
        authenticationToken, kcoRequired, personnelDataRequired);
    // On success the fetched User is stored before the display name is replaced; setUser shares
    // the same object with the extensions, so they also see the name set after it.
    if (!response1.hasExceptions()) {
      final User value = (User) response1.object;
      value.userPasswordRules = passwordRules;
      setUser(value);
      if (!TextUtils.isEmpty(providedUsername)) {
        value.name = providedUsername;
      }
      result = new UserPasswordState(value, passwordExpirationInfo);
    } else {
      result = null;
      errors.addAll(response1.getExceptions());
    }
    return new Response(result, errors);
  }

  /**
   * Get mobile definition from server.
   */
  public Response fetchMobileSetup(final boolean invalidate) {
    final List<DataException> exceptions = new ArrayList<>();
    boolean wereDefinitionsChanged = false;
    final User currentUser = user;
    // With no current user nothing is sent and the result is false with no errors.
    if (currentUser != null) {
      final int kco = currentUser.kco;
      final String domain = currentUser.domain;
      final String username = currentUser.id;
      final Collection<String> types = appContext.getPreferenceKeys(invalidate);
      // The cache key encodes the user and the hash of the requested types. Example: user "u1" and
      // types with hash 42 give "CONFIG_u1_42", so each distinct set of types keeps its own
      // last-update timestamp.
      final String configType = buildConfigKey(username, types);
      final String lastUpdateDateTime = cacheHelper.getLastUpdateWithId(domain, kco, -1, configType);

      final List<ConfigDefinition> definitionsModified = new ArrayList<>();
      final List<ConfigValue> valuesModified = new ArrayList<>();
      final List<ConfigDefinition> definitionsDeleted = new ArrayList<>();
      final List<ConfigValue> valuesDeleted = new ArrayList<>();
      final JSONObject setupData = new JSONObject();
      try {
        // updatesSince carries the last saved timestamp for this key, asking the service only for
        // changes since then.
        setupData.put("mcd_codes", new JSONArray(types));
        setupData.put("kco", kco);
        setupData.put("updatesSince", lastUpdateDateTime);
      } catch (JSONException e) {
        Logger.error("CommunicationHelper", "JSON Exception", e);
      }
      final String transactionName = getName();
      // The call is made under the transaction name from getName, and its outcome is then read
      // back through WebServiceConsumer by that same name.
      final ApiResponseBody responseBody = WebServiceConsumer
          .callWithOptions(transactionName, "M1xDomainService", null, null, "FetchMobileSetup", null,
              new JsonBody(setupData), -1, null, 2, false, false, false, false, false);
      final boolean allOk = WebServiceConsumer.isSuccessResponse(transactionName);
      if (allOk) {
        try {
          final JSONObject jObject = new JSONObject(responseBody.body);
          final JSONArray defArray = jObject.getJSONArray("definitions");
          final int definitionCount = defArray.length();
          final ArrayList<ConfigDefinition> definitions = new ArrayList<>(definitionCount);
          for (int i = 0; i < definitionCount; ++i) {
            final JSONObject obj = defArray.getJSONObject(i);
            final String mcdCode = obj.getString("mcd_code");
            final String mcdRType = obj.getString("mcd_datatype");
            final String mcdDefault = obj.getString("mcd_default");
            definitions.add(new ConfigDefinition(mcdCode, mcdRType, mcdDefault));
          }
          // Every value is tagged with the current user's kco, not a kco from the response.
          final ArrayList<ConfigValue> values = parseValues(jObject.getJSONArray("values"), kco);

          // Missing deletion arrays are replaced by empty ones, so these two keys are optional
          // while "definitions" and "values" are required.
          JSONArray requestedDeletions =
              jObject.optJSONArray("deletedDefinitions");
          if (requestedDeletions == null) {
            requestedDeletions = new JSONArray();
          }
          JSONArray arrayDeletion = jObject.optJSONArray("deletedValues");
          if (arrayDeletion == null) {
            arrayDeletion = new JSONArray();
          }
          for (int i = 0, requestedDeletionsLength = requestedDeletions.length();
              i < requestedDeletionsLength; i++) {
            final String mcdCode = requestedDeletions.getString(i);
            definitionsDeleted.add(new ConfigDefinition(mcdCode, null, null));
          }
          for (int i = 0, arrayDeletionLength = arrayDeletion.length();
              i < arrayDeletionLength; i++) {
            final JSONObject jsonObject = arrayDeletion.getJSONObject(i);
            final String mcvCode = jsonObject.getString("mcd_code");
            final String mcv_key1 = jsonObject.getString("mcv_key1");
            final String mcv_rtype = jsonObject.getString("mcv_rtype");
            valuesDeleted.add(new ConfigValue(kco, mcvCode, mcv_key1, mcv_rtype));
          }

          // The response message, not the body, carries the new timestamp. All parsing is done
          // before this point, so a malformed response saves no timestamp and writes nothing to
          // the database.
          final String lastupd = WebServiceConsumer.getResponseMessage(transactionName);
          // Save last update sync data
          cacheHelper.saveLastUpdateInt(domain, kco, -1, configType, lastupd);

          // Also record the timestamp under the key for getPreferenceKeys(false), so a later
          // call with invalidate false continues from this point.
          if (invalidate) {
            final String cacheConfigType =
                buildConfigKey(username, appContext.getPreferenceKeys(false));
            cacheHelper.saveLastUpdateInt(domain, kco, -1, cacheConfigType, lastupd);
          }

          // Deletions are applied before upserts, with merge policy 1, which syncDefinitions
          // treats as success whatever count it stores.
          if (!definitionsDeleted.isEmpty() || !valuesDeleted.isEmpty()) {
            final Response response =
                syncDefinitions(definitionsDeleted, valuesDeleted, 1);
            if ((Boolean) response.object) {
              wereDefinitionsChanged = true;
            } else {
              exceptions.addAll(response.getExceptions());
            }
          }

          // Upserts use merge policy 0, where a stored count that differs from the number of items
          // sent is reported as a failure with a retry key.
          if (!definitions.isEmpty() || !values.isEmpty()) {
            final Response response = syncDefinitions(definitions, values, 0);
            if ((Boolean) response.object) {
              wereDefinitionsChanged = true;
            } else {
              exceptions.addAll(response.getExceptions());
            }
          }

        } catch (JSONException e) {
          // syncDefinitions throws no JSONException, so parsing errors arrive here before any
          // change and wereDefinitionsChanged is still false.
          return handleParseError(transactionName, wereDefinitionsChanged, exceptions, e);
        }
      } else {
        // A failed call records a type-3 error whose key lets invoke repeat fetchMobileSetup with
        // the same invalidate value.
        Object[] objects = {invalidate};
        exceptions.add(new DataException(3, new InvocationKey(1, -2147483645, objects, this)));
      }
    }
    return new Response(wereDefinitionsChanged, exceptions);
  }

  /**
   * Returns true only when terms were stored. Every failure path returns false with an empty error
   * list, so callers cannot retry from the result.
   */
  public Response fetchTerminology(final boolean preventRepetition) {
    final Response result;
    final String oaTerminologyCode = appContext.getConfigString("SY/TERMCODE", null);
    // Runs only with a logged-in user and domain settings enabled; otherwise it returns false
    // without a request.
    final boolean isPersonnelDataRequired =
        user != null && AppConfig.domainSettingsEnabled;
    if (isPersonnelDataRequired) {
      // The value of user.domain is the key for both the terminology rows and their last-update
      // timestamp.
      final String username = user.domain;
      final ArraySet<String> typesToFetch = new ArraySet<>(0);
      typesToFetch.addAll(Arrays.asList(DefaultTerms.TERMS));
      for (MCommonsModule module : appContext.getModules()) {
        typesToFetch.addAll(module.getTerms());
      }
      // The key ties the timestamp to the terminology code and the requested term set. Example:
      // code "T1" and a set hash of 7 give "TERMS_T1_7"; a missing SY/TERMCODE gives null, which
      // concatenates as "TERMS_null_7".
      final String configType = "TERMS_" + oaTerminologyCode + '_' + typesToFetch.hashCode();
      final String lastUpdateDateTime;
      // With preventRepetition false the timestamp is "", which asks for every term and makes this
      // a full query.
      if (preventRepetition) {
        lastUpdateDateTime = cacheHelper.getLastUpdateWithId(username, 0, -2, configType);
      } else {
        lastUpdateDateTime = "";
      }
      final boolean isFullQuery = lastUpdateDateTime.equals("");
      JSONArray array = new JSONArray(typesToFetch);
      JSONObject setupData = new JSONObject();
      try {
        setupData.put("terminology", oaTerminologyCode);
        setupData.put("terms", array);
        setupData.put("updatesSince", lastUpdateDateTime);
      } catch (JSONException e) {
        Logger.error("CommunicationHelper", "JSON Exception", e);
      }
      final String transactionName = getName();
      // Built field by field and sent by build, with its outcome read through the transaction name
      // like the other calls.
      final RequestBuilder requestBuilder = new RequestBuilder();
      requestBuilder.transactionId = transactionName;
      requestBuilder.serviceName = "M1xDomainService";
      requestBuilder.operation = "FetchOATerminology";
      requestBuilder.withBody(setupData);
      final ApiResponseBody responseBody;
      responseBody = requestBuilder.build();
      final boolean allOk = WebServiceConsumer.isSuccessResponse(transactionName);
      if (allOk) {
        final String lastupd = WebServiceConsumer.getResponseMessage(transactionName);
        final ArrayList<StringPair> pairs = new ArrayList<>();
        try {
          final String responseBodyString = responseBody.body;
          final JSONObject dbs = new JSONObject(responseBodyString);
          final JSONArray dbsList = dbs.getJSONArray("terms");
          final int termCount = dbsList.length();
          pairs.ensureCapacity(termCount);
          for (int i = 0; i < termCount; i++) {
            final JSONObject jObject = dbsList.getJSONObject(i);
            final String term = jObject.getString("term");
            final String description = jObject.getString("text");
            // Terms with empty text are logged and left out, so they also count as missing in the
            // check below.
            if (TextUtils.isEmpty(description)) {
              Logger.error("CommunicationHelper", "Term '" + term + "' is not valid.");
            } else {
              pairs.add(new StringPair(term, description));
            }
          }
        } catch (JSONException e) {
          return handleParseError(transactionName, Boolean.FALSE, new ArrayList<DataException>(), e);
        }
        // Only a full query is expected to return every requested term, so the missing-term
        // warning is logged only then. Example: 5 requested, 4 returned gives a warning naming the
        // one left over.
        if (isFullQuery && pairs.size() != typesToFetch.size()) {
          final ArraySet<String> requestedTerms = new ArraySet<>(0);
          requestedTerms.addAll(typesToFetch);
          final ArraySet<String> fetchedTerms = new ArraySet<>(0);
          for (StringPair pair : pairs) {
            fetchedTerms.add(pair.first);
          }
          requestedTerms.removeAll(fetchedTerms);
          WebServiceConsumer.logMessage("CommunicationHelper",
              "WARN",
              "In the terminology " + oaTerminologyCode + " some values are not defined or are "
                  + "empty.", "{\n" + "\"missing terms\": \"" + requestedTerms + "\"" + '\n' + '}');
        }

        // The timestamp is saved after the terms, so a crash between the two leaves the old
        // timestamp and the next run asks for the same updates again.
        long stored = cacheHelper.saveTerminology(username, pairs);

        // Save last update sync data
        cacheHelper.saveLastUpdateInt(username, 0, -2, configType, lastupd);
        result = new Response(stored > 0L);
      } else {
        result = new Response(Boolean.FALSE, new ArrayList<DataException>());
      }
    } else {
      result = new Response(Boolean.FALSE, new ArrayList<DataException>());
    }
    return result;
  }

  /**
   * Builds a User from the FetchUserData response. kcoList and personnelData are read only when
   * requested and are then required; missing required fields produce a parse error with a null
   * result.
   */
  public Response fetchUserData(final String username, final String password, final String urlPath,
      final String sessionEndDate, final String sessionKey, final String authToken,
      final boolean isKCORequired, final boolean isPersonnelDataRequired) {
    final Object result;
    final List<DataException> errors = new ArrayList<>();
    final String transactionName = getName();
    // The body is built by concatenation; for example true and false give
    // {"kcoRequired":true,"personnelDataRequired":false}.
    final String data = "{\"kcoRequired\":" + isKCORequired
        + ",\"personnelDataRequired\":" + isPersonnelDataRequired + "}";
    final ApiResponseBody responseBody = WebServiceConsumer
        .callWithOptions(transactionName, "M1xDomainService", null, null, "FetchUserData", null,
            new JsonBody(data), -1, null, 2, false, false, false, false, false);
    if (WebServiceConsumer.isSuccessResponse(transactionName)) {
      try {
        final String responseBodyString = responseBody.body;
        final JSONObject jsonObject = new JSONObject(responseBodyString);
        final ArrayList<Company> kcoList;
        final int defaultKco;
        // Without company data the list is null and the default kco is -1.
        if (isKCORequired) {
          final JSONObject kcoData = jsonObject.getJSONObject("kcoList");
          final JSONObject defaultKcoData = kcoData.getJSONObject("defaultCompany");
          defaultKco = defaultKcoData.getInt("kco");
          final JSONArray kcoDataArray = kcoData.getJSONArray("companies");
          final int kcoCount = kcoDataArray.length();
          kcoList = new ArrayList<>();
          for (int i = 0; i < kcoCount; ++i) {
            JSONObject kcoJson = kcoDataArray.getJSONObject(i);
            final Company company = new Company(kcoJson.getInt("kco"), kcoJson.getString("company"));
            kcoList.add(company);
            // Moves the default company to the front by swapping it with index 0. Example: kcos
            // [10,20,30] with default 20 become [20,10,30] at i=1, and 30 is appended after that.
            if (company.kco == defaultKco) {
              Collections.swap(kcoList, 0, i);
            }
          }
        } else {
          kcoList = null;
          defaultKco = -1;
        }

        final PersonnelData personnelData;
        if (isPersonnelDataRequired) {
          // A null "stl_code" becomes ""; every other personnel field is required.
          final JSONObject personnelDataObject = jsonObject.getJSONObject("personnelData");
          personnelData = new PersonnelData(personnelDataObject.getInt("kco"),
              personnelDataObject.getString("pr_persno"), personnelDataObject.getString("pr_name"),
              personnelDataObject.getString("pr_tradelist"),
              personnelDataObject.getString("swr_ptrade"),
              personnelDataObject.getString("fmv_code"),
              (personnelDataObject.isNull("stl_code")) ? ""
                  : personnelDataObject.getString("stl_code"),
              personnelDataObject.getString("swr_email"));
        } else {
          personnelData = null;
        }

        final JSONObject securityDetailsJson = jsonObject.optJSONObject("securityDetails");
        final SecurityDetails securityDetails;
        if (securityDetailsJson != null) {
          securityDetails = SecurityDetails.fromJson(securityDetailsJson);
        } else {
          securityDetails = null;
        }

        // The user's kco comes only from personnel data; without it the User gets -1 even when a
        // default company was read.
        final int kco;
        if (isPersonnelDataRequired) {
          kco = personnelData.kco;
        } else {
          kco = -1;
        }
        result = new User(kco, username, password, urlPath, sessionKey, authToken, sessionEndDate,
            kcoList, defaultKco, personnelData, securityDetails);
      } catch (JSONException e) {
        return handleParseError(transactionName, null, errors, e);
      }
    } else {
      result = null;
      // Unlike login, every failure here is stored with retry detail, with no check of whether the
      // error is final.
      final ApiException requestHeader = WebServiceConsumer.getResponseException(transactionName);
      Object[] objects = {username, password, urlPath, sessionEndDate, sessionKey, authToken,
          isKCORequired, isPersonnelDataRequired};
      MobileFormsUtils.addApiErrorWithDetail(errors, requestHeader, -2147483646, objects,
          this);
    }
    return new Response(result, errors);
  }

  /**
   * Returns the first source whose getSourceName equals name, or null. The unchecked cast means a wrong
   * ExtType fails with ClassCastException at the caller.
   */
  @SuppressWarnings("unchecked") public <ExtType extends BaseSource> ExtType findExtension(
      final String name) {
    for (Iterator<BaseSource> it = extensions.iterator(); it.hasNext(); ) {
      final BaseSource source = it.next();
      if (name.equals(source.getSourceName())) {
        return (ExtType) source;
      }
    }
    return null;
  }

  /**
   * The key depends on the collection's hashCode, so equal type collections must hash alike for
   * the saved timestamp to be found again, and two collections with the same hash share one key.
   */
  public final String buildConfigKey(String username, Collection<String> configurationTypes) {
    return "CONFIG_" + username + '_' + configurationTypes.hashCode();
  }

  /**
   * Adds a service error, logs the transaction name with the exception, and passes the given
   * result through unchanged, so callers choose what value accompanies the error.
   */
  public Response handleParseError(final String transactionName, final Object result,
      final List<DataException> errors, final Exception e) {
    MobileFormsUtils.addServiceError(errors);
    MobileFormsUtils
        .logWarning("CommunicationHelper", "Fail to parse the response of transaction " +
            transactionName, e);
    return new Response(result, errors);
  }

  /**
   * Uses the photo sync module's own copy of the user, set by setUser, and its reader, which the
   * constructor set to this helper. The cursor is handed to the caller open, and the caller must
   * close it; with no user the shared empty Response is returned.
   */
  public Response getPhotoCursor(final PhotoParentInfo info) {
    final Response result;
    final BaseSource module = syncModule;
    final User moduleUser = module.user;
    if (moduleUser != null) {
      final Cursor cursor =
          module.reader.cacheHelper.queryPhotos(moduleUser.kco, info.id, info.type);
      result = new Response(cursor);
    } else {
      result = Response.EMPTY;
    }
    return result;
  }

  /**
   * Requires both a stored user and an active session from the app config; either alone is not
   * enough.
   */
  public boolean isLoggedIn() {
    return user != null && appContext.isSessionActive();
  }

  /**
   * All six string fields of each value are required, so one incomplete entry throws and stops the
   * whole parse.
   */
  public final ArrayList<ConfigValue> parseValues(final JSONArray valArray, final int kco)
      throws JSONException {
    final int valLength = valArray.length();
    final ArrayList<ConfigValue> values = new ArrayList<>(valLength);
    for (int i = 0; i < valLength; ++i) {
      final JSONObject obj = valArray.getJSONObject(i);
      values.add(new ConfigValue(kco, obj.getString("mcd_code"), obj.getString("mcv_key1"),
          obj.getString("mcv_key2"), obj.getString("mcv_key3"), obj.getString("mcv_rtype"),
          obj.getString("mcv_value")));
    }
    return values;
  }

  /**
   * Returns true when every item was stored, or always for merge policy 1 once a user exists.
   * Example: 3 definitions and 2 values with 4 stored under policy 0 give false and a type-4 error
   * whose key lets invoke repeat this call.
   */
  public final Response syncDefinitions(final List<ConfigDefinition> definitions,
      final List<ConfigValue> values, final int mergePolicy) {
    final Object result;
    final List<DataException> exceptions = new ArrayList<>();
    final M1xWebServiceUser localUser = user;
    if (localUser != null) {
      final T database = cacheHelper;
      final String domain = localUser.domain;
      // The database is initialized before its DAO is used; the DAO count is compared against the
      // number of items passed in.
      database.ensureInitialized();
      final int oldNum =
          database.resultDao.storeRecords(definitions, values, domain, mergePolicy);
      if (definitions.size() + values.size() == oldNum || mergePolicy == 1) {
        result = true;
      } else {
        result = false;
        Object[] objects = {definitions, values, mergePolicy};
        exceptions.add(new DataException(4,
            new InvocationKey(2, -2147483644, objects, this)));
      }
    } else {
      result = false;
    }
    return new Response(result, exceptions);
  }

  /**
   * Returns true once the request has been handed to the request builder, which is deferred and
   * allowed to retry, so true does not mean the server received it; false only when no user is
   * stored.
   */
  @SuppressLint({"HardwareIds"}) public boolean submitUserActivity(String msg,
      String notificationToken) {
    final User tmp = user;
    if (tmp != null) {
      String IMEI = "";
      String IMSI = "";
      String phoneNumber = "";
      // Phone identifiers are read only with READ_PHONE_STATE granted; otherwise, or for any value
      // read before an exception, they are sent as empty strings.
      if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED) {
        try {
          final TelephonyManager manager =
              (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
          IMEI = manager.getDeviceId();
          if (IMEI == null) {
            IMEI = "";
          }
          IMSI = manager.getSubscriberId();
          if (IMSI == null) {
            IMSI = "";
          }
          String tmpNumber = manager.getLine1Number();
          if (tmpNumber != null) {
            phoneNumber = tmpNumber;
          }
        } catch (Exception e) {
          // Values that could not be read are sent as they are so far
        }
      }
      JSONObject sysInfo = new JSONObject();
      final String transactionName = getName();
      // Notification registration is added only with a non-empty token; "online" is false only
      // when the event is exactly "Logout".
      if (!TextUtils.isEmpty(notificationToken)) {
        try {
          JSONObject notification = new JSONObject();
          notification.put("online", !"Logout".equals(msg));
          notification.put("kco", tmp.kco);
          // Uses the first name passed to the constructor, since registration keeps the caller's
          // names at the front of the list.
          notification.put("appName", appNames[0]);
          notification.put("OSType", "Android");
          notification.put("userAppId", user.id);
          notification.put("appId", appContext.getPackageName());
          notification.put("userAccount", notificationToken);
          sysInfo.put("registerForNotification", notification);
        } catch (JSONException e) {
          Logger.error("CommunicationHelper", "Exception creating notification request");
        }
      }
      try {
        sysInfo.put("device", Build.DEVICE);
        sysInfo.put("manufacturer", Build.MANUFACTURER);
        sysInfo.put("model", Build.MODEL);
        sysInfo.put("serial", Build.SERIAL);
        sysInfo.put("os", Build.VERSION.RELEASE);
        sysInfo.put("IMEI", IMEI);
        sysInfo.put("IMSI", IMSI);
        sysInfo.put("phoneNumber", phoneNumber);
        sysInfo.put("event", msg);
        sysInfo.put("event_dttm", WebServiceConsumer.formatDate(new Date()));
        final RequestBuilder requestBuilder =
            new RequestBuilder(transactionName, "M1xDomainService", "SubmitMobileUserActivity");
        requestBuilder.requestType = 1;
        requestBuilder.withBody(sysInfo);
        requestBuilder.allowRetry = true;
        requestBuilder.deferred = true;
        requestBuilder.build();
      } catch (JSONException e) {
        Logger.error("CommunicationHelper", "Exception creating user activity request");
      }
      // A JSONException while building the body is logged and still returns true, without sending
      // a request.
      return true;
    }
    Logger.error("CommunicationHelper", "No valid user");
    return false;
  }

  @Override
  public String toString() {
    return "CommunicationHelper{"
        + "cacheHelper=" + cacheHelper
        + ", asyncRequestsMap=" + asyncRequests
        + '}';
  }

  /**
   * Sent at once, not deferred and without retry, so the result is known on return: true on
   * success, or null with a retry detail for invoke. A JSONException yields a null result with an
   * empty error list.
   */
  public Response submitNewPassword(final String newPassword) {
    Object result = null;
    final List<DataException> errors = new ArrayList<>();
    final String transactionName = getName();
    JSONObject requestJson = new JSONObject();
    try {
      requestJson.put("newPassword", newPassword);
      final RequestBuilder requestBuilder =
          new RequestBuilder(transactionName, "M1xSystemService", "SubmitUserPassword");
      requestBuilder.requestType = 1;
      requestBuilder.withBody(requestJson);
      requestBuilder.allowRetry = false;
      requestBuilder.deferred = false;
      requestBuilder.build();
      if (WebServiceConsumer.isSuccessResponse(transactionName)) {
        result = true;
      } else {
        result = null;
        final ApiException requestHeader = WebServiceConsumer.getResponseException(transactionName);
        MobileFormsUtils.addApiErrorWithDetail(errors, requestHeader, -2147483643,
            new Object[] {newPassword}, this);
      }
    } catch (JSONException e) {
      Logger.error("CommunicationHelper", "submitNewUserPassword fail", e);
    }
    return new Response(result, errors);
  }

  /**
   * Copies the same User reference to every extension, so a null here also clears the user for all
   * of them.
   */
  public final void setUser(final User nuUser) {
    this.user = nuUser;
    for (Iterator<BaseSource> it = extensions.iterator(); it.hasNext(); ) {
      it.next().user = this.user;
    }
  }
}
