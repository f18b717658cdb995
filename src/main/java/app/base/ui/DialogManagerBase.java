package app.base.ui;

/**
 * Dialog holder of an activity: shows at most one dialog per type and dismisses it by type.
 */
public abstract class DialogManagerBase {
    public abstract void dismiss(int type);
}
