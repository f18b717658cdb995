/*
 * Builds, tracks and closes the app's dialog fragments, and routes each dialog's button and cancel
 * events to a DataHost picked by a fixed negative type code. Each factory turns a positional
 * Object[] into a fragment with an argument Bundle, choosing the form by argument count and
 * throwing IllegalArgumentException for any count it does not accept. Each dialog subclass finds
 * its host through the static getDialog using its own code. It usually asks that host to dismiss
 * it first and then, for buttons that produce a result, passes that result to takeAction. The
 * static dialogs registry maps codes to hosts and is shared by every DialogManager, while each
 * instance keeps its own fragments map; dismiss clears the entry in both.
 */
package app.base.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import app.logging.Logger;
import app.dialog.DateTimeOptions;
import app.dialog.EditOptions;
import app.dialog.ExceptionOptions;
import app.dialog.ExtendedEditDialog;
import app.dialog.ExtendedEditOptions;
import app.dialog.ListOptions;
import app.dialog.MessageDialog;
import app.dialog.MessageOptions;
import app.dialog.MultiSelectDialog;
import app.dialog.MultiSelectDialogContract;
import app.dialog.ProgressDialogFragment;
import app.dialog.ResultOptions;
import app.dialog.SignatureDialogContract;
import app.dialog.SingleSelectDialog;
import app.dialog.SingleSelectDialogContract;
import app.dialog.SpinnerDialogContract;
import app.dialog.SubTypeOptions;
import app.resources.Strings;
import com.belroren.mcommons.activity.dialog.ListWithSearchDialog;
import com.belroren.mcommons.model.ListDialogElem;

import java.util.ArrayList;
import java.util.Map;

public final class DialogManager extends DialogManagerBase {

    /**
     * Static registry of hosts keyed by dialog type code, shared by all DialogManager instances
     * and by every dialog class below through getDialog. An entry stays until dismiss removes it
     * for that code, so a second dialog of the same type replaces the host for both.
     */
    public static SparseArray<DataHost> dialogs = new SparseArray<>();

    // Dialog type codes by tag name.
    public static final Map<String, Integer> TYPE_CODES =  new androidx.collection.ArrayMap<String, Integer>() {{
            // Each code must equal the constant that the matching dialog class passes to
            // getDialog, dismissMCommonsDialog and takeAction. Changing one side only routes
            // callbacks to the wrong host.
            put("mcm:alertDialog", -7);
            put("mcm:editDialog", -6);
            put("mcm:editDialogEx", -11);
            put("mcm:dateTimeDialog", -5);
            put("mcm:spinnerDialog", -4);
            put("mcm:exceptionDialog", -3);
            put("mcm:progressDialog", -2);
            put("mcm:listDialog", -1);
            put("mcm:signatureDialog", -12);
            put("mcm:multiSelectionDialog", -13);
            put("mcm:singleSelectionDialog", -14);
            put("mcm:listWithSearchDialog", -15);
        }};

    // Returns the host registered for the dialog type, its parent if it is inactive, or AppConfig.NO_HOST.
    public static DataHost getDialog(int dialogType) {
        DataHost dataHost = dialogs.get(dialogType);
        // The fallback goes up only one level. The parent is returned without checking whether it
        // is active itself, and a null parent leads to AppConfig.NO_HOST.
        if(dataHost != null  && !dataHost.isActive()){
            dataHost = dataHost.getParentHost();
        }
        // Callers never receive null, which is why every handler below calls dismissMCommonsDialog
        // and takeAction on the result without a null check.
        return dataHost != null ? dataHost : AppConfig.NO_HOST;
    }

    /**
     * Per-manager map from dialog type code to the container currently shown for that code. It is
     * read and cleared by dismiss, and it starts empty for each new manager.
     */
    public SparseArray<FragmentContainer> fragments;
    /**
     * Kept for the manager's lifetime. It is the fragment manager this instance was built with.
     */
    public FragmentManager fragmentManager;

    public DialogManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        fragments = new SparseArray<>();
    }

    /**
     * Synchronized on this manager, so two dismiss calls on the same instance do not interleave
     * their lookup and removal. The static dialogs map, however, is also touched by other managers
     * and is not covered by this lock.
     */
    @Override
    public synchronized void dismiss(int dialogType) {
        Logger.init();
        // Type -10 returns at once: nothing is hidden, logged or removed from either map.
        if (dialogType == -10) {
            return;
        }
        // A missing container is only logged as a warning. The finally block below still clears
        // both maps for that code.
        FragmentContainer fragment = fragments.get(dialogType);
        try {
            if(fragment != null) {
                fragment.hide();
            }else{
                Logger.warn("DialogFragments", "The is no dialog with  " + dialogType + " type");
            }
        } catch (Exception E) {
            Logger.error("DialogFragments", "Exception in dismissing dialog", E);
        } finally {
            // Both removals run in finally, so the entries are cleared even when hide() throws or
            // when no container was found. Because dialogs is static, this also drops the host for
            // this code that was registered through any other manager.
            fragments.remove(dialogType);
            dialogs.remove(dialogType);
        }
    }

    /**
     * Two families of argument forms, chosen by the type of args[0]. Example: {"Delete?", true}
     * gives the message "Delete?", cancel shown, no neutral button, and yes/no labels. {titleId,
     * "Delete?", true, false} gives the same with a resource title.
     */
    public static class AlertDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            AlertDialog dialogFragment;
            // A CharSequence first argument means a message with no title. Lengths 2, 3 and 5 are
            // accepted, and every other length throws.
            if (args[0] instanceof CharSequence) {
                switch (args.length) {
                    case 2:
                        dialogFragment = AlertDialog.newInstanceWithButtons(dialogType, (CharSequence) args[0], (boolean) args[1],false, Strings.yes, Strings.no);
                        break;
                    case 3:
                        dialogFragment = AlertDialog.newInstanceWithButtons(dialogType, (CharSequence) args[0], (boolean) args[1], (boolean) args[2], Strings.yes, Strings.no);
                        break;
                    case 5:
                        // In the five-argument form, args[3] and args[4] are int label resources
                        // that replace Strings.yes and Strings.no.
                        dialogFragment = AlertDialog.newInstanceWithButtons(dialogType, (CharSequence) args[0], (boolean) args[1], (boolean) args[2], (int)args[3], (int)args[4]);
                        break;
                    default:
                        throw createArgumentError(args);
                }
            } else {
                // Otherwise args[0] must be an Integer title resource, or the cast throws
                // ClassCastException. Lengths 3, 4 and 6 are accepted.
                switch (args.length) {
                    case 3:
                        dialogFragment = AlertDialog.newInstance(dialogType, (int) args[0], (CharSequence) args[1], (boolean) args[2], false);
                    break;
                    case 4:
                        dialogFragment = AlertDialog.newInstance(dialogType, (int) args[0], (CharSequence) args[1], (boolean) args[2], (boolean) args[3]);
                    break;
                    case 6:
                        // The six-argument form builds its arguments directly with custom positive
                        // and negative labels from args[4] and args[5], which the newInstance
                        // helper does not take.
                        dialogFragment = new AlertDialog();
                        dialogFragment.setArguments(MessageDialog.newArguments(dialogType, (int) args[0], (CharSequence) args[1], (boolean) args[2], (boolean) args[3], (int) args[4], (int) args[5]));
                    break;
                    default:
                        throw createArgumentError(args);
                }
            }
            return dialogFragment;
        }
    }

    /**
     * Message dialog bound to code -7. Every button or cancel result goes to the host registered
     * under -7, together with the alert type from its options.
     */
    public static class AlertDialog extends MessageDialog implements FragmentContainer {
        /**
         * Always uses Strings.yes and Strings.no as the button labels. Only the title, message and
         * the two flags vary.
         */
        public static AlertDialog newInstance(int dialogType, int titleId, CharSequence message, boolean showCancel, boolean showNeutral) {
            int yes = Strings.yes;
            int no = Strings.no;
            AlertDialog dialogFragment = new AlertDialog();
            dialogFragment.setArguments(MessageDialog.newArguments(dialogType, titleId, message, showCancel, showNeutral, yes, no));
            return dialogFragment;
        }

        public static AlertDialog newInstanceWithButtons(int dialogType, CharSequence message, boolean showCancel, boolean showNeutral, int positiveLabel, int negativeLabel) {
            AlertDialog dialogFragment = new AlertDialog();
            // Passes 0 as the title resource, which is how the message-only forms leave the title
            // out.
            dialogFragment.setArguments(MessageDialog.newArguments(dialogType, 0, message, showCancel, showNeutral, positiveLabel, negativeLabel));
            return dialogFragment;
        }

        @Override
        public void onDialogResult(MessageOptions contract, int action) {
            MessageOptions options = contract;
            // The host is looked up at callback time, not at creation time, so a host registered
            // or replaced after the dialog was shown still receives the result.
            DataHost host = DialogManager.getDialog(-7);
            // Negative and neutral both report "CANCEL" and positive reports "OK". Any other action
            // does nothing and leaves the dialog open. The dialog is dismissed before the host
            // receives the action.
            switch (action) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                    host.dismissMCommonsDialog(-7);
                    host.takeAction(-7, options.getAlertType(), "CANCEL");
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    host.dismissMCommonsDialog(-7);
                    host.takeAction(-7, options.getAlertType(), "OK");
                    break;
            }
        }

        @Override
        public void onDialogDismissed(MessageOptions contract) {
            MessageOptions options = contract;
            DataHost host = DialogManager.getDialog(-7);
            host.dismissMCommonsDialog(-7);
            // Dismissal always happens; isInformOnly only suppresses the "CANCEL" report.
            if (!options.isInformOnly()) {
                host.takeAction(-7, options.getAlertType(), "CANCEL");
            }
        }
    }

    /**
     * Accepts one to three arguments: a title, then an optional label and/or maximum length.
     * Example: {"Name", 20} leaves the label as "" and sets maxLength to 20. {"Name"} keeps
     * maxLength at -1.
     */
    public static class EditDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            String title = (String) args[0];
            String label = "";
            int maxLength = -1;
            switch (args.length) {
                case 1:
                    break;
                case 2:
                    // With two arguments, the runtime type of args[1] decides its role. A value
                    // that is neither String nor Integer is ignored, and both defaults stay.
                    if (args[1] instanceof String) {
                        label = (String) args[1];
                    } else if (args[1] instanceof Integer) {
                        maxLength = (int) args[1];
                    }
                    break;
                case 3:
                    // With three arguments the order is fixed: label first, then the Integer
                    // length. Swapping them throws ClassCastException.
                    label = (String) args[1];
                    maxLength = (int) args[2];
                    break;
                default:
                    throw createArgumentError(args);
            }

            EditDialog dialogFragment = new EditDialog();
            Bundle bundle = EditDialog.newArguments(dialogType, title, label, maxLength);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }
    }

    /**
     * Positional layout: args[0] is the edit type, args[1] the title, args[2] an extras Bundle,
     * then an optional label and/or maximum length. Example: {type, "Note", extras, "Text", 200}
     * sets label "Text" and maxLength 200. The edit type is stored as "subType".
     */
    public static class EditDialogExFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            int editType = (int) args[0];
            String title = (String) args[1];
            // Extras are read only when at least three arguments are given. Otherwise null is
            // stored under "extras".
            Bundle extras = args.length >= 3 ? (Bundle) args[2] : null;
            String label = "";
            int maxLength = -1;
            switch (args.length) {
                case 1:
                    break;
                case 2:
                case 3:
                    break;
                case 4:
                    // With four arguments, args[3] acts like the second argument of
                    // EditDialogFactory: a String sets the label, an Integer sets the maximum
                    // length, and any other type leaves both defaults.
                    if (args[3] instanceof String) {
                        label = (String) args[3];
                    } else if (args[3] instanceof Integer) {
                        maxLength = (int) args[3];
                    }
                    break;
                case 5:
                    label = (String) args[3];
                    maxLength = (int) args[4];
                    break;
                default:
                    throw createArgumentError(args);
            }
            EditDialogEx dialogFragment = new EditDialogEx();
            Bundle bundle = EditDialog.newArguments(dialogType, title, label, maxLength);
            // Adds "subType" and "extras" on top of the plain edit arguments. The "subType" value
            // comes from args[0], not from the dialog type.
            bundle.putInt("subType", editType);
            bundle.putBundle("extras", extras);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }
    }

    /**
     * Text-entry dialog bound to code -6. Neutral and negative only dismiss. Positive reports the
     * entered text with its edit type, but only when isValidInput accepts it.
     */
    public static class EditDialog extends app.dialog.EditDialog implements FragmentContainer {
        @Override
        public void onDialogResult(EditOptions contract, int action) {
            EditOptions options = contract;
            DataHost host = DialogManager.getDialog(-6);
            switch (action) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                    host.dismissMCommonsDialog(-6);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    final String value = options.getValue();
                    final int editType = options.getEditType();
                    // Rejected input leaves the dialog open and reports nothing, so the user can
                    // correct the value.
                    if (isValidInput(editType, value)) {
                        host.dismissMCommonsDialog(-6);
                        host.takeAction(-6, editType, value);
                    }
                    break;
            }
        }

        @Override
        public void onDialogDismissed(EditOptions contract) {
            EditOptions options = contract;
            hideDialog();
        }

        /**
         * Cancelling only dismisses the dialog and sends nothing to takeAction.
         */
        public void hideDialog() {
            DialogManager.getDialog(-6).dismissMCommonsDialog(-6);
        }

        /**
         * Only three edit types can pass. Type -2 accepts any value, while -1 and -3 reject
         * exactly ".", and every other type is rejected. Examples: (-1, ".") gives false, (-1,
         * "3.5") gives true, (-2, ".") gives true. EditDialogEx reuses this rule.
         */
        public static boolean isValidInput(int editType, String value) {
            return editType == -2 ||
                    ((editType == -1 || editType == -3) && !value.equals("."));
        }
    }

    /**
     * Extended text dialog bound to code -11. Every report is a NoteEvent carrying the value, sub
     * type and extras plus two flags. Neutral sets them to true and true, negative and cancel to
     * true and false, and positive to false and false.
     */
    public static class EditDialogEx extends ExtendedEditDialog implements FragmentContainer {
        @Override
        public void onDialogResult(ExtendedEditOptions contract, int action) {
            ExtendedEditOptions options = contract;
            DataHost host = DialogManager.getDialog(-11);
            String value = options.getValue();
            int editType = options.getEditType();
            boolean isAllowCommand = false;
            NoteEvent result;
            switch (action) {
                // Unlike negative and positive, this reports without dismissing, so the dialog stays
                // open after the host handles the event.
                case DialogInterface.BUTTON_NEUTRAL:
                    result = new NoteEvent(options.getValue(), options.getSubType(), options.getExtras(), true, true);
                    host.takeAction(-11, editType, result);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    result = new NoteEvent(options.getValue(), options.getSubType(), options.getExtras(), true, false);
                    host.dismissMCommonsDialog(-11);
                    host.takeAction(-11, editType, result);
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    // Edit type -4 skips validation. Any other type must pass
                    // EditDialog.isValidInput, or positive leaves the dialog open and reports
                    // nothing.
                    isAllowCommand = (editType == -4) ? true : EditDialog.isValidInput(editType, value);
                    if (isAllowCommand) {
                        result = new NoteEvent(value, options.getSubType(), options.getExtras(), false, false);
                        host.dismissMCommonsDialog(-11);
                        host.takeAction(-11, editType, result);
                    }
                    break;
            }
        }

        @Override
        public void onDialogDismissed(ExtendedEditOptions contract) {
            ExtendedEditOptions ext = contract;
            DataHost host = DialogManager.getDialog(-11);
            // Cancelling dismisses and reports the same event as BUTTON_NEGATIVE, unlike EditDialog,
            // whose cancel only dismisses.
            NoteEvent result = new NoteEvent(ext.getValue(), ext.getSubType(), ext.getExtras(), true, false);
            host.dismissMCommonsDialog(-11);
            host.takeAction(-11, ext.getEditType(), result);
        }
    }

    /**
     * Title first, then optional shows, minimum, maximum and a clear-button flag. Defaults are
     * shows 3 and both bounds 0. Example: {"Start", 1, 1000L} gives shows 1, minDate 1000 and
     * maxDate 0.
     */
    public static class DateTimeDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            String title = null;
            int shows = 3;
            long minValue = 0;
            long maxValue = 0;
            boolean showClearButton = false;
            DateTimeDialog dialogFragment;
            switch (args.length) {
                case 1:
                    title = (String) args[0];
                    dialogFragment = DateTimeDialog.newInstance(dialogType, title, shows, minValue, maxValue);
                    break;
                case 2: {
                    title = (String) args[0];
                    shows = (int) args[1];
                    dialogFragment = DateTimeDialog.newInstance(dialogType, title, shows, minValue, maxValue);
                }
                break;
                case 3:
                    title = (String) args[0];
                    shows = (int) args[1];
                    // args[2] and args[3] must be boxed Long values. An Integer such as a plain
                    // 1000 literal throws ClassCastException here.
                    minValue = (long) args[2];
                    dialogFragment = DateTimeDialog.newInstance(dialogType, title, shows, minValue, maxValue);
                    break;
                case 4:
                    title = (String) args[0];
                    shows = (int) args[1];
                    minValue = (long) args[2];
                    maxValue = (long) args[3];
                    dialogFragment = DateTimeDialog.newInstance(dialogType, title, shows, minValue, maxValue);
                    break;
                case 5:
                    title = (String) args[0];
                    shows = (int) args[1];
                    minValue = (long) args[2];
                    maxValue = (long) args[3];
                    showClearButton = (boolean) args[4];
                    // Only the five-argument form adds "showClearButton". It builds the same keys
                    // as newInstance by hand because newInstance has no parameter for that flag.
                    dialogFragment = new DateTimeDialog();
                    Bundle bundle = new Bundle();
                    bundle.putInt("subType", dialogType);
                    bundle.putString("value", title);
                    bundle.putInt("shows", shows);
                    bundle.putLong("minDate", minValue);
                    bundle.putLong("maxDate", maxValue);
                    bundle.putBoolean("showClearButton", showClearButton);
                    dialogFragment.setArguments(bundle);
                    break;
                default:
                    throw createArgumentError(args);
            }
            return dialogFragment;
        }
    }

    public static class DateTimeDialog extends app.dialog.DateTimeDialog implements FragmentContainer {
        /**
         * Stores the dialog type as "subType" and the title under "value". The handlers later
         * report that sub type back to the host.
         */
        public static DateTimeDialog newInstance(int dialogType, String value, int shows, long minDate, long maxDate) {
            DateTimeDialog dialogFragment = new DateTimeDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("subType", dialogType);
            bundle.putString("value", value);
            bundle.putInt("shows", shows);
            bundle.putLong("minDate", minDate);
            bundle.putLong("maxDate", maxDate);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        @Override
        public void onDialogResult(DateTimeOptions contract, int action) {
            DateTimeOptions options = contract;
            // Resolved under code -5. The reported sub type is read from the options, so it is the
            // value that was stored in "subType" at creation.
            DataHost host = DialogManager.getDialog(-5);
            switch (action) {
                // Neutral reports an empty string, negative dismisses without reporting, and
                // positive reports the formatted value.
                case DialogInterface.BUTTON_NEUTRAL: {
                    host.dismissMCommonsDialog(-5);
                    host.takeAction(-5, options.getSubType(), "");
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-5);
                }
                break;
                case DialogInterface.BUTTON_POSITIVE: {
                    // The formatted value is read before dismissal and reported after it, so it is
                    // captured while the dialog is still up.
                    String selected = options.formatValue();
                    host.dismissMCommonsDialog(-5);
                    host.takeAction(-5,  options.getSubType(), selected);
                }
            }
        }

        @Override
        public void onDialogDismissed(DateTimeOptions contract) {
            DateTimeOptions options = contract;
            hideDialog();
        }

        /**
         * Cancelling only dismisses and sends no empty string, unlike the neutral button.
         */
        public void hideDialog() {
            DialogManager.getDialog(-5).dismissMCommonsDialog(-5);
        }
    }

    /**
     * Requires exactly a title and a CharSequence[] of items. Any other count throws.
     */
    public static class SpinnerDialogFactory extends DialogFactoryBase {

        public FragmentContainer create(int dialogType, Object[] args) {
            if (args.length != 2) {
                throw createArgumentError(args);
            }
            String title = (String) args[0];
            CharSequence[] items = (CharSequence[]) args[1];
            SpinnerDialog spinnerDialog = SpinnerDialog.newInstance(dialogType, title, items);
            return spinnerDialog;
        }
    }

    public static class SpinnerDialog extends app.dialog.SpinnerDialog implements FragmentContainer {
        /**
         * The title goes under "message" and the items under "list", next to the dialog type as
         * "subType".
         */
        public static SpinnerDialog newInstance(int dialogType, String message, CharSequence[] items) {
            Bundle bundle = new Bundle();
            bundle.putInt("subType", dialogType);
            bundle.putString("message", message);
            bundle.putCharSequenceArray("list", items);
            SpinnerDialog spinnerDialog = new SpinnerDialog();
            spinnerDialog.setArguments(bundle);
            return spinnerDialog;
        }

        @Override
        public void onDialogResult(SpinnerDialogContract contract, int action) {
            SpinnerDialogContract spinnerContract = contract;
            DataHost host = DialogManager.getDialog(-4);
            switch (action) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-4);
                }
                break;
                case DialogInterface.BUTTON_POSITIVE: {
                    int position = spinnerContract.getSelectedItemPos();
                    // Only positions above 0 are reported. Position 0 leaves the dialog open with
                    // nothing sent. Example: choosing position 2 dismisses and passes Integer 2 to
                    // takeAction under code -4.
                    if (position > 0) {
                        host.dismissMCommonsDialog(-4);
                        host.takeAction(-4, spinnerContract.getSubType(), position);
                    }
                }
            }
        }

        @Override
        public void onDialogDismissed(SpinnerDialogContract contract) {
            SpinnerDialogContract spinnerContract = contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-4).dismissMCommonsDialog(-4);
        }
    }

    /**
     * Takes a message, a has-action flag, an action name and an optional okTypeAction. Example:
     * {"Failed", true, "Retry", 1} makes the negative and neutral buttons forward to handleAction.
     */
    public static class ExceptionDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            ExceptionDialog exceptionDialogFragment;
            switch (args.length) {
                case 3:
                    // The three-argument form sets okTypeAction to 0, which on BUTTON_NEGATIVE or
                    // BUTTON_NEUTRAL only dismisses.
                    exceptionDialogFragment = ExceptionDialog.newInstance(dialogType, (String) args[0], (boolean) args[1], (String)args[2],0);
                    break;
                case 4:
                    exceptionDialogFragment = ExceptionDialog.newInstance(dialogType, (String) args[0], (boolean) args[1], (String)args[2],(int)args[3]);
                    break;
                default:
                    throw createArgumentError(args);
            }
            return exceptionDialogFragment;
        }
    }

    public static class ExceptionDialog extends app.dialog.ExceptionDialog implements FragmentContainer {
        /**
         * The title is always stored as an empty string. Only the message, action flag, action
         * name and okTypeAction vary.
         */
        public static ExceptionDialog newInstance(int dialogType, String message, boolean hasAction, String actionName, int okTypeAction) {
            ExceptionDialog fragment = new ExceptionDialog();
            Bundle args = new Bundle();
            args.putInt("subType", dialogType);
            args.putString("title", "");
            args.putString("exceptionMessage", message);
            args.putBoolean("hasAction", hasAction);
            args.putString("actionName", actionName);
            args.putInt("okTypeAction", okTypeAction);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onDialogDismissed(ExceptionOptions contract) {
            ExceptionOptions options = contract;
            // Cancelling behaves exactly like BUTTON_NEUTRAL, including the okTypeAction handling.
            onDialogResult(options, DialogInterface.BUTTON_NEUTRAL);
        }

        /**
         * Negative and neutral use okTypeAction after dismissing. The value 1 forwards to the
         * host's handleAction with type -2 and a null payload. The value 2 restarts the app
         * through the Application, which must be an AppConfig for the cast to succeed. Any other
         * value only dismisses.
         */
        @Override
        public void onDialogResult(ExceptionOptions options, int action) {
            DataHost host = DialogManager.getDialog(-3);
            int okTypeAction = options.getOkType();
            switch (action) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-3);
                    if (okTypeAction == 1) {
                        host.handleAction(-2, options.getSubType(), null);
                    } else if (okTypeAction == 2) {
                        ((AppConfig)getActivity().getApplication()).restartApp();
                    }
                }
                break;
                case DialogInterface.BUTTON_POSITIVE: {
                    host.dismissMCommonsDialog(-3);
                    // Positive reports an empty string under type -3.
                    host.takeAction(-3, options.getSubType(), "");
                }
            }
        }
    }

    /**
     * Accepts only a single progress message, stored under "message" next to the dialog type as
     * "subType".
     */
    public static class ProgressDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            ProgressDialogFragment dialogFragment;
            switch (args.length) {
                case 1:
                    String progressText = (String) args[0];
                    dialogFragment = new ProgressDialog();
                    Bundle b = new Bundle();
                    b.putString("message", progressText);
                    b.putInt("subType", dialogType);
                    dialogFragment.setArguments(b);
                    break;
                default:
                    throw createArgumentError(args);
            }
            // The fragment was created as ProgressDialog just above, so this cast always succeeds
            // for the one accepted form.
            return (ProgressDialog) dialogFragment;
        }
    }

    /**
     * Progress dialog bound to code -2. It overrides only the dismissal callback, which dismisses
     * through the host and reports nothing.
     */
    public static class ProgressDialog extends ProgressDialogFragment implements FragmentContainer {
        @Override
        public void onDialogDismissed(SubTypeOptions contract) {
            SubTypeOptions options = contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-2).dismissMCommonsDialog(-2);
        }
    }

    /**
     * Takes the option list and an optional title. With one argument the title is "".
     */
    public static class ListDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            ListDialog dialogFragment;
            switch (args.length) {
                case 1:
                    // Unchecked cast: the element type is not verified here, so a list holding
                    // other objects fails later, where its elements are used.
                    ArrayList<ListDialogElem> options1 = (ArrayList<ListDialogElem>) args[0];
                    dialogFragment = ListDialog.newInstance("", dialogType, options1);
                    break;
                case 2:
                    ArrayList<ListDialogElem> options = (ArrayList<ListDialogElem>) args[0];
                    String title = (String) args[1];
                    dialogFragment = ListDialog.newInstance(title, dialogType, options);
                    break;
                default:
                    throw createArgumentError(args);
            }
            return dialogFragment;
        }
    }

    /**
     * List dialog bound to code -1. Positive reports the selected code only when a selection
     * exists, and otherwise the dialog stays open. Neutral, negative and cancel only dismiss.
     */
    public static class ListDialog extends app.dialog.ListDialog implements FragmentContainer {
        @Override
        public void onDialogResult(ListOptions contract, int action) {
            ListOptions options = contract;
            DataHost host = DialogManager.getDialog(-1);
            switch (action) {
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-1);
                }
                break;
                case DialogInterface.BUTTON_POSITIVE: {
                    if (options.hasSelection()) {
                        host.dismissMCommonsDialog(-1);
                        host.takeAction(-1, options.getSubType(), options.getSelectedCode());
                    }
                }
            }
        }

        @Override
        public void onDialogDismissed(ListOptions contract) {
            ListOptions options = contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-1).dismissMCommonsDialog(-1);
        }

        /**
         * The list is stored with putSerializable, so every ListDialogElem in it must be
         * serializable when the Bundle is saved.
         */
        public static ListDialog newInstance(String title, int dialogType, ArrayList<ListDialogElem> options) {
            ListDialog listDialog = new ListDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putInt("subType", dialogType);
            bundle.putSerializable("options", options);
            listDialog.setArguments(bundle);
            return listDialog;
        }
    }

    /**
     * Multi-select dialog bound to code -13. Positive reports the whole selected list with no
     * emptiness check, so an empty selection is still sent. Neutral, negative and cancel only
     * dismiss.
     */
    public static class MultiSelectionDialog extends MultiSelectDialog implements FragmentContainer {
        @Override
        public void onDialogResult(MultiSelectDialogContract contract, int action) {
            MultiSelectDialogContract selectDialogContract = contract;
            DataHost host = DialogManager.getDialog(-13);
            switch (action) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // The selection is read before dismissal so it is taken from the dialog while
                    // it still holds it.
                    ArrayList<ListDialogElem> selectedOptions = selectDialogContract.getSelectedOptions();
                    host.dismissMCommonsDialog(-13);
                    host.takeAction(-13, selectDialogContract.getSubType(), selectedOptions);
                }
                break;
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-13);
                }
                break;
            }
        }

        @Override
        public void onDialogDismissed(MultiSelectDialogContract contract) {
            MultiSelectDialogContract selectDialogContract = contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-13).dismissMCommonsDialog(-13);
        }

        /**
         * Both the full option list and the preselected list are stored as serializable values,
         * next to the dialog type as "subType".
         */
        public static MultiSelectionDialog newInstance(int dialogType, ArrayList<ListDialogElem> options, ArrayList<ListDialogElem> selectedOptions) {
            Bundle bundle = new Bundle();
            bundle.putInt("subType", dialogType);
            bundle.putSerializable("options", options);
            bundle.putSerializable("selectedOptions", selectedOptions);
            MultiSelectionDialog fragment = new MultiSelectionDialog();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    /**
     * Requires exactly the options list and the preselected list. Any other count throws.
     */
    public static class MultiSelectionDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            MultiSelectionDialog dialogFragment;
            switch (args.length) {
                case 2:
                    ArrayList<ListDialogElem> options = (ArrayList<ListDialogElem>) args[0];
                    ArrayList<ListDialogElem> selected = (ArrayList<ListDialogElem>) args[1];
                    dialogFragment = MultiSelectionDialog.newInstance(dialogType, options, selected);
                    break;
                default:
                    throw createArgumentError(args);
            }
            return dialogFragment;
        }
    }

    /**
     * Single-select dialog bound to code -14. Positive reports whatever getSelectedOption returns,
     * without checking it first. Neutral, negative and cancel only dismiss.
     */
    public static class SingleSelectionDialog extends SingleSelectDialog implements FragmentContainer {
        @Override
        public void onDialogResult(SingleSelectDialogContract contract, int action) {
            SingleSelectDialogContract selectContract = contract;
            DataHost host = DialogManager.getDialog(-14);
            switch (action) {
                case DialogInterface.BUTTON_POSITIVE: {
                    ListDialogElem selectedOption = selectContract.getSelectedOption();
                    host.dismissMCommonsDialog(-14);
                    host.takeAction(-14, selectContract.getSubType(), selectedOption);
                }
                break;
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-14);
                }
                break;
            }
        }

        @Override
        public void onDialogDismissed(SingleSelectDialogContract contract) {
            SingleSelectDialogContract selectContract = contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-14).dismissMCommonsDialog(-14);
        }

        /**
         * Stores the option list, the preselected element and the dialog type as "subType".
         */
        public static SingleSelectionDialog newInstance(int dialogType, ArrayList<ListDialogElem> options, ListDialogElem selectedOption) {
            Bundle bundle = new Bundle();
            bundle.putInt("subType", dialogType);
            bundle.putSerializable("options", options);
            bundle.putSerializable("selectedOption", selectedOption);
            SingleSelectionDialog fragment = new SingleSelectionDialog();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    /**
     * Requires exactly the options list and the preselected element. Any other count throws.
     */
    public static class SingleSelectionDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(int dialogType, Object[] args) {
            SingleSelectionDialog dialogFragment;
            switch (args.length) {
                case 2:
                    ArrayList<ListDialogElem> options = (ArrayList<ListDialogElem>) args[0];
                    ListDialogElem selectedOptions = (ListDialogElem) args[1];
                    dialogFragment = SingleSelectionDialog.newInstance(dialogType, options, selectedOptions);
                    break;
                default:
                    throw createArgumentError(args);
            }
            return dialogFragment;
        }
    }

    /**
     * The factory comes first and the title second: {factory, title, otherActionLabel,
     * factoryWithParameter, leftLabel, rightLabel}. Counts 1 to 4 and 6 are accepted, while 5
     * throws. Missing strings become "" and a missing factory-with-parameter becomes null.
     */
    public static class SearchableListDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(final int dialogType, final Object[] args) {
            switch (args.length) {
                case 1:
                    return SearchableListDialog.newInstance("", dialogType, (ListWithSearchDialog.Factory<?, ?>) args[0], "",
                            null, "", "");
                case 2:
                    return SearchableListDialog.newInstance((String) args[1], dialogType, (ListWithSearchDialog.Factory<?, ?>) args[0], "",
                            null, "", "");
                case 3:
                    return SearchableListDialog.newInstance((String) args[1], dialogType, (ListWithSearchDialog.Factory<?, ?>) args[0],
                            (String) args[2], null, "", "");
                case 4:
                    return SearchableListDialog.newInstance((String) args[1], dialogType, (ListWithSearchDialog.Factory<?, ?>) args[0],
                            (String) args[2], (ListWithSearchDialog.FactoryWithParameter<?, ?, ?>) args[3], "", "");
                case 6:
                    return SearchableListDialog.newInstance((String) args[1], dialogType, (ListWithSearchDialog.Factory<?, ?>) args[0],
                            (String) args[2], (ListWithSearchDialog.FactoryWithParameter<?, ?, ?>) args[3], (String) args[4],
                            (String) args[5]);
                default:
                    throw createArgumentError(args);
            }
        }
    }

    /**
     * Searchable list dialog bound to code -15. Results are wrapped in SearchResult: an empty one
     * for neutral, one holding the chosen result for positive. Negative and cancel only dismiss.
     */
    public static class SearchableListDialog extends ListWithSearchDialog implements FragmentContainer {
        @Override
        public void onDialogResult(final ResultOptions<Object> contract, final int action) {
            final ResultOptions options = (ResultOptions) contract;
            final DataHost host = DialogManager.getDialog(-15);
            switch (action) {
                // Neutral dismisses and reports an empty SearchResult. Positive needs a result and
                // otherwise keeps the dialog open.
                case DialogInterface.BUTTON_NEUTRAL: {
                    host.dismissMCommonsDialog(-15);
                    host.takeAction(-15, options.getSubType(), new SearchResult());
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-15);
                }
                break;
                case DialogInterface.BUTTON_POSITIVE: {
                    // Without a result, positive does nothing and the dialog remains open.
                    boolean isAllowCommand = options.hasResult();
                    if (isAllowCommand) {
                        host.dismissMCommonsDialog(-15);
                        host.takeAction(-15, options.getSubType(), new SearchResult(options.getResult()));
                    }
                }
                break;
            }
        }

        @Override
        public void onDialogDismissed(final ResultOptions<Object> contract) {
            final ResultOptions options = (ResultOptions) contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-15).dismissMCommonsDialog(-15);
        }

        public static SearchableListDialog newInstance(final String title, final int dialogType,
                                                       final ListWithSearchDialog.Factory<?, ?> selectionSearchableFactory,
                                                       final String otherActionLabel,
                                                       final ListWithSearchDialog.FactoryWithParameter<?, ?, ?> selectionSearchableFactoryWithParameter,
                                                       final String leftLabel, final String rightLabel) {
            // The parcelable check is computed once here and stored beside the factory, so the
            // dialog can learn it from its arguments.
            final boolean isParcelable = ListWithSearchDialog.isParcelableFactory(selectionSearchableFactory);
            final Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putInt("subType", dialogType);
            bundle.putSerializable("selectionSearchableFactory", selectionSearchableFactory);
            bundle.putBoolean("selectionSearchableFactoryIsParcelable", isParcelable);
            bundle.putSerializable("selectionSearchableFactoryWithParameter", selectionSearchableFactoryWithParameter);
            bundle.putString("otherActionLabel", otherActionLabel);
            bundle.putString("left_label_arg", leftLabel);
            bundle.putString("right_label_arg", rightLabel);
            final SearchableListDialog listDialog = new SearchableListDialog();
            listDialog.setArguments(bundle);
            return listDialog;
        }
    }

    /**
     * Accepts only a signature file path.
     */
    public static class SignatureDialogFactory extends DialogFactoryBase {
        public FragmentContainer create(final int dialogType, final Object[] args) {
            switch (args.length) {
                case 1:
                    final String path = (String) args[0];
                    final SignatureDialog signatureDialog = new SignatureDialog();
                    final Bundle bundle = new Bundle();
                    // No "subType" is stored, so onDialogResult reports the fixed sub type -1 instead of
                    // the dialog type.
                    bundle.putString("signaturePath", path);
                    signatureDialog.setArguments(bundle);
                    return signatureDialog;
                default:
                    throw createArgumentError(args);
            }
        }
    }

    /**
     * Signature dialog bound to code -12. Positive dismisses and then reports the contract's
     * signature path. Neutral, negative and cancel only dismiss.
     */
    public static class SignatureDialog extends app.dialog.SignatureDialog implements FragmentContainer {
        @Override
        public void onDialogResult(final SignatureDialogContract contract, final int action) {
            final SignatureDialogContract signatureDialogContract = contract;
            final DataHost host = DialogManager.getDialog(-12);
            switch (action) {
                case DialogInterface.BUTTON_POSITIVE: {
                    host.dismissMCommonsDialog(-12);
                    final String signaturePath = signatureDialogContract.getSignaturePath();
                    host.takeAction(-12, -1, signaturePath);
                }
                break;
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE: {
                    host.dismissMCommonsDialog(-12);
                }
                break;
            }
        }

        @Override
        public void onDialogDismissed(final SignatureDialogContract contract) {
            final SignatureDialogContract signatureDialogContract = contract;
            hideDialog();
        }

        public void hideDialog() {
            DialogManager.getDialog(-12).dismissMCommonsDialog(-12);
        }
    }

    /**
     * Shared base for the factories. It builds the error thrown for an unaccepted argument count.
     * Example: seven arguments give "Invalid number of arguments - 7".
     */
    public abstract static class DialogFactoryBase {
        public RuntimeException createArgumentError(Object[] args) {
            // The exception is returned, not thrown, so callers write throw
            // createArgumentError(args) and the compiler sees that the switch ends there.
            return new IllegalArgumentException("Invalid number of arguments - " + args.length);
        }
    }
}
