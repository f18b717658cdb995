package com.belroren.mcommons.activity;

import core.mobile.common.base.BaseInfoFragment;

public class InfoFragment extends BaseInfoFragment {

    public InfoFragment() {
        super(false);
    }
}
