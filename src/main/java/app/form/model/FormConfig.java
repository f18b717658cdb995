/*
 * Holds four immutable, parcelable display flags for a form: show title, show buttons, show
 * incorrect entries, and read-only. equals and hashCode cover all four flags, and the parcel form
 * stores one byte per flag in a fixed order.
 */
package app.form.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class FormConfig implements Parcelable {
    /**
     * Shows buttons only; the title, incorrect marking and read-only mode are all off.
     */
    public static final FormConfig DEFAULT = new FormConfig(false, true, false, false);

    public final boolean showTitle;
    public final boolean showButtons;
    public final boolean showIncorrect;
    public final boolean readOnly;

    public static final Creator<FormConfig> CREATOR = new Creator<FormConfig>() {
        @Override
        public FormConfig createFromParcel(Parcel in) {
            return new FormConfig(in);
        }

        @Override
        public FormConfig[] newArray(int size) {
            return new FormConfig[size];
        }
    };

    public FormConfig(boolean showTitle, boolean showButtons, boolean showIncorrect, boolean readOnly) {
        this.showTitle = showTitle;
        this.showButtons = showButtons;
        this.showIncorrect = showIncorrect;
        this.readOnly = readOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FormConfig that = (FormConfig) o;

        if (showTitle != that.showTitle) return false;
        if (showButtons != that.showButtons) return false;
        if (showIncorrect != that.showIncorrect) return false;
        return readOnly == that.readOnly;
    }

    @Override
    public int hashCode() {
        // Combines the flags as 0 or 1 in base 31. For DEFAULT: 0, then 1, then 31, then 961.
        int result = showTitle ? 1 : 0;
        result = 31 * result + (showButtons ? 1 : 0);
        result = 31 * result + (showIncorrect ? 1 : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FormConfig{" +
                "showTitle=" + showTitle +
                ", showButtons=" + showButtons +
                ", showIncorrect=" + showIncorrect +
                ", readOnly=" + readOnly +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These writes must stay in the same order as the four reads in the Parcel constructor.
        dest.writeByte((byte) (showTitle ? 1 : 0));
        dest.writeByte((byte) (showButtons ? 1 : 0));
        dest.writeByte((byte) (showIncorrect ? 1 : 0));
        dest.writeByte((byte) (readOnly ? 1 : 0));
    }

    public FormConfig(Parcel in) {
        showTitle = (in.readByte() != 0);
        showButtons = (in.readByte() != 0);
        showIncorrect = (in.readByte() != 0);
        readOnly = (in.readByte() != 0);
    }
}
