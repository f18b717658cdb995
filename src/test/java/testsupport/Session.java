package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.base.ui.AppConfig;
import app.base.ui.DialogManager;
import app.base.ui.LoginFragment;

import com.belroren.comms.M1xBufferFlushService;
import com.belroren.mcare.activity.LoginActivity;
import com.belroren.mcare.activity.MainActivity;
import com.belroren.mcare.activity.login.LoginWaitActivity;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * Signs in through the app's own login screen against the stand-in (StandIn.running(): call
 * StandIn.fresh() first for a fresh store). On return the application holds an active, saved
 * session and LoginActivity has started LoginWaitActivity (not consumed from the started queue).
 */
public final class Session {

    private Session() {
    }

    /**
     * Robolectric keeps static fields from one test to the next in the same JVM, while each test
     * gets a new application and new files: the app's process-wide singletons are dropped and the
     * application started again, as a new process would.
     */
    public static com.belroren.mcare.application.McareApplication freshProcess() {
        com.belroren.mcare.application.McareApplication application = (com.belroren.mcare.application.McareApplication) RuntimeEnvironment.getApplication();
        // The earlier process ends after its queued log writes, so none holds the buffer while it restarts.
        logsWritten();
        app.sync.CommunicationHelper.instance = null;
        app.sync.VisitDatabase.instance = null;
        app.m1x.submit.BufferDatabase.instance = null;
        app.m1x.submit.WebServiceConsumer.initialized = false;
        com.belroren.mcare.controller.datahandling.McareSession.instance = null;
        application.session = null;
        // FileProvider keeps its roots (under this test's own data directory) in a static map.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        application.onCreate();
        return application;
    }

    /** Waits for the log reports queued so far (WebServiceConsumer.submitLog) to be written to the outbound buffer. */
    public static void logsWritten() {
        if (app.m1x.submit.SerialExecutor.instance != null) {
            java.util.concurrent.Future<?> queued = app.m1x.submit.SerialExecutor.instance.executor.submit(() -> { });
            await(() -> queued.isDone() ? "" : null);
        }
    }

    /**
     * The requests waiting in the outbound buffer, once the queued log reports are written, less
     * those reports: each sent reply is logged in turn, so a flush may leave its last report behind.
     */
    public static long pendingRequests() {
        logsWritten();
        return android.database.DatabaseUtils.longForQuery(app.m1x.submit.WebServiceConsumer.outboundBuffer.database,
                "SELECT COUNT(*) FROM Submit_Requests WHERE operation <> ?", new String[]{"SubmitLog"});
    }

    public static void signIn(String user, String password) {
        freshProcess();
        StandIn.running();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginFragment form = (LoginFragment) login.getSupportFragmentManager().findFragmentByTag("LoginFragment");
        form.usernameField.setText(user);
        form.passwordField.setText(password);
        form.loginButton.performClick();
        String done = await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && LoginWaitActivity.class.getName().equals(next.getComponent().getClassName())) {
                return "ok";
            }
            DialogManager dialogs = (DialogManager) login.dialogManager;
            if (dialogs.fragments.get(-1) instanceof DialogManager.ListDialog) {
                // The company picker: the first company is chosen as a tap and OK would.
                DialogManager.ListDialog picker = (DialogManager.ListDialog) dialogs.fragments.get(-1);
                picker.selectedCode = picker.options.get(0).getCode();
                picker.onDialogResult(picker, DialogInterface.BUTTON_POSITIVE);
            } else if (dialogs.fragments.get(-7) instanceof DialogManager.AlertDialog) {
                DialogManager.AlertDialog alert = (DialogManager.AlertDialog) dialogs.fragments.get(-7);
                if (alert.getAlertType() != 1) {
                    return "alert: " + alert.alertMessage;
                }
                // The password expiry warning: carry on with the login.
                alert.onDialogResult(alert, DialogInterface.BUTTON_NEGATIVE);
            } else if (dialogs.fragments.get(-3) != null) {
                return "error dialog";
            }
            return null;
        });
        if (!"ok".equals(done) || !((AppConfig<?>) login.getApplication()).isSessionActive()) {
            throw new AssertionError("Sign-in of " + user + " failed: " + done);
        }
    }

    /**
     * The first data load after signIn: runs LoginWaitActivity (every step of the load against the
     * stand-in) until it opens MainActivity, and returns it with the tables filled. The started
     * MainActivity intent is left in the started queue (peek it, or buildActivity(MainActivity)).
     */
    public static LoginWaitActivity load() {
        Intent wait = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (wait == null || !LoginWaitActivity.class.getName().equals(wait.getComponent().getClassName())) {
            throw new AssertionError("Not signed in: no LoginWaitActivity was started");
        }
        LoginWaitActivity loading = Robolectric.buildActivity(LoginWaitActivity.class, wait).setup().get();
        String done = await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                return "ok";
            }
            return ((DialogManager) loading.dialogManager).fragments.get(-3) != null ? "error dialog" : null;
        });
        if (!"ok".equals(done)) {
            throw new AssertionError("First data load failed at step " + loading.nextOperationIndex + ": " + done);
        }
        return loading;
    }

    /** signIn then load: the user is signed in with the first data load done. */
    public static LoginWaitActivity signInAndLoad(String user, String password) {
        signIn(user, password);
        return load();
    }

    /** Flushes the queue, as the buffer's flush job does, until the stand-in has received the operation; its bodies. */
    public static List<JsonObject> sent(StandInServer server, String operation) {
        return await(() -> {
            M1xBufferFlushService.tryStart(RuntimeEnvironment.getApplication());
            List<JsonObject> bodies = server.submitted(operation);
            return bodies.isEmpty() ? null : bodies;
        });
    }

    /** Idles the main looper until the supplier gives a non-null value (20 s at most). */
    public static <T> T await(Supplier<T> until) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = until.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new AssertionError("Timed out");
    }
}
