package app.resources;

/**
 * Theme attributes: the ids of {@code com.belroren.mcare.R.attr}, under the names the code uses.
 */
public final class Attrs {

    public static final int isDialogWhenLarge = com.belroren.mcare.R.attr.isDialogWhenLarge;

    private Attrs() {
    }
}
