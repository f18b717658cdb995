/*
 * Offers a two-choice list for adding a photo and passes the choice to its target fragment through
 * PhotoSourceListener, together with the path and position it was created for. newInstance stores
 * both values in the arguments, onCreate copies them into fields, and the click listener reads the
 * fields. Creating it any other way leaves getArguments null, and onCreate then fails.
 */
package app.forms.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.res.ArrayRes;
import app.res.StringIds;

public class PhotoSourceDialog extends DialogFragment {

    public String photoPath;
    public int position;


    /**
     * Index 0 calls takePhoto and index 1 calls pickPhoto, so the order of the options array
     * decides which runs. With no listening target nothing is called, but the dialog is dismissed
     * either way.
     */
    public DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Fragment f = getTargetFragment();
            if (f != null && f instanceof PhotoSourceListener) {
                PhotoSourceListener listener = (PhotoSourceListener) f;
                switch (which) {
                    case 0:
                        listener.takePhoto(photoPath, position);
                        break;
                    case 1:
                        listener.pickPhoto(photoPath, position);
                }
            }
            dialog.dismiss();
        }
    };


    public static PhotoSourceDialog newInstance(String photoPath, int position) {
        Bundle args = new Bundle();
        args.putString("photo_path", photoPath);
        args.putInt("position", position);
        PhotoSourceDialog dialog = new PhotoSourceDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringIds.mobile_forms_add_photo_title);
        builder.setItems(ArrayRes.mobile_forms_add_photo_sources_options, clickListener);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        photoPath = args.getString("photo_path");
        position = args.getInt("position");
    }

    public interface PhotoSourceListener {

         void takePhoto(String path, int position);

         void pickPhoto(String path, int position);
    }

}
