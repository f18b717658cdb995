package app.base.ui;

import android.os.Bundle;

/**
 * Result of the extended edit dialog (type -11): the entered value, the caller's sub type, the
 * caller's extras, whether the dialog was cancelled and whether the other (third) button was used.
 */
public class NoteEvent {
    public final String value;
    public final int type;
    public final Bundle extras;
    public final boolean canceled;
    public final boolean other;

    public NoteEvent(String value, int type, Bundle extras, boolean canceled, boolean other) {
        this.value = value;
        this.type = type;
        this.extras = extras;
        this.canceled = canceled;
        this.other = other;
    }

    @Override
    public String toString() {
        return "NoteEvent{value='" + value + "', type=" + type + ", canceled=" + canceled + ", other=" + other + '}';
    }
}
