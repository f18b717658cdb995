/*
 * Runs the meter-readings screen, switching between a list of readings and a single-reading editor
 * inside one container. It also reconfigures the edit and add toolbars and a floating photo button
 * to match. onCreate binds the views, reads fromComplete and the starting tag, loads the
 * application's current meter reading, then calls showFragment, which swaps fragments and records
 * the tag in the base class's currentFragmentTag. Back presses go to the shown fragment unless
 * fromComplete is set.
 */
package com.belroren.mcare.inspection.meter_readings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ui.VisitLoaderActivity;
import app.inspection.history.MeterReadingFragment;
import app.inspection.history.MeterReadingListFragment;
import app.photos.PhotoListHost;
import app.issue.ui.BackRequestListener;
import app.comm.session.Response;
import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcommons.image.widget.PhotoListFloatingActionButton;

public class InspectionMeterReadingsActivity extends VisitLoaderActivity implements PhotoListHost {
    public MeterReading meterReading;
    public Toolbar editToolbar;
    public Toolbar addToolbar;
    public PhotoListFloatingActionButton photoAddFab;
    /**
     * When true, back presses run the inherited behaviour; when false they are forwarded to the
     * shown fragment. The value is kept across recreation in the saved-state bundle.
     */
    public boolean fromComplete;

    @Override
    public PhotoListFloatingActionButton getPhotoListButton() {
        return photoAddFab;
    }

    @Override
    public Response fetchFromComm(Object... objects) {
        return null;
    }

    @Override
    public void showMessage(String message) {
        getSupportActionBar().setSubtitle(message);
    }

    /**
     * The edit toolbar must be installed before the subtitle and up button are set, because both
     * act on getSupportActionBar. The subtitle shows the current visit's mReference.
     */
    public final void showEditToolbar( String title) {
        editToolbar.setVisibility(View.VISIBLE);
        editToolbar.setTitle(title);
        addToolbar.setVisibility(View.GONE);
        setSupportActionBar(editToolbar);
        showMessage(application.getCurrentVisit().mReference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // With fromComplete false, only a BackRequestListener fragment receives the press and
        // otherwise it is dropped; with it true, super.onBackPressed runs.
        if (!fromComplete)
        {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(currentFragmentTag);

            //check if fragment is instance of BackRequestListener
            if (!(fragment instanceof BackRequestListener)) {
                return;
            }

            // propagate back request to a fragment in order to let it
            // decide what to do
            ((BackRequestListener) fragment).onBackRequested();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups, and the toolbars and photoAddFab must be
        // bound before showFragment uses them.
        setContentView(R.layout.activity_with_add_edit_toolbar);
        editToolbar = findViewById(R.id.edit_toolbar_id);
        addToolbar = findViewById(R.id.add_toolbar_id);
        photoAddFab = (PhotoListFloatingActionButton) findViewById(R.id.photo_add_fab);
        String fragmentTag;
        // restore fragment's state
        if (savedInstanceState == null) {
            Bundle extras = this.getIntent().getExtras();

            if (extras != null) {
                //New invocation requested
                fragmentTag = extras.getString("CURRENT_FRAGMENT_TAG_KEY");
                currentFragmentTag = fragmentTag;
                fromComplete = extras.getBoolean("fromCompleteTagKey");
            }
        }else
        {
            fromComplete = savedInstanceState.getBoolean("fromCompleteTagKey");
        }
        // Loaded after the state branch and before the first showFragment; the editor case reloads
        // it again when shown.
        meterReading = application.getCurrentMeterReading();

        fragmentTag = currentFragmentTag;
        // A null or empty tag, for example a launch without CURRENT_FRAGMENT_TAG_KEY, opens
        // MeterReadingListFragment titled meter_reading_label.
        if (fragmentTag != null && !fragmentTag.isEmpty())
        {
            showFragment(currentFragmentTag);
        }
        else
        {
            showFragment("MeterReadingListFragment");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("fromCompleteTagKey", fromComplete);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the action bar is shown again each time the activity returns to
        // the foreground.
        getSupportActionBar().show();
    }

    public void showFragment(String fragmentTag) {
        FragmentManager fm = getSupportFragmentManager();
        // A fragment already attached under this tag is reused; a new one is built only when the
        // lookup returns null.
        Fragment current = fm.findFragmentByTag(fragmentTag);
        FragmentTransaction transaction = fm.beginTransaction();
        switch (fragmentTag) {
            case "MeterReadingListFragment":
                //MeterReading
                photoAddFab.hide();
                if (current == null) {
                    current = new MeterReadingListFragment();
                }
                showEditToolbar(getResources().getString(R.string.meter_reading_label));
                break;
            case "InspectionMeterReadingWithPhotosFragment":
                photoAddFab.show();
                //MeterReadingWithPhotos
               this.meterReading = application.getCurrentMeterReading();
                // A saved reading gets the edit toolbar and an editor for that reading. No
                // reading, or an unsaved one, gets the add toolbar and an editor built with null.
                if(this.meterReading != null && this.meterReading.isSaved()) {
                    showEditToolbar(getResources().getString(R.string.edit_meter_reading_label));
                }
                else
                {
                    editToolbar.setVisibility(View.GONE);
                    addToolbar.setVisibility(View.VISIBLE);
                    // The add toolbar carries its own title TextView set to
                    // add_meter_reading_label, so the action bar title is hidden below.
                    TextView title = (TextView) MobileFormsUtils.requireView(addToolbar, R.id.title);
                    title.setText(getResources().getString(R.string.add_meter_reading_label));
                    setSupportActionBar(addToolbar);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                if (current == null) {
                    if( this.meterReading != null && this.meterReading.isSaved()){
                        current = MeterReadingFragment.newInstance(this.application,this.meterReading);
                    }
                    else{
                        current = MeterReadingFragment.newInstance(this.application,null);
                    }

                }
                break;
        }
        transaction.replace(R.id.container, current, fragmentTag);
        // The tag is recorded before commit so that onBackPressed and a recreated onCreate find
        // the fragment just shown.
        currentFragmentTag = fragmentTag;
        transaction.commit();
    }
}
