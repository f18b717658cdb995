package com.belroren.mcommons.image.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import b.l.d.p;
import b.l.d.z;

import app.resources.IdRes;
import app.resources.LayoutRes;
import com.belroren.mcommons.controller.datahandling.CommunicationHelper;
import app.comm.session.Response;
import app.imageedit.ImageDownloadFragment;
import app.imageedit.ImageEditorFragment;
import app.imageedit.ImageViewerFragment;
import com.belroren.mcommons.resources.StringRes;
import com.belroren.mcommons.resources.ViewRes;
import app.base.ui.AppConfig;
import com.belroren.mcommons.ui.BaseActivity;

import java.io.File;

/**
 * The intent action picks the mode. "view" shows the viewer. Any other action goes to the editor,
 * or to the downloader when a rowId and the download flag are both present.
 */
public class ImageViewerActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends BaseActivity<T, U> {
    public boolean editStarted;
    public String imagePath;
    public String rowId;
    public boolean viewOnly;

    /**
     * Uses the "edit" action. The download flag is read only when rowId is not empty.
     */
    public static Intent createDownloadIntent(Context context, String rowId, String imagePath, boolean download) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("dmPagelistRowid", rowId);
        intent.putExtra("download", download);
        intent.setAction("edit");
        return intent;
    }

    /**
     * Has no rowId, so onCreate goes straight to the editor.
     */
    public static Intent createEditIntent(Context context, String imagePath) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.setAction("edit");
        return intent;
    }

    public static Intent createViewIntent(Context context, String rowId) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("dmPagelistRowid", rowId);
        intent.setAction("view");
        return intent;
    }

    public static Intent createViewOnlyIntent(Context context, String imagePath, boolean viewOnly) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("isForViewOnly", viewOnly);
        intent.setAction("view");
        return intent;
    }

    /**
     * A null or empty path skips the check. A missing or zero-length file shows a short toast and
     * finishes. The caller still goes on to add its fragment.
     */
    public final void checkImageFile() {
        if (!TextUtils.isEmpty(this.imagePath)) {
            File file = new File(this.imagePath);
            if (!file.exists() || file.length() == 0) {
                Toast.makeText(this, "No valid image", 0).show();
                finish();
            }
        }
    }

    @Override
    public Response fetchFromComm(Object... args) {
        return null;
    }

    @Override
    public boolean handleAction(int dialogId, int actionId, Object result) {
        // This matches the discard dialog from onBackPressed (id -7, action 1). It is consumed
        // even when the result is not "OK".
        if (dialogId != -7 || actionId != 1) {
            return false;
        }
        if ("OK".equals(result)) {
            finish();
        }
        return true;
    }

    @Override
    public boolean isSessionTracked() {
        return false;
    }

    @Override
    public void onBackPressed() {
        ImageEditorFragment imageEditorFragment = (ImageEditorFragment) getSupportFragmentManager().I("PhotoEditFragment");
        // Confirm before leaving an editor that holds changes
        if (imageEditorFragment == null || !(imageEditorFragment.textEdited || imageEditorFragment.drawingState.stepCount > 1)) {
            finish();
        } else {
            // Dialog id -7 and action 1 must stay in step with handleAction.
            showDialogFor(this, -7, 1, getString(StringRes.mcm_cancel_confirmation_message), Boolean.FALSE, Boolean.TRUE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutRes.mcm_base_dialog_with_toolbar);
        Q((Toolbar) findViewById(IdRes.mcm_activity_toolbar));
        b.b.k.a_2 actionBar = M();
        if (actionBar != null) {
            actionBar.p(false);
        }
        Intent intent = getIntent();
        this.rowId = intent.getStringExtra("dmPagelistRowid");
        this.imagePath = intent.getStringExtra("imagePath");
        // When the extra is absent, the viewer is not view-only.
        this.viewOnly = intent.getBooleanExtra("isForViewOnly", false);
        boolean download = intent.getBooleanExtra("download", false);
        // Fragments are added only on first creation. On recreation the fragment manager restores
        // the ones already added.
        if (bundle == null) {
            if ("view".equals(intent.getAction())) {
                checkImageFile();
                p supportFragmentManager = getSupportFragmentManager();
                // An existing fragment with this tag is reused, so no second viewer is built.
                Fragment imageViewerFragment = supportFragmentManager.I("PhotoViewFragment");
                if (imageViewerFragment == null) {
                    imageViewerFragment = new ImageViewerFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("dmPagelistRowid", this.rowId);
                    arguments.putString("imagePath", this.imagePath);
                    arguments.putBoolean("isForViewOnly", this.viewOnly);
                    imageViewerFragment.setArguments(arguments);
                }
                z transaction = new b.l.d.a_2(supportFragmentManager);
                transaction.j(ViewRes.mcm_activity_content, imageViewerFragment, "PhotoViewFragment");
                transaction.e();
                return;
            }
            // Set for every action other than "view", including the download path.
            this.editStarted = true;
            if (!TextUtils.isEmpty(this.rowId)) {
                // The downloader replaces the editor here. The download flag has no effect without
                // a rowId.
                if (download) {
                    p supportFragmentManager = getSupportFragmentManager();
                    Fragment existing = supportFragmentManager.I("DownloadingFragment");
                    Fragment downloadFragment = existing == null ? ImageDownloadFragment.newInstance(this.rowId, this.imagePath) : existing;
                    z transaction = new b.l.d.a_2(supportFragmentManager);
                    transaction.j(ViewRes.mcm_activity_content, downloadFragment, "DownloadingFragment");
                    transaction.e();
                    return;
                }
                checkImageFile();
                showEditFragment();
                return;
            }
            checkImageFile();
            showEditFragment();
        }
    }

    public void showEditFragment() {
        String path = this.imagePath;
        p supportFragmentManager = getSupportFragmentManager();
        Fragment imageEditorFragment = supportFragmentManager.I("PhotoEditFragment");
        if (imageEditorFragment == null) {
            imageEditorFragment = new ImageEditorFragment();
            Bundle arguments = new Bundle();
            arguments.putString("imagePath", path);
            imageEditorFragment.setArguments(arguments);
        }
        z transaction = new b.l.d.a_2(supportFragmentManager);
        // onBackPressed looks up the editor by this "PhotoEditFragment" tag.
        transaction.j(ViewRes.mcm_activity_content, imageEditorFragment, "PhotoEditFragment");
        transaction.e();
    }

    @Override
    public void submitToComm(Object... args) {
    }
}
