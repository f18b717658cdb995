/*
 * Specializes the shared info fragment, building its base with the flag false.
 */
package com.belroren.mcommons.activity;

public class InfoFragment extends app.base.ui.InfoFragment {

    public InfoFragment() {
        super(false);
    }
}
