/*
 * Shows one image in one of three fragments: a viewer, an editor or a downloader. The static
 * factories build the launching intents, setting the action to view or edit and adding extras for
 * the image path, a row id, a download flag and a view-only flag. onCreate copies those extras
 * into fields and, only on first creation, chooses the fragment from the action and extras, first
 * checking that any given file exists and is not empty. onBackPressed and handleAction share
 * dialog id -7, so that leaving an editor with changes asks for confirmation first.
 */
package com.belroren.mcommons.image.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.comm.session.CommunicationHelper;
import app.comm.session.Response;
import app.imageedit.ImageDownloadFragment;
import app.imageedit.ImageEditorFragment;
import app.imageedit.ImageViewerFragment;
import app.res.StringIds;
import com.belroren.mcommons.resources.ViewRes;
import app.base.ui.AppConfig;
import app.base.ui.BaseActivity;

import java.io.File;

public class ImageViewerActivity<T extends CommunicationHelper<?>, U extends AppConfig<?>> extends BaseActivity<T, U> {
    public boolean editStarted;
    public String imagePath;
    public String rowId;
    public boolean viewOnly;

    /**
     * An edit intent with both a path and a row id. The download fragment is shown only when
     * download is true; otherwise the editor opens on the path.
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
     * Without a row id, onCreate goes straight to the editor for this path.
     */
    public static Intent createEditIntent(Context context, String imagePath) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.setAction("edit");
        return intent;
    }

    /**
     * Views by row id only; imagePath stays null, so checkImageFile does nothing.
     */
    public static Intent createViewIntent(Context context, String rowId) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("dmPagelistRowid", rowId);
        intent.setAction("view");
        return intent;
    }

    /**
     * viewOnly is passed on to the viewer fragment's arguments.
     */
    public static Intent createViewOnlyIntent(Context context, String imagePath, boolean viewOnly) {
        Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("isForViewOnly", viewOnly);
        intent.setAction("view");
        return intent;
    }

    /**
     * A null or empty path skips the check. A missing or zero-byte file shows a toast and calls
     * finish, and the caller still goes on to add its fragment afterwards.
     */
    public final void checkImageFile() {
        if (!TextUtils.isEmpty(this.imagePath)) {
            File file = new File(this.imagePath);
            if (!file.exists() || file.length() == 0) {
                Toast.makeText(this, "No valid image", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public Response fetchFromComm(Object... args) {
        // This screen fetches nothing through the communication layer.
        return null;
    }

    @Override
    public boolean handleAction(int dialogId, int actionId, Object result) {
        // Only the cancel confirmation that onBackPressed shows (dialog -7, action 1) is handled
        // here, and any other pair returns false. The screen closes only when the result equals
        // "OK".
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
        // Looks up the editor by the tag that showEditFragment gives it; this is null while the
        // viewer or the downloader is shown.
        ImageEditorFragment imageEditorFragment = (ImageEditorFragment) getSupportFragmentManager().findFragmentByTag("PhotoEditFragment");
        // Confirm before leaving an editor that holds changes
        if (imageEditorFragment == null || !(imageEditorFragment.textEditing || imageEditorFragment.canvas.drawingIndex > 1)) {
            // With no text editing and a drawingIndex of 1 or less, the editor counts as
            // unchanged, so the screen closes at once.
            finish();
        } else {
            // Dialog -7 with action 1 sends the answer back to handleAction.
            showDialogFor(this, -7, 1, getString(StringIds.mcm_cancel_confirmation_message), Boolean.FALSE, Boolean.TRUE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LayoutRes.mcm_base_dialog_with_toolbar);
        setSupportActionBar((Toolbar) findViewById(IdRes.mcm_activity_toolbar));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        // Which extras are present depends on the factory used; a missing string reads as null and
        // a missing boolean as false.
        this.rowId = intent.getStringExtra("dmPagelistRowid");
        this.imagePath = intent.getStringExtra("imagePath");
        this.viewOnly = intent.getBooleanExtra("isForViewOnly", false);
        boolean download = intent.getBooleanExtra("download", false);
        // On a restore (bundle not null) nothing is added here, and the fragment manager brings
        // back the fragment that was showing.
        if (bundle == null) {
            if ("view".equals(intent.getAction())) {
                checkImageFile();
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                Fragment imageViewerFragment = supportFragmentManager.findFragmentByTag("PhotoViewFragment");
                // A new viewer gets the row id, the path and the view-only flag as its arguments.
                if (imageViewerFragment == null) {
                    imageViewerFragment = new ImageViewerFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("dmPagelistRowid", this.rowId);
                    arguments.putString("imagePath", this.imagePath);
                    arguments.putBoolean("isForViewOnly", this.viewOnly);
                    imageViewerFragment.setArguments(arguments);
                }
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                transaction.replace(ViewRes.mcm_activity_content, imageViewerFragment, "PhotoViewFragment");
                transaction.commit();
                return;
            }
            // Any action other than view, whether edit or none, takes the edit path.
            this.editStarted = true;
            if (!TextUtils.isEmpty(this.rowId)) {
                if (download) {
                    FragmentManager supportFragmentManager = getSupportFragmentManager();
                    Fragment existing = supportFragmentManager.findFragmentByTag("DownloadingFragment");
                    // An existing downloader with the same tag is reused; otherwise a new one is
                    // built from the row id and the path.
                    Fragment downloadFragment = existing == null ? ImageDownloadFragment.newInstance(this.rowId, this.imagePath) : existing;
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                    transaction.replace(ViewRes.mcm_activity_content, downloadFragment, "DownloadingFragment");
                    transaction.commit();
                    return;
                }
                // A row id without the download flag behaves like the no-row-id case: check the
                // file, then open the editor.
                checkImageFile();
                showEditFragment();
                return;
            }
            checkImageFile();
            showEditFragment();
        }
    }

    /**
     * Shows the editor under the tag PhotoEditFragment, which onBackPressed looks up. A new editor
     * receives only the image path as its argument.
     */
    public void showEditFragment() {
        String path = this.imagePath;
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment imageEditorFragment = supportFragmentManager.findFragmentByTag("PhotoEditFragment");
        if (imageEditorFragment == null) {
            imageEditorFragment = new ImageEditorFragment();
            Bundle arguments = new Bundle();
            arguments.putString("imagePath", path);
            imageEditorFragment.setArguments(arguments);
        }
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(ViewRes.mcm_activity_content, imageEditorFragment, "PhotoEditFragment");
        transaction.commit();
    }

    @Override
    public void submitToComm(Object... args) {
    }
}
