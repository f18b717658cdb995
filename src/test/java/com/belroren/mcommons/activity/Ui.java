package com.belroren.mcommons.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/** Small screen helpers for the account-screen tests. */
final class Ui {

    private Ui() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own dialog (mcm:alertDialog, mcm:exceptionDialog, ...) shown by the screen. */
    static Fragment dialog(FragmentActivity activity, String tag) {
        idle();
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog;
    }

    /** Taps OK of the app's alert dialog. */
    static void confirm(FragmentActivity activity) {
        dialog(activity, "mcm:alertDialog").getView().findViewById(com.belroren.mcare.R.id.dialog_ok).performClick();
        idle();
    }
}
