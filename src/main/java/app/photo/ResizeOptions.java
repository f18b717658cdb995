/*
 * Holds resize settings (target width, height, crop and upscale flags) that can be passed through
 * a Parcel, for example inside an Intent or Bundle. writeToParcel and the Parcel constructor must
 * write and read the fields in the same order.
 */
package app.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class ResizeOptions implements Parcelable {

    /**
     * Both dimensions are 0 and both flags are off.
     */
    public static final ResizeOptions DEFAULT = new ResizeOptions(0, 0, false, false);

    /**
     * Required by Parcelable; rebuilds instances through the Parcel constructor below.
     */
    public static final Creator<ResizeOptions> CREATOR = new Creator<ResizeOptions>() {
        @Override
        public ResizeOptions createFromParcel(Parcel in) {
            return new ResizeOptions(in);
        }

        @Override
        public ResizeOptions[] newArray(int size) {
            return new ResizeOptions[size];
        }
    };

    public final int width;
    public final int height;
    public final boolean cropEnabled;
    public final boolean upscale;

    public ResizeOptions(int width, int height, boolean cropEnabled, boolean upscale) {
        this.width = width;
        this.height = height;
        this.cropEnabled = cropEnabled;
        this.upscale = upscale;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        // Parcel has no boolean writer here, so each flag is one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (cropEnabled ? 1 : 0));
        dest.writeByte((byte) (upscale ? 1 : 0));
    }

    /**
     * Reads width, height, cropEnabled, upscale in exactly the order writeToParcel writes them;
     * changing one order without the other mixes up the values.
     */
    public ResizeOptions(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        cropEnabled = in.readByte() != 0;
        // Any non-zero byte reads back as true.
        upscale = in.readByte() != 0;
    }
}
