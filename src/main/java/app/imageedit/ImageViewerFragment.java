/*
 * Displays an image either by page list row id or by local path and, when editing is allowed,
 * offers a menu item that asks the host activity to open the editor. The row id and path come from
 * the arguments on first creation and from the saved state afterwards, and onSaveInstanceState
 * writes them back under the same keys.
 */
package app.imageedit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.R;
import app.base.ui.ViewHostFragment;
import app.forms.util.MobileFormsUtils;
import app.logging.Logger;

import com.belroren.mcommons.image.app.ImageViewerActivity;

/**
 * Shows an image, with an option to edit it
 * 
 */
public class ImageViewerFragment extends ViewHostFragment<ImageViewerActivity<?, ?>> {
    
    public String rowId;
    public String imagePath;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on first creation, so later creations take these two
        // values from the saved state instead of the arguments.
        if (savedInstanceState == null) {
            // Get bundle of freight
            rowId = getArguments().getString("dmPagelistRowid");
            imagePath = getArguments().getString("imagePath");
        } else {
            rowId = savedInstanceState.getString("dmPagelistRowid");
            imagePath = savedInstanceState.getString("imagePath");
        }
        
        // isForViewOnly is always read from the arguments, which survive recreation; the menu
        // appears only when that flag is false and a non-empty imagePath is known, so a
        // row-id-only image gets no edit item.
        if (!getArguments().getBoolean("isForViewOnly") && !TextUtils.isEmpty(imagePath)) {
            // Show the menu
            setHasOptionsMenu(true);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu actions
        inflater.inflate(R.menu.mcm_image_viewer_options, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString("dmPagelistRowid", rowId);
        outState.putString("imagePath", imagePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mcm_image_viewer, container, false);
        
        // A row id takes precedence over the path when both are set; with neither, only an error
        // is logged and the empty layout is returned.
        if (rowId != null) {
        	ImageView imageView = (ImageView) MobileFormsUtils.requireView(view, R.id.mcm_document_image);
        	MobileFormsUtils.loadDocumentImage(host, rowId, imageView);
        } else if (imagePath != null) {
        	ImageView imageView = (ImageView) MobileFormsUtils.requireView(view, R.id.mcm_document_image);
        	MobileFormsUtils.loadImage(host, imagePath, imageView);
        } else {
        	Logger.error("PhotoEditFragment", "No valid parameters");
        }

        return view;
    }
    
    @Override
    public boolean handleAction(int id, int group, Object data) {
	    return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem id) {
    	if (id.getItemId() == R.id.mcm_image_edit) {
    		host.showEditFragment();
            
            return true;
    	}
        return super.onOptionsItemSelected(id);
    }
}
