/*
 * Base bottom-sheet dialog that reads its title from the arguments in onCreate, shows it in
 * onViewCreated and opens the sheet at full height when the dialog appears. The title must be set
 * in onCreate because onViewCreated reads it. Clicks on the OK and cancel views reach
 * onDialogResult through ButtonClickListener with a positive or negative button code. Subclasses
 * override onDialogResult and onDialogDismissed, which do nothing here.
 */
package app.base.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public abstract class BaseDialogFragment<T> extends BottomSheetDialogFragment {
    public CharSequence title;

    /**
     * Holds the dialog and a payload for one button; a click on a view whose id is neither OK nor
     * cancel does nothing.
     */
    public static class ButtonClickListener<D extends BaseDialogFragment<S>, S> implements View.OnClickListener {
        public final D dialog;
        public final S data;

        public ButtonClickListener(D dialog, S data) {
            this.dialog = dialog;
            this.data = data;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.dialog_ok) {
                this.dialog.onDialogResult(this.data, DialogInterface.BUTTON_POSITIVE);
            } else if (id == R.id.dialog_cancel) {
                this.dialog.onDialogResult(this.data, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NO_TITLE, 0);
        // Arguments are used without a null check, so every instance must be created with an
        // arguments bundle.
        Bundle arguments = getArguments();
        // getInt returns 0 when "titleRes" is absent, so 0 means no resource and the "title" text
        // is used; if that is also absent, the title stays null.
        int titleRes = arguments.getInt("titleRes");
        if (titleRes != 0) {
            this.title = getString(titleRes);
        } else {
            this.title = arguments.getCharSequence("title");
        }
    }

    public void onDialogDismissed(T item) {
    }

    public void onDialogResult(T item, int which) {
    }

    /**
     * Hides the dialog for FragmentContainer; state loss is allowed because a dismiss may come
     * after the host saved its state.
     */
    public void hide() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // A null or empty title leaves the title view in its layout state.
        if (!TextUtils.isEmpty(this.title)) {
            TextView textView = (TextView) view.findViewById(R.id.mcm_dialog_title);
            textView.setVisibility(View.VISIBLE);
            textView.setText(this.title);
        }
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // Expands the bottom sheet to its full height once shown.
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The sheet container inside the BottomSheetDialog; the listener is set only
                    // when getDialog() is non-null, as in a fragment shown as a dialog.
                    FrameLayout frameLayout = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    ViewGroup coordinatorLayout = (CoordinatorLayout) frameLayout.getParent();
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(frameLayout);
                    // Setting the peek height to the sheet's current height makes even the
                    // collapsed state show the whole content.
                    behavior.setPeekHeight(frameLayout.getHeight());
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // Asks the coordinator's parent for a new layout pass so the new peek height
                    // and state are applied.
                    coordinatorLayout.getParent().requestLayout();
                }
            });
        }
    }
}
