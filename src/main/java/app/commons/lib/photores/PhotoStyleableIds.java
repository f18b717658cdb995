/*
 * Exposes the photo list button's styleable attribute array and the backgroundTint index into it,
 * for reading that attribute from styled attributes.
 */
package app.commons.lib.photores;

/**
 * Styleable of the photo list button: {@code com.belroren.mcare.R.styleable.PhotoListFloatingActionButton}.
 */
public final class PhotoStyleableIds {

    public static final int[] PhotoListFloatingActionButton = com.belroren.mcare.R.styleable.PhotoListFloatingActionButton;
    public static final int PhotoListFloatingActionButton_backgroundTint = com.belroren.mcare.R.styleable.PhotoListFloatingActionButton_backgroundTint;

    private PhotoStyleableIds() {
    }
}
