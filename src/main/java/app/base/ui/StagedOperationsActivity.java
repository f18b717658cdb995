package app.base.ui;

import android.os.Bundle;

import app.comm.session.CommunicationHelper;

/**
 * Operations screen run in two stages: first the configuration steps, then (configLoaded set)
 * the data steps; onOperationsDone follows the last data step.
 */
public abstract class StagedOperationsActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends OperationsActivity<T, U> {
    public boolean configLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            configLoaded = savedInstanceState.getBoolean("configLoaded");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("configLoaded", configLoaded);
    }

    /** One step of the list: its request id and the label shown while it runs. */
    public static class Step extends OperationsActivity.Operation {
        public Step(int id, int labelRes) {
            super(id, labelRes);
        }
    }
}
