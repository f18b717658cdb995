/*
 * Holds per-user session state on top of the common Session: a shared static instance, display
 * settings, list positions and the currently selected visit, plot, issue, meter reading,
 * inspection item and history, location, development and signature. PropertyForwarder passes any
 * property change it receives on through the session's own pCSupport, so listeners registered with
 * the session receive events from whatever object the forwarder is attached to.
 */
package com.belroren.mcare.controller.datahandling;

import com.belroren.mcare.model.Development;
import com.belroren.mcare.model.InspectionHistory;
import com.belroren.mcare.model.InspectionItem;
import com.belroren.mcare.model.Issue;
import com.belroren.mcare.model.Location;
import com.belroren.mcare.model.MeterReading;
import com.belroren.mcare.model.Plot;
import com.belroren.mcare.model.Signature;
import com.belroren.mcare.model.Visit;
import com.belroren.mcommons.controller.datahandling.Session;
import com.belroren.mcommons.model.User;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class McareSession extends Session {

	public static final long serialVersionUID = 7L;

	public static McareSession instance;

	public boolean mShowActualLocations;

	public int mVisitSpan;

	/**
	 * Both positions start at -1 before any list position is chosen.
	 */
	public int position = -1;
	public int inspectionItemPosition = -1;

	public Visit currentVisit;
	public Plot currentPlot;
	public Issue currentIssue;
	public MeterReading currentMeterReading;
	public InspectionItem currentInspectionItem;
	public InspectionHistory currentInspectionHistory;
	public Location currentLocation;
	public Development currentDevelopment;
	public Signature signature;

	public McareSession(String theUUID, long theExpirationSeconds, User theUser) {
		super(theUUID, theExpirationSeconds, theUser);
	}

	public class PropertyForwarder implements PropertyChangeListener {
	    @Override
        public void propertyChange(PropertyChangeEvent thePCE) {
	        // Fires the received event again, unchanged, through the outer session's support
	        // object; being an inner class is what gives it access to pCSupport.
	        pCSupport.firePropertyChange(thePCE);
        }
    }
}
