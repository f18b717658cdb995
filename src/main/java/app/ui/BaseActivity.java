/*
 * Abstract activity base that keeps screen state across recreation and ties location updates and
 * session checks to the activity lifecycle. onCreate restores the fragment tag that
 * onSaveInstanceState writes and loads four slide animations for subclasses to use. onStart asks
 * for fine-location permission at most once per process and starts location updates when the
 * permission is held. onRequestPermissionsResult starts them after a grant, and onStop stops them.
 * onResume shows a dialog when the session is invalid or expired, then clears notification 1.
 * handleAction and submitToComm do nothing here.
 */
package app.ui;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.resources.Strings;
import app.sync.CommunicationHelper;
import app.m1x.submit.WebServiceConsumer;

import com.belroren.mcare.R;
import com.belroren.mcare.application.McareApplication;
import com.belroren.mcommons.location.LocationService;

public abstract class BaseActivity extends app.base.ui.BaseActivity<CommunicationHelper, McareApplication>
{
    /**
     * Static, so it is shared by every screen built on this class: once any of them has asked for
     * location permission, later onStart calls never ask again while the process lives.
     */
    public static boolean permissionRequested = false;
    public String currentFragmentTag = null;
    public Animation slideDownAndShow;
    public Animation slideUpAndHide;
    public Animation slideDownAndHide;
    public Animation slideUpAndShow;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String message = "MainActivity.onCreate() start: " + this;
        if (savedInstanceState != null)
        {
            // Same key as onSaveInstanceState writes; on a first launch the bundle is null and the
            // tag stays null.
            currentFragmentTag = savedInstanceState.getString("CURRENT_FRAGMENT_TAG_KEY");
        }

        slideDownAndShow = AnimationUtils.loadAnimation(this, R.anim.slide_down_and_show);
        slideUpAndHide = AnimationUtils.loadAnimation(this, R.anim.slide_up_and_hide);
        slideDownAndHide = AnimationUtils.loadAnimation(this, R.anim.slide_down_and_hide);
        slideUpAndShow = AnimationUtils.loadAnimation(this, R.anim.slide_up_and_show);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 1 is the request code onStart passes to requestPermissions; any other code goes to the
        // base class.
        if (requestCode == 1)
        {
            // An empty result array, as when the request is interrupted, counts as denied.
            boolean granted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (granted)
            {
                LocationService.startLocationUpdates(this);
            }
        } else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both values are read before any revalidation. An invalid session only needs
        // isSessionValid to fail to show the dialog. An active session also fails when there is
        // no network.
        boolean sessionIsInvalid = (application.session != null && application.session.isInvalid());
        boolean sessionActive = application.isSessionActive();

        if (sessionIsInvalid)
        {
            if (!application.isSessionValid())
            {
                showDialogFor(this, -7, -1, getString(Strings.session_not_valid), Boolean.TRUE);
            }
        } else
        {
            if (sessionActive)
            {
                if (!WebServiceConsumer.isNetworkConnected() || !application.isSessionValid())
                {
                    showDialogFor(this, -7, -1, getString(Strings.session_expired), Boolean.TRUE);
                }
            }
        }

        NotificationManager notificationManager = (NotificationManager) application.getSystemService(NOTIFICATION_SERVICE);
        // Removes the notification posted with no tag and id 1 each time a screen built on this
        // class resumes.
        notificationManager.cancel(null, 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("CURRENT_FRAGMENT_TAG_KEY", currentFragmentTag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the menu be shown, but nothing is added to it here.
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        boolean granted = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            granted = false;
            if (!permissionRequested)
            {
                permissionRequested = true;
                // When the request is made here, updates are started later by
                // onRequestPermissionsResult, because granted is already false.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }

        if (granted)
        {
            LocationService.startLocationUpdates(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops the updates that onStart or onRequestPermissionsResult started.
        LocationService.stopLocationUpdates(this);
    }

    @Override
    public boolean handleAction(final int action, final int resultCode, final Object data)
    {
        // No action handle by default
        return false;
    }

    public boolean isSessionActive()
    {
        // True while the shared counter in SessionExecutionManager is above zero.
        return app.base.ui.SessionExecutionManager.activeCount.get() > 0;
    }

    @Override
    public void submitToComm(Object... data)
    {
        // No action handle by default
    }

    public void showMessage(String message)
    {
        getMessenger().show(message);
    }
}
