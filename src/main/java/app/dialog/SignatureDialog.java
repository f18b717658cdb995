/*
 * Lets the user draw a signature on a DrawView canvas and, on OK, writes it to a new PNG file. An
 * existing signature is loaded from the path argument, or from a bitmap kept in instance state
 * after recreation. The clear button blanks the canvas and forgets both paths. getSignaturePath
 * prefers the file written in this session over the one passed in, and results go back through the
 * BaseDialogFragment callbacks.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.base.ui.BaseDialogFragment;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.Strings;
import app.support.AppUtilsKt;

import com.belroren.mcommons.widget.DrawView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureDialog extends BaseDialogFragment<SignatureDialogContract> implements SignatureDialogContract {
    public String signaturePath;
    /**
     * Path of the file this dialog wrote; only this file is deleted by the dialog, never the one
     * at signaturePath.
     */
    public String savedSignaturePath;
    public DrawView signatureView;
    /**
     * Holds the restored drawing only between onCreate and onCreateView, where it is handed to the
     * view and then cleared.
     */
    public Bitmap signatureBitmap;

    public SignatureDialog() {
        super();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.onDialogDismissed(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        this.signaturePath = args.getString("signaturePath");
        if (savedInstanceState != null) {
            this.signatureBitmap = savedInstanceState.getParcelable("bitmap");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutRes.mcm_signature_dialog, container, false);
        this.signatureView = v.findViewById(IdRes.signature_canvas);
        // An in-progress drawing from saved state takes priority over the stored file, so unsaved
        // strokes survive a rotation.
        if (this.signatureBitmap != null) {
            this.signatureView.setBitmap(this.signatureBitmap, true);
            this.signatureBitmap = null;
        } else if ((this.signaturePath != null) && !this.signaturePath.isEmpty()) {
            this.signatureView.loadBitmap(this.signaturePath, true);
        }
        View ok = v.findViewById(IdRes.dialog_ok);
        View cancel = v.findViewById(IdRes.dialog_cancel);
        Button other = v.findViewById(IdRes.dialog_other);
        other.setText(Strings.dialog_clear);
        other.setVisibility(View.VISIBLE);
        SignatureButtonListener listener = this.new SignatureButtonListener();
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        other.setOnClickListener(listener);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the current drawing, which onCreate reads back under the same key.
        this.signatureBitmap = this.signatureView.getBitmap();
        outState.putParcelable("bitmap", this.signatureBitmap);
    }

    @Override
    public String getSignaturePath() {
        // After OK with a modified drawing, the path of the new file is returned. With no changes,
        // the argument path is returned. After a clear both paths are null, so null is returned.
        return (this.savedSignaturePath != null) ? this.savedSignaturePath : this.signaturePath;
    }

    public class SignatureButtonListener implements View.OnClickListener {
        public SignatureButtonListener() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == IdRes.dialog_ok) {
                // An unchanged drawing writes no file, so pressing OK without strokes keeps the
                // original path.
                if (SignatureDialog.this.signatureView.modified) {
                    File signatureFile = AppUtilsKt.createSignatureFile(SignatureDialog.this.getContext());
                    // Deleting the previously written file first means that pressing OK repeatedly
                    // leaves at most one written file.
                    if (SignatureDialog.this.savedSignaturePath != null) {
                        MobileFormsUtils.deleteFile(SignatureDialog.this.savedSignaturePath);
                    }
                    SignatureDialog.this.savedSignaturePath = signatureFile.getAbsolutePath();
                    // write the drawn signature to the new file as PNG
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(SignatureDialog.this.savedSignaturePath);
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        SignatureDialog.this.signatureView.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        Logger.error("DrawView", "Error writing bitmap", e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
                // Sent whether or not the write above succeeded; failures are only logged.
                SignatureDialog.this.onDialogResult(SignatureDialog.this, Dialog.BUTTON_POSITIVE);
            } else if (id == IdRes.dialog_cancel) {
                SignatureDialog.this.onDialogResult(SignatureDialog.this, Dialog.BUTTON_NEGATIVE);
            } else {
                // Any other id belongs to the clear button, the only remaining view given this
                // listener.
                DrawView view = SignatureDialog.this.signatureView;
                view.blank = true;
                view.modified = false;
                Canvas canvas = view.canvas;
                // The view's canvas can be null, in which case only the flags and the invalidate
                // reset the view.
                if (canvas != null) {
                    canvas.drawColor(Color.WHITE);
                }
                view.invalidate();
                if (SignatureDialog.this.savedSignaturePath != null) {
                    MobileFormsUtils.deleteFile(SignatureDialog.this.savedSignaturePath);
                }
                // With both paths null, getSignaturePath returns null, so the caller sees no
                // signature.
                SignatureDialog.this.savedSignaturePath = null;
                SignatureDialog.this.signaturePath = null;
            }
        }
    }
}
