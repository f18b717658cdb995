package com.belroren.mcommons.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import java.util.function.BooleanSupplier;

/** Small screen helpers for the account-screen tests. */
final class Ui {

    private Ui() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background requests run on real threads). */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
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
