/*
 * Keeps the application-wide state of the mcare screens in a shared session object, and reads
 * feature flags and limits from the server configuration. Each setter writes one session field and
 * then fires a change event with an empty name and null values on the session's change support, so
 * listeners re-read the state. setCurrentVisit also forwards the current visit's own change events
 * to the session, keeping a forwarder attached to that visit alone. On start it initialises the
 * date-time backport and refreshes the last known location when location permission is granted.
 * notifyVisitUpdates replaces any update alert on the foreground activity.
 */
package com.belroren.mcare.application;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.base.ui.AppConfig;
import app.logging.Logger;
import app.model.SearchCriteria;
import app.support.AppUtilsKt;
import app.base.ui.BaseActivity;
import com.jakewharton.threetenabp.AndroidThreeTen;

import com.belroren.mcare.R;
import com.belroren.mcare.controller.datahandling.McareSession;
import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.Plot;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.model.User;

import app.comm.session.Config;
import com.belroren.mcare.service.McareFetchUpdatesService;

public class McareApplication extends AppConfig<McareSession> {

    /**
     * Reset to false by endSession, and gates notifyVisitUpdates, so no update alert is shown
     * without a live session.
     */
    public boolean alertsEnabled;
    public SearchCriteria searchCriteria;
    public int pendingSyncCount;
    /**
     * The visit that visitForwarder is attached to, kept so that the forwarder can be detached
     * when the current visit changes.
     */
    private Visit forwardedVisit;
    private McareSession.PropertyForwarder visitForwarder;

    @Override
    public void endSession() {
        // Cleared before the superclass ends the session, so no alert can be raised for a session
        // being torn down.
        alertsEnabled = false;
        super.endSession();
    }

    @Override
    public void updateSession(User authData) {
        super.updateSession(authData);
        // The session is resumed after the user data is applied, so the resumed session carries
        // the new user.
        resumeSession();
    }

    /**
     * Installs this application's session as the process session unless that is done already.
     */
    public void prepareSession() {
        // Compares identity, not equality, so only a different session object triggers a resume.
        if (McareSession.instance != session) {
            resumeSession();
        }
    }

    public Location getCurrentLocation() {
        return session.currentLocation;
    }

    public InspectionItem getCurrentInspectionItem() {
        return session.currentInspectionItem;
    }

    public Issue getCurrentIssue() {
        return session.currentIssue;
    }

    public MeterReading getCurrentMeterReading() {
        return session.currentMeterReading;
    }

    public Visit getCurrentVisit() {
        return session.currentVisit;
    }

    public long getCurrentVisitId() {
        final Visit currentVisit = session.currentVisit;
        // Returns -1 when no visit is held. After setCurrentVisit(null), for example, this yields
        // -1, so callers must read the id before clearing the visit.
        return currentVisit != null ? currentVisit.mId : -1L;
    }

    public int getKco() {
        // Requires a current user; it reads the user's field directly.
        return getCurrentUser().kco;
    }

    public String getPhotoMaxHeight() {
        // These photo limits stay strings, so parsing them and handling a missing value is up to
        // the caller.
        return getConfigString("CCPHOTOMAXHEIGHT", null);
    }

    public String getPhotoMaxNumber() {
        return getConfigString("CCPHOTOMAXNUMBER", null);
    }

    public String getPhotoMaxWidth() {
        return getConfigString("CCPHOTOMAXWIDTH", null);
    }

    /**
     * Questionnaire code configured under the key for the development, "" when none is set.
     */
    public String findSurveyCode(String key, String developmentNumber) {
        Config config;
        // The lock covers only the map lookup, and resolving the development number happens
        // outside it.
        synchronized (configMap) {
            config = configMap.get(key);
        }
        // A missing key yields "", not null, so callers can compare the result without a null
        // check.
        return config == null ? "" : config.resolve(developmentNumber);
    }

    public int getVisitSpan() {
        return session.mVisitSpan;
    }

    public boolean isAddCallAllowed() {
        return getConfigBoolean("CCALLOWADDCALL", null);
    }

    @Override
    public void clearAllData() {
        super.clearAllData();
    }

    public boolean isSubmitDocWithM1xRef() {
        // The configuration flag is only consulted when the version check fails, because || stops
        // at the first true operand.
        return isVersionSupported(12, 1) ||
                getConfigBoolean("CCSUBMITDOCWITHM1XREF", null);
    }

    public boolean isStampPhotoGps() {
        return getConfigBoolean("CCSTAMPPHOTOGPS", null);
    }

    public boolean isStampPhoto() {
        return getConfigBoolean("CCSTAMPPHOTO", null);
    }

    public void setCurrentDevelopment(Development development) {
        session.currentDevelopment = development;
    }

    @Override
    public String[] getExtraPreferenceKeys() {
        // A new array is built on every call, so callers may keep or change it freely.
        return new String[]{
                "OAVERSION",
                "CCVISITLISTTYPE",
                "CCVISTLISTNUMBEROFDAYS",
                "CCPASSALL",
                "CCABORTINSPECTION",
                "CCPHOTOMAXNUMBER",
                "CCPHOTOMANDATORY",
                "CCPHOTOMINNUMBER",
                "CCSTAMPPHOTO",
                "CCSTAMPPHOTOGPS",
                "CCTIMEINSIGNDESC",
                "CCDISPLAYTIMES",
                "CCQSURVEY",
                "CCQHS",
                "CCCOMPLETENEWISSUE",
                "CCADDNEWISSUE",
                "CCCALLNOTES",
                "HS/DEFISSP",
                "CCSHOWSALESSTATUS",
                "CCSUBJECTTO",
                "CCPHOTOMAXHEIGHT",
                "CCPHOTOMAXWIDTH",
                "CCINSTYPESISSUEREQUIRED",
                "CCSHAREAPPLOCATIONS",
                "CCALLOWADDCALL",
                "CCAUTOFAIL",
                "HS/INQUTASK",
                "CCGROUPSUBLOCATIONS",
                "CCNAONSUBLOCATIONHEADER",
                "CCINSPADDHOCISSUES",
                "CCINSPADDHOCTYPES",
                "CCRETAPLILOC",
                "CCETAREQUIRED",
                "CCISSUEPRIORINSPSTATUS",
                "CCINSFAILNOISSUEPASSFAIL",
                "CCISSUEPRIORITYCODESUBJECTO",
                "CCISSUEPRIORITYCODEFAILED",
                "CCMANDTRYISSUENOTES",
                "CCINSITEMDEFAULTFILTER",
                "CCSUBMITDOCWITHM1XREF",
        };
    }

    public void setCurrentInspectionItem(final InspectionItem inspectionItem) {
        session.currentInspectionItem = inspectionItem;
        // Every setter fires the same change event with an empty name and null values, so
        // listeners cannot tell which field changed and must re-read what they need.
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setCurrentIssue(final Issue issue) {
        session.currentIssue = issue;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setCurrentLocation(Location location) {
        session.currentLocation = location;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setCurrentMeterReading(final MeterReading meterReading) {
        session.currentMeterReading = meterReading;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setCurrentPlot(final Plot plot) {
        session.currentPlot = plot;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setCurrentVisit(final Visit visit) {
        // The field is set first, so the event fired at the end already sees the new visit.
        session.currentVisit = visit;
        // Detaching happens before attaching, so passing the same visit again still leaves exactly
        // one forwarder on it. Passing null leaves no forwarder attached anywhere.
        if (forwardedVisit != null) {
            forwardedVisit.pCSupport.removePropertyChangeListener(visitForwarder);
            forwardedVisit = null;
        }
        if( visit != null ) {
            // A single listener is kept, on the current visit only; the previous one is removed.
            visitForwarder = session.new PropertyForwarder();
            visit.pCSupport.addPropertyChangeListener(visitForwarder);
            forwardedVisit = visit;
        }
        // The event is fired even when the visit is cleared, so listeners also learn that no visit
        // is held.
        session.pCSupport.firePropertyChange("", null, null);
    }

    @Override
    public Intent getUpdateServiceIntent() {
        return new Intent(this, McareFetchUpdatesService.class);
    }

    public void setInspectionItemPosition(final int inspectionItemPosition) {
        session.inspectionItemPosition = inspectionItemPosition;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setPosition(final int position) {
        session.position = position;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setSignature(final Signature signature) {
        session.signature = signature;
        session.pCSupport.firePropertyChange("", null, null);
    }

    public void setVisitSpan(final int visitSpan) {
        session.mVisitSpan = visitSpan;
        session.pCSupport.firePropertyChange("", null, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The date-time backport is initialised first, before the early return below can skip the
        // rest.
        AndroidThreeTen.init(this);
        final boolean hasPermissions = AppUtilsKt.hasLocationPermission(this);
        // Without location permission, lastLocation keeps its previous value.
        if(!hasPermissions) {
            Logger.debug("BaseApplication", "No location permissions");
            return;
        }
        final LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final android.location.Location currentBestLocation =
                AppUtilsKt.getLastKnownBestLocation(locMan, lastLocation);
        // The previous lastLocation is passed into the helper and is kept when the helper finds
        // nothing.
        if(currentBestLocation != null) lastLocation = currentBestLocation;
    }

    public void notifyVisitUpdates(final int updateType) {
        if (alertsEnabled) {
            // Only an activity derived from BaseActivity can show the alert; any other foreground
            // activity gets nothing.
            if (AppConfig.currentActivity instanceof BaseActivity) {
                final BaseActivity currentActivity = (BaseActivity) AppConfig.currentActivity;
                // An existing update alert is always dismissed first. Only update type 1 shows a
                // new one, so type 2, for example, just removes the alert.
                currentActivity.dismissMCommonsDialog(-7);
                if (updateType == 1) {
                    currentActivity.showDialogFor(currentActivity, -7, -1, currentActivity.getString(R.string.alert_message_visit_updates), Boolean.TRUE);
                }
            }
        }
    }
}
