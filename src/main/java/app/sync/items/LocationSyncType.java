package app.sync.items;

import app.base.ui.AppConfig;
import app.comm.session.BaseSource;

public class LocationSyncType extends BaseSource {

    // The configuration flag is read, but location events stay switched off.
    public final boolean enabled = AppConfig.LOCATION_ENABLED && false;

    /**
     * Returns 1 only when enabled is true. With enabled forced to false, this always returns 0.
     */
    @Override
    public int getVersion() {
        return enabled ? 1 : 0;
    }

    @Override
    public String[] getColumns() {
        return new String[]{"M1xLocation"};
    }

    @Override
    public String getSourceName() {
        return "LocationEvents";
    }
}
