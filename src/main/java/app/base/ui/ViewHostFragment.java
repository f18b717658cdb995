/*
 * Fragment base bound to a BaseActivity host that is set in onAttach and cleared in onDetach.
 * onCreate adds a weak reference to this fragment to the host's listener list and onDestroy
 * removes it, so both need the host to be attached. Actions go to the activity, then to this
 * fragment, then to the activity's default handler. getParentHost uses the fragment's tag to find
 * the matching fragment under the parent fragment or the current activity. The list position
 * survives recreation through the saved instance state.
 */
package app.base.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.R;
import app.comm.session.CommunicationHelper;
import app.comm.session.ContextTask;
import app.comm.session.DataException;
import app.comm.session.Response;
import app.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Fragment base that forwards DataHost calls to its host activity. When detached, each call logs
 * and falls back to null, false or the current activity.
 */
public abstract class ViewHostFragment<T extends BaseActivity<?, ?>> extends Fragment implements DataHost {
    /**
     * Null before onAttach and after onDetach; each forwarding method tests it before use.
     */
    public T host;
    /**
     * Restored from "position" in the saved state, defaulting to 0, and written back in
     * onSaveInstanceState.
     */
    public int position;
    /**
     * Copied from getTag() in onCreate; stays null when the transaction set no tag.
     */
    public String fragmentTag;
    /**
     * Set true at the start of onDestroy and false at the end of onCreate; isActive reads it.
     */
    public boolean destroyed;

    public final boolean checkOrRequestPermission(String permission, int requestCode) {
        // Returns true only when the permission is granted. Otherwise it requests the permission
        // with requestCode and returns false, so the result must be handled in the permission
        // callback.
        if (this.host == null) {
            logNotAttached("checkOrRequestPermission");
            return false;
        } else if (ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            requestPermissions(new String[]{permission}, requestCode);
            return false;
        }
    }

    public final void logNotAttached(String methodName) {
        Logger.info("BaseFragment", "Fragment " + this + " not attached calling " + methodName + "()");
    }

    @Override
    public void fetchData(boolean flag, Object... args) {
        T activity = this.host;
        if (activity != null) {
            activity.showLoading(this, flag, null, args);
        } else {
            logNotAttached("fetchData");
        }
    }

    public void fetchDataWithLoading(boolean showLoading, Object... args) {
        T activity = this.host;
        if (activity != null) {
            String message = null;
            if (showLoading) {
                // The message stays null unless showLoading is true.
                message = activity.getResources().getString(R.string.loading_message);
            }
            TaskQueue taskRunner = activity.taskRunner;
            Boolean flag = Boolean.FALSE;
            // The FetchTask is built and executed while holding the task queue's monitor; the
            // second argument is always false here and the last is always true.
            synchronized (taskRunner) {
                taskRunner.new FetchTask(this, flag, message, args, true).execute();
            }
            return;
        }
        logNotAttached("fetchData");
    }

    public CommunicationHelper<?> getCommHelper() {
        T activity = this.host;
        if (activity != null) {
            return activity.presenter;
        }
        // Detached fragments use the current activity's presenter.
        logNotAttached("getCommHelper");
        return AppConfig.currentActivity.presenter;
    }

    // Resolves the host matching this fragment's tag, falling back to the current activity.
    @Override
    public final DataHost getParentHost() {
        DataHost parentHost;
        String tag = this.fragmentTag;
        // Without a tag there is nothing to look up, so events go to the current activity.
        if (tag != null) {
            // The parent fragment must implement DataHost or this cast fails; with no parent
            // fragment, the current activity's children are searched.
            DataHost dataHost = (DataHost) getParentFragment();
            if (dataHost == null) {
                parentHost = AppConfig.currentActivity.findChildFragment(this.fragmentTag);
            } else {
                // An inactive parent is skipped one level: its own parent host is searched
                // instead.
                if (!dataHost.isActive()) {
                    dataHost = dataHost.getParentHost();
                }
                parentHost = dataHost.findChildFragment(this.fragmentTag);
            }
        } else {
            parentHost = null;
        }
        if (parentHost == null) {
            Logger.info("BaseFragment", "New fragment not present, event will be redirect to the current activity");
        }
        // Both the tagless case and a failed lookup end at the current activity.
        return parentHost == null ? AppConfig.currentActivity : parentHost;
    }

    @Override
    public ViewHostFragment<?> findChildFragment(String tag) {
        // A fragment found under this tag that is not a ViewHostFragment makes this cast throw.
        return (ViewHostFragment<?>) getChildFragmentManager().findFragmentByTag(tag);
    }

    // Lets the activity, then this fragment, handle the action before the activity's default handling.
    @Override
    public final void takeAction(int action, int which, Object data) {
        T activity = this.host;
        if (activity != null) {
            // Each step runs only when the one before returned false, so a true result from
            // handleDialogEvent stops both later steps.
            if (!activity.handleDialogEvent(this, action, which, data) && !handleAction(action, which, data)) {
                this.host.handleAction(action, which, data);
            }
        } else {
            logNotAttached("takeActionMaster");
        }
    }

    @Override
    public final boolean isActive() {
        return !this.destroyed && !isRemoving() && isAdded();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unchecked cast; the host activity must really be of type T.
        this.host = (T) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            this.position = bundle.getInt("position", 0);
        }
        String tag = getTag();
        if (tag != null) {
            this.fragmentTag = tag;
        } else {
            // Without a tag, fragmentTag stays null and getParentHost sends events to the current
            // activity.
            Logger.error("BaseFragment", "Fragment tag not available, your need to set the tag in the fragment transaction.", null);
        }
        // initListeners runs before the add so the listener list exists; this needs the host set
        // by onAttach.
        this.host.initListeners();
        this.host.listeners.add(new WeakReference<>(this));
        this.destroyed = false;
    }

    @Override
    public void onDestroy() {
        this.destroyed = true;
        this.host.initListeners();
        T activity = this.host;
        // Finds the first weak reference that still points to this fragment, skipping cleared
        // ones; removal waits until the loop ends so the list is not changed during iteration.
        Iterator<WeakReference<DataHost>> it = activity.listeners.iterator();
        WeakReference<DataHost> reference;
        while (true) {
            if (!it.hasNext()) {
                reference = null;
                break;
            }
            reference = it.next();
            DataHost dataHost = reference.get();
            if (dataHost != null && dataHost.equals(this)) {
                break;
            }
        }
        // When no entry matches, the loop leaves reference null and the list is unchanged.
        if (reference != null) {
            activity.listeners.remove(reference);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, the forwarding methods only log and return their fallback.
        this.host = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("position", this.position);
    }

    @Override
    public boolean handleAsyncData(Bundle bundle, int requestCode, Response response) {
        T activity = this.host;
        if (activity != null) {
            return activity.handleMessage(this, bundle, requestCode, response);
        }
        logNotAttached("handleAsyncData");
        return false;
    }

    @Override
    public void sendMessage(ContextTask task) {
        T activity = this.host;
        if (activity != null) {
            activity.sendMessage(task);
        } else {
            logNotAttached("saveData");
        }
    }

    @Override
    public void navigateTo(Class<?> target, boolean flag) {
        ((BaseActivity) getContext()).navigateTo(target, flag);
    }

    @Override
    public Response fetchFromComm(Object... args) {
        DataHost dataHost = this.host;
        if (dataHost != null) {
            // The host is used through its DataHost interface, so the activity's own fetchFromComm
            // does the work.
            return dataHost.fetchFromComm(args);
        }
        logNotAttached("fetchFromComm");
        return null;
    }

    @Override
    @Deprecated
    public void saveDataLegacy(Object... args) {
        T activity = this.host;
        if (activity != null) {
            activity.executeTask(this, args);
        } else {
            logNotAttached("saveData");
        }
    }

    @Override
    public Response saveToComm(Object... args) {
        T activity = this.host;
        if (activity != null) {
            return activity.saveToComm(args);
        }
        logNotAttached("saveToComm");
        return null;
    }

    public void submitData(Object... args) {
        T activity = this.host;
        if (activity != null) {
            activity.taskRunner.submit(this, args);
        } else {
            logNotAttached("submitData");
        }
    }

    @Override
    public void submitToComm(Object... args) {
        DataHost dataHost = this.host;
        if (dataHost != null) {
            dataHost.submitToComm(args);
        } else {
            logNotAttached("submitToComm");
        }
    }

    @Override
    public void dismissMCommonsDialog(int dialogId) {
        T activity = this.host;
        if (activity != null) {
            activity.dialogManager.dismiss(dialogId);
        } else {
            logNotAttached("dismissMCommonsDialog");
        }
    }

    @Override
    public void showDialog(int dialogId, int code, Object... args) {
        T activity = this.host;
        if (activity != null) {
            activity.showDialogFor(this, dialogId, code, args);
        } else {
            logNotAttached("showMCommonsDialog");
        }
    }

    @Override
    public Context getContext() {
        T activity = this.host;
        if (activity != null) {
            return activity;
        }
        logNotAttached("getContext");
        // Returns the current activity rather than null when detached.
        return AppConfig.currentActivity;
    }

    @Override
    public boolean canHandle(int code, boolean flag) {
        // Default answers: this fragment handles no code, and every event gets priority 0 unless a
        // subclass overrides these.
        return false;
    }

    @Override
    public int getEventPriority(int code, DataException exception) {
        return 0;
    }
}
