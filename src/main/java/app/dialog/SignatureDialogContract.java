/*
 * Exposes the signature file path produced by the signature dialog.
 */
package app.dialog;

public interface SignatureDialogContract {
    String getSignaturePath();
}
