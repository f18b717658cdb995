package com.belroren.mcommons.resources;

/**
 * View ids of the image viewer: the ids of {@code com.belroren.mcare.R.id}, under the names the code uses.
 */
public final class ViewRes {

    public static final int mcm_activity_content = com.belroren.mcare.R.id.mcm_activity_content;

    private ViewRes() {
    }
}
