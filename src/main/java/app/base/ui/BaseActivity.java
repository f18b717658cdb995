/*
 * Supplies a base activity that wires each screen to the app's shared communication helper, task
 * queue and dialog manager, and routes events between them. Async results come in through
 * handleAsyncData and handleMessage and fan out through dispatchAction to this activity and to
 * weakly held DataHost listeners. onResume records the current activity, replays pending update
 * flags through that dispatch, and runs any pending task. Dialogs are built and tracked by
 * showDialogFor, and user answers come back through takeAction, which tries handleDialogEvent
 * first and handleAction second. Static helpers format and parse timestamps in the
 * yyyy-MM-dd'T'HH:mm:ss pattern.
 */
package app.base.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.dialog.MessageDialog;
import app.dialog.TextInputDialog;
import app.comm.session.CommunicationHelper;
import app.comm.session.ContextTask;
import app.comm.session.DataException;
import app.comm.session.Response;
import app.comm.session.SaveDataExecutor;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.resources.Attrs;
import app.resources.Bools;
import app.resources.IdRes;
import app.resources.Layouts;
import app.resources.Strings;

import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.controller.datahandling.Session;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class BaseActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends app.ui.base.BaseActivity implements DataHost{
	/**
	 * Shared by all instances; the first activity to reach onCreate fills it, and later activities
	 * keep that value.
	 */
	public static DateFormat dateFormat;
	
	public T presenter;
	public U application;

	public Menu menu;
	public TaskQueue taskRunner;
	public DialogManagerBase dialogManager;
	public boolean destroyed;
	/**
	 * Listeners are held weakly, so a host that is collected drops out on the next dispatchAction
	 * instead of being kept alive by this set.
	 */
	public Set<WeakReference<DataHost>> listeners;
	/**
	 * Set from the theme attribute in onCreate; when true, onResume does not report this activity
	 * to the session.
	 */
	public boolean dialogWhenLarge;

	@Deprecated
	public static void hideKeyboard(BaseActivity<?, ?> activity) {
		MobileFormsUtils.hideKeyboard(activity, activity.findViewById(android.R.id.content), true);
	}
	
	/**
	 * Returns an empty string for a null date; otherwise the date in the default time zone as
	 * year-month-day, a literal T, then 24-hour time to the second.
	 */
	public static String formatDateTime(Date dateTime) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getDefault());
		String returnValue = "";
		if (dateTime != null) {
			try {
				returnValue = format.format(dateTime);
			} catch (Exception e) {
				Logger.info("DateUtils", e.getMessage());
			}
		}
		return returnValue;
	}

	/**
	 * Reads the string in the default time zone; for null or unparseable input the result is the
	 * current time, not null.
	 */
	public static Date parseDate(String dateTime) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getDefault());
		Date returnValue = new Date();
		if (dateTime != null) {
			try {
				returnValue = format.parse(dateTime);
			} catch (ParseException e) {
				Logger.info("DateUtils", e.getMessage());
			}
		}
		return returnValue;
	}
	
	/**
	 * Same as parseDate but reads the string as GMT, so the same text gives an instant offset by
	 * the device's zone difference; failures also give the current time.
	 */
	public static Date parseDateGmt(String dateTime) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date returnValue = new Date();
		if (dateTime != null) {
			try {
				returnValue = format.parse(dateTime);
			} catch (ParseException e) {
				Logger.info("DateUtils", e.getMessage());
			}
		}
		return returnValue;
	}
	
	@Override
	@Deprecated
	public void saveDataLegacy(Object... objects) {
		// Passes this activity as the client, so the task reports back to this host.
		executeTask(this, objects);
	}

	
	//Nothing to save.
	@Override
	public Response saveToComm(Object... objects) {
		throw new UnsupportedOperationException();
	}

	
	@Override
	public void fetchData(boolean withLoader, Object... params) {
		// The title is null and the loader flag becomes isSync, which decides whether a loading
		// message is shown.
		showLoading(this, withLoader, null, params);
	}

	/**
	 * Checks the application-wide pending task, called at the end of onResume; a set skipNext is
	 * consumed by one call without running anything.
	 */
	public void processPendingTask() {
		PendingTask pendingTask = application.pendingTask;
		if (pendingTask != null) {
			if (pendingTask.skipNext)
				pendingTask.skipNext = false;
			else if (pendingTask.queued && pendingTask.visible) {
				pendingTask.queued = false;
				Logger.trace();
				pendingTask.run(this);
			} else if (pendingTask.periodic && System.currentTimeMillis() - pendingTask.lastRun > pendingTask.interval) {
				Logger.trace();
				pendingTask.run(this);
			}
		}
	}

	// The title argument is not used
	public void showLoading(DataHost p, boolean isSync, String title, Object... param) {
		Resources res = getResources();
		String message = null;
		// Only a synchronous call gets a message; otherwise null is passed on.
		if (isSync) {
			message = res.getString(Strings.loading_message);
		}
		if (p == null) {
			p = this;
		}
		// A null host falls back to this activity, so results always have a receiver.
		taskRunner.execute(p, false, message, param);
	}

	/**
	 * Asks this activity and then every live listener, OR-ing the answers, so one listener
	 * handling the action does not stop the others from being asked.
	 */
	public final boolean dispatchAction(int action, boolean fromUi) {
		boolean handled = canHandle(action, fromUi);
		List<WeakReference<DataHost>> orphanRef = new ArrayList<WeakReference<DataHost>>(listeners.size());
		DataHost listener;
		for (WeakReference<DataHost> listenerRef : listeners) {
			listener = listenerRef.get();
			if (listener != null)
				handled |= listener.canHandle(action, fromUi);
			else
				orphanRef.add(listenerRef);
		}
		// References whose target has been collected were gathered during the loop and are removed
		// here in one step.
		listeners.removeAll(orphanRef);
		return handled;
	}
	
	@Override
	public void navigateTo(Class<?> activityClass, boolean removeStack) {
		Intent intent = new Intent(this, activityClass);
		// CLEAR_TOP removes activities above an existing instance of the target, and
		// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		if (removeStack) 
			finish();
	}

	@Override
	public void onAttachFragment(Fragment f) {
		if (f instanceof FragmentContainer) {
			// The manager may not exist yet if a fragment attaches before onCreate has created it,
			// so it is created here too.
			if (dialogManager == null)
				dialogManager = new DialogManager(getSupportFragmentManager());
			DialogManager manager = (DialogManager) dialogManager;
			FragmentContainer dialog = (FragmentContainer) f;
			// Restored dialogs are registered again under the type matching their tag
			Integer dialogType = DialogManager.TYPE_CODES.get(dialog.getTag());
			if (dialogType != null) {
				manager.fragments.put(dialogType, dialog);
			} else {
				Logger.info("DialogFragments", "Fragment " + dialog.getClass().getSimpleName() + " don't have type");
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getResources().getBoolean(Bools.isPhone))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		application = (U) getApplication();
		this.presenter = (T) application.commHelper;
		this.taskRunner = TaskQueue.getInstance();
		if (dialogManager == null)
			dialogManager = new DialogManager(getSupportFragmentManager());
		initListeners();
		TypedValue typedValue = new TypedValue();
		getTheme().resolveAttribute(Attrs.isDialogWhenLarge, typedValue, true);
		// Only an integer or boolean attribute value sets the flag; if the attribute is missing or
		// of another type it stays false.
		if (typedValue.type >= TypedValue.TYPE_FIRST_INT && typedValue.type <= TypedValue.TYPE_LAST_INT)
			dialogWhenLarge = typedValue.data != 0;
		synchronized(this) {
			if (dateFormat == null) {
				dateFormat = MobileFormsUtils.getDateTimeFormat(this);
			}
		}
		destroyed = false;
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setHomeButtonEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
    	// The refresh item exists in the menu but starts hidden; a subclass has to show it.
    	inflater.inflate(Layouts.mcm_base, menu);
    	this.menu = menu;
    	if (menu != null) {
    		MenuItem refresh = menu.findItem(IdRes.mcm_menu_refresh);
    		refresh.setVisible(false);
    	}

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public void onDestroy() {
		// Set before super so isActive already reports false during teardown.
		destroyed = true;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the app as not visible; onResume sets it back, and processPendingTask relies on
		// the task's own visible flag.
		application.setVisible(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppConfig<?> application = this.application;
		// Only a change of current activity updates the session, so resuming the same activity
		// fires no property change.
		if (AppConfig.currentActivity != this) {
			AppConfig.currentActivity = this;
			Logger.debug("BaseApplication", "Current activity = " + AppConfig.currentActivity.getClass().getSimpleName(), null);
			if ((application.session != null) && (!dialogWhenLarge && isSessionTracked())) {
				Session session = application.session;
				Class<?> activityClass = AppConfig.currentActivity.getClass();
				// A property change is fired only when the tracked class actually differs, and
				// never for dialog-when-large screens or when isSessionTracked returns false.
				if (session.currentActivityClass != activityClass) {
					session.currentActivityClass = activityClass;
					session.pCSupport.firePropertyChange("", null, null);
				}
			}
		}
		
		application.setVisible(true);
		
		// Clears last time notification
		NotificationManager surveyNM = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		surveyNM.cancel(null, -1);

		// Iterates over a copy so flags can be removed after the loop without disturbing the
		// iteration; only flags some host handled are removed, and the rest stay for a later
		// resume.
		List<Integer> handledActions = new ArrayList<Integer>(application.updateFlags.size());
		for (Integer action : new CopyOnWriteArraySet<Integer>(application.updateFlags)) {
			if (dispatchAction(action, false))
				handledActions.add(action);
		}
		for (Integer action : handledActions)
			application.updateFlags.remove((int) action);
		// Runs last, after update flags are dispatched.
		processPendingTask();
	}
	
	/**
	 * Subclasses return false to keep their screen out of the session's current-activity tracking.
	 */
	public boolean isSessionTracked() {
		return true;
	}

	/**
	 * Creates the set only once, so calling it again keeps the registered listeners.
	 */
	public final void initListeners() {
		if (listeners == null) {
			listeners = new CopyOnWriteArraySet<WeakReference<DataHost>>();
		}
	}
	
	/**
	 * Reads the action from the type key and a text from the message key; a null host means this
	 * activity.
	 */
	public boolean handleMessage(DataHost p, Bundle data, int eventId, Response result) {
		int action = data.getInt("type");
		String message = data.getString("message");
		if (p == null) {
	        p = this;
		}
		// Action -2147483646 only shows the message as a long toast, using the application
		// context.
		if (action == -2147483646) {
        	Toast.makeText(application, message, Toast.LENGTH_LONG).show();
        	return true;
        }
		boolean handled = false;
		// Action -2147483647 hands the response back to the task queue for the given event; any
		// other action goes through dispatchAction for activities or canHandle for fragments, and
		// other host types are left unhandled.
		if (action == -2147483647) {
			taskRunner.deliver(p, eventId, result);
			handled = true;
		} else {
			if (p instanceof BaseActivity<?, ?>) {
				handled = ((BaseActivity<?, ?>)p).dispatchAction(action, true);
			} else if (p instanceof ViewHostFragment<?>) {
				handled = p.canHandle(action, true);
			}
		}
		return handled;
	}

	
	@Override
	public final DataHost getParentHost() {
		// This is root
		return AppConfig.currentActivity;
	}
	
	@Override
	public ViewHostFragment<?> findChildFragment(String tag) {
		return (ViewHostFragment<?>)getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public boolean canHandle(int action, boolean fromUi) {
		// Only UI-originated action -2147483645 shows an alert; the method always returns false,
		// so dispatchAction's result depends on the listeners.
		if (fromUi) {
			if (action == -2147483645) {
				showDialogFor(this, -7, -1, getResources().getString(Strings.config_updates), true);  
			}
		}
		
		return false;
	}
	
	public void showLogoutConfirm() {
		// Alert subtype -2147483647 with a cancel option; the OK answer is caught in
		// handleDialogEvent and logs the user out.
		showDialogFor(this, -7, -2147483647, getResources().getString(Strings.logout_message), false, true);
	}
	
	@Override
	public final void takeAction(int dialogType, int dialogSubType, Object data) {
		// Built-in handling goes first, so a subclass's handleAction never sees events that
		// handleDialogEvent consumes.
		if (!handleDialogEvent(this, dialogType, dialogSubType, data)) {
			if (!handleAction(dialogType, dialogSubType, data)) {
				Logger.info("BaseActivity", "Unhandled action: dialogType = " + dialogType + " dialogSubType = " + dialogSubType);
			}
		}
	}
	
	public void executeTask (DataHost client, Object... params) {
		TaskQueue taskRunner =this.taskRunner;
		if (client == null) {
			client = this;
		}
		// Tasks are created and started while holding the shared queue's lock, so this does not
		// interleave with other code locking the queue.
		synchronized (taskRunner) {
			TaskQueue.Task th = new TaskQueue.Task(client, params);
			th.execute();
		}
	}
	
	public void setActionBarTitle (CharSequence title) {
		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.setTitle(title);
		}
	}

	@Override
	public int getEventPriority(int asyncType, DataException dataException) {
		return 0;
	}
	
	@Override
	public void sendMessage(ContextTask task) {
		SaveDataExecutor executor;
		// The executor is created once on first use, under the class lock so concurrent callers
		// share one instance.
		synchronized (SaveDataExecutor.class) {
			if (SaveDataExecutor.instance == null) {
				SaveDataExecutor.instance = new SaveDataExecutor();
			}
			executor = SaveDataExecutor.instance;
		}
		Class<?> taskClass = task.getClass();
		// Non-static inner task classes are rejected because they hold a reference to their
		// enclosing object, which would travel with the posted runnable.
		if (taskClass.isMemberClass() && !Modifier.isStatic(taskClass.getModifiers())) {
			throw new IllegalStateException("This must be a static inner member class");
		}
		SessionExecutionManager.beginSession();
		Context applicationContext = getApplicationContext();
		// Only the application context is passed, not this activity.
		executor.handler.post(new SaveDataExecutor.SaveRunnable(applicationContext, task));
	}

	/** Leaves the app: the task goes to the background, the screen stays as it is. */
	public void exitApp() {
		moveTaskToBack(true);
	}

	/** Shows short messages to the user (as a toast). */
	public Messenger getMessenger() {
		return new Messenger(this);
	}

	public static class Messenger {
		public final Context context;

		public Messenger(Context context) {
			this.context = context;
		}

		public void show(String message) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs under the manager's lock; a null caller means this activity, and the caller is recorded
	 * as the owner of the dialog it opens.
	 */
	public void showDialogFor(DataHost callerActivity, int dialogType, int dialogSubType, Object... args) {
		DialogManagerBase dialogManager = this.dialogManager;
		if (callerActivity == null) {
			callerActivity = this;
		}
		DialogManager manager = (DialogManager) dialogManager;
		synchronized (manager) {
			Logger.trace();
			if (dialogType == -7) {
				// An alert already on screen gets the new message appended instead
				MessageDialog alertDialog = (DialogManager.AlertDialog) manager.fragments.get(-7);
				if (alertDialog != null) {
					CharSequence currentMessage = alertDialog.alertMessage;
					if (currentMessage != null) {
						CharSequence newMessage = (CharSequence) args[0];
						// Text already present is not appended again; otherwise it is joined
						// directly, so "A." and "B." become "A.B.", and the stored copy is
						// trimmed.
						if (TextUtils.indexOf(currentMessage, newMessage) == -1) {
							CharSequence combined = TextUtils.concat(currentMessage, newMessage);
							alertDialog.alertMessage = MobileFormsUtils.trim(combined);
							alertDialog.messageView.setText(combined);
						}
					}
					return;
				}
			}
			if (dialogType == -11 && dialogSubType == -4) {
				// An open edit dialog only gets its text updated
				TextInputDialog editDialog = (DialogManager.EditDialogEx) manager.fragments.get(-11);
				if (editDialog != null) {
					// For this edit update args[1] carries the new text; a null text leaves the
					// open dialog unchanged.
					String text = (String) args[1];
					if (text != null) {
						editDialog.value = text;
						editDialog.populateText();
					}
					return;
				}
			}
			// Any dialog of the same type is dismissed before a new one is made, so each type has
			// at most one instance registered.
			manager.dismiss(dialogType);
			FragmentContainer dialog = null;
			String tag;
			switch (dialogType) {
				case -15:
					dialog = new DialogManager.SearchableListDialogFactory().create(dialogSubType, args);
					tag = "mcm:listWithSearchDialog";
					break;
				case -14:
					dialog = new DialogManager.SingleSelectionDialogFactory().create(dialogSubType, args);
					tag = "mcm:singleSelectionDialog";
					break;
				case -13:
					dialog = new DialogManager.MultiSelectionDialogFactory().create(dialogSubType, args);
					tag = "mcm:multiSelectionDialog";
					break;
				case -12:
					dialog = new DialogManager.SignatureDialogFactory().create(dialogSubType, args);
					tag = "mcm:signatureDialog";
					break;
				case -11:
					dialog = new DialogManager.EditDialogExFactory().create(dialogSubType, args);
					tag = "mcm:editDialogEx";
					break;
				// Unknown types, like -10, leave dialog null, so nothing is shown and the
				// "Fragment not created" warning is logged.
				default:
					Logger.info("DialogFragments", "Unknown dialog type " + dialogType);
					// falls through
				case -10:
					tag = null;
					break;
				case -7:
					dialog = new DialogManager.AlertDialogFactory().create(dialogSubType, args);
					tag = "mcm:alertDialog";
					break;
				case -6:
					dialog = new DialogManager.EditDialogFactory().create(dialogSubType, args);
					tag = "mcm:editDialog";
					break;
				case -5:
					dialog = new DialogManager.DateTimeDialogFactory().create(dialogSubType, args);
					tag = "mcm:dateTimeDialog";
					break;
				case -4:
					dialog = new DialogManager.SpinnerDialogFactory().create(dialogSubType, args);
					tag = "mcm:spinnerDialog";
					break;
				case -3:
					dialog = new DialogManager.ExceptionDialogFactory().create(dialogSubType, args);
					tag = "mcm:exceptionDialog";
					break;
				case -2:
					dialog = new DialogManager.ProgressDialogFactory().create(dialogSubType, args);
					tag = "mcm:progressDialog";
					break;
				case -1:
					dialog = new DialogManager.ListDialogFactory().create(dialogSubType, args);
					tag = "mcm:listDialog";
					break;
			}
			try {
				if (dialog != null) {
					manager.fragments.put(dialogType, dialog);
					dialog.show(manager.fragmentManager, tag);
					// Progress dialogs are kept out of the caller map; all other shown types
					// record which host opened them.
					if (dialogType != -2) {
						DialogManager.dialogs.put(dialogType, callerActivity);
					}
				} else {
					Logger.warn("DialogFragments", "Fragment not created");
				}
			} catch (Exception e) {
				Logger.error("DialogFragments", "Exception in showing dialog", e);
			}
		}
	}

	@Override
	public void showDialog(int dialogType, int dialogSubType, Object... args) {
		showDialogFor(this, dialogType, dialogSubType, args);
	}

	@Override
	public void dismissMCommonsDialog(int dialogType) {
		dialogManager.dismiss(dialogType);
	}

	@Override
	public final boolean isActive() {
		// False once onDestroy has run or once finishing has started.
		return !destroyed && !isFinishing();
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public final boolean handleAsyncData(Bundle data, int eventId, Response result) {
		return handleMessage(this, data, eventId, result);
	}

	public boolean handleDialogEvent(DataHost dataHost, int dialogType, int dialogSubType, Object data) {
		// For the exception dialog, the subtype is resent as the task parameter to retry the
		// failed request, with a retry message shown.
		if (dialogType == -3) {
			taskRunner.execute(dataHost, true, getResources().getString(Strings.retrying_message), dialogSubType);
			return true;
		} else {
			if (dialogType == -7) {
				if (dialogSubType == -2147483647 && "OK".equals(data)) {
					application.logout();
					return true;
				}
			}
		}

		return false;
	}
}
