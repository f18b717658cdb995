/*
 * Controller without its own view that turns taps in the questionnaire list into answer edits and
 * stores them. onClick records the tapped Answer in selectedAnswer, then toggles it, opens an
 * input dialog or starts the camera. Dialog results return through handleAction, camera results
 * through onActivityResult, and spinner choices through onItemSelected. These edits end in
 * saveValue, which range-checks numbers and passes task 0 to the host activity for saveToComm,
 * which writes the Answers row. selectedAnswer, photoUri and the instance go into the saved state,
 * so a result that arrives after re-creation still has its target.
 */
package app.questionnaire;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.base.ui.BaseActivity;
import app.base.ui.ViewHostFragment;
import app.forms.util.MobileFormsUtils;
import questionnaire.db.QuestionnaireInstanceDao;
import questionnaire.db.QuestionnaireInstanceProjection;
import questionnaire.model.Answer;
import questionnaire.model.QuestionnaireInstance;
import app.support.AppUtilsKt;
import app.comm.session.Response;
import com.belroren.mcommons.questionnaire.model.QuestionOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QuestionnaireFragment extends ViewHostFragment implements View.OnLongClickListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The same request code is used for the camera permission request and for the camera intent,
     * so both callbacks can tell the photo flow apart.
     */
    private static final int PHOTO_REQUEST_CAMERA = 1;

    /**
     * The first key carries the creation argument; the other three are used only for saved
     * instance state.
     */
    private static final String QUESTIONNAIRE_INSTANCE_ARG = "QUESTIONNAIRE_INSTANCE_ARG";
    private static final String OUTPUT_PHOTO_URI_ARG = "OUTPUT_PHOTO_URI_ARG";
    private static final String SELECTED_ANSWER_ARG = "SELECTED_ANSWER_ARG";
    private static final String QUESTIONNAIRE_INSTANCE_ANSWER_ARG = "QUESTIONNAIRE_INSTANCE_ANSWER_ARG";

    public QuestionnaireInstance questionnaireInstance;
    public Uri photoUri;
    /**
     * The answer being edited. It is set when an edit starts and read when the dialog, camera or
     * spinner result arrives, so it must not be changed in between.
     */
    public Answer selectedAnswer;

    public static QuestionnaireFragment newInstance(QuestionnaireInstance instance) {
        Bundle args = new Bundle();
        args.putParcelable(QUESTIONNAIRE_INSTANCE_ARG, instance);

        QuestionnaireFragment fragment = new QuestionnaireFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns true when the dialog result was handled. For dialog -2 only action code 0 counts,
     * and that notifies the instance URI the loader's cursor watches.
     */
    @Override
    public boolean handleAction(int dialogId, int actionCode, Object param) {
        // Negative dialog ids are shared with showDialog and dismissMCommonsDialog in onClick, so
        // each case must match the id used to open that dialog.
        switch (dialogId) {
            case -13:
                // options picked in the multi-select dialog
                return saveSetStringValue(param);
            case -6:
                // value entered in the number/text dialog
                saveValue((String) param);
                return true;
            case -12:
                // result of the signature dialog
                return saveStringValue(param);
            case -2:
                if (actionCode == 0) {
                    getContext().getContentResolver().notifyChange(QuestionnaireInstanceProjection.QUESTIONNAIRE_INSTANCE_URI, null);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Sorts the picked list in place so binarySearch can work, then walks the question's own
     * options, so codes are stored in question order and not pick order. Example: options A, B, C
     * picked as C, A are saved as "A,C", and picking none saves "". Matching depends on
     * QuestionOption's ordering agreeing with equals.
     */
    private boolean saveSetStringValue(Object param) {
        List<QuestionOption> selectedQuestionOption = (List<QuestionOption>) param;
        Collections.sort(selectedQuestionOption);
        List<QuestionOption> options = selectedAnswer.question.getOptions();
        List<QuestionOption> result = new ArrayList<>();
        for (QuestionOption opt : options) {
            if (Collections.binarySearch(selectedQuestionOption, opt) >= 0) {
                result.add(opt);
            }
        }
        String value = "";
        if (!result.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (QuestionOption opt : result) {
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(opt.code);
            }
            value = sb.toString();
        }
        saveValue(value);
        return true;
    }

    /**
     * A null result saves an empty string, which clears the stored value.
     */
    private boolean saveStringValue(Object param) {
        String value = "";
        if (param != null) {
            value = (String) param;
        }
        saveValue(value);
        return true;
    }

    /**
     * Null or empty paths are ignored.
     */
    public final void deleteFile(String path) {
        if ((path != null) && !path.isEmpty()) {
            File f = new File(path);
            f.delete();
        }
    }

    /**
     * Range checks apply only to DECIMAL and INTEGER questions; any text that fails to parse, the
     * empty string included, counts as invalid.
     */
    public final void saveValue(String value) {
        boolean numberValueValid = true;
        if (selectedAnswer.question.type.equals("DECIMAL")) {
            try {
                Double valueD = Double.valueOf(value);
                // The bounds are inclusive. Example: with min 1 and max 10, "10" passes and "10.5"
                // fails.
                numberValueValid = !((selectedAnswer.question.minVal > valueD) || (valueD > selectedAnswer.question.maxVal));
            } catch (NumberFormatException e) {
                numberValueValid = false;
            }
        } else if (selectedAnswer.question.type.equals("INTEGER")) {
            try {
                Integer valueL = Integer.valueOf(value);
                numberValueValid = !((selectedAnswer.question.minVal > valueL) || (valueL > selectedAnswer.question.maxVal));
            } catch (NumberFormatException e) {
                numberValueValid = false;
            }
        }
        if (numberValueValid) {
            // The previous photo or signature file is deleted before its path is replaced, and the
            // extension stored with the answer is set to match the type.
            switch (selectedAnswer.question.type) {
                case "PHOTO":
                    deleteFile(selectedAnswer.value);
                    selectedAnswer.fileExtension = "jpg";
                    break;
                case "SIGNATURE":
                    deleteFile(selectedAnswer.value);
                    selectedAnswer.fileExtension = "png";
                    break;
            }
            selectedAnswer.value = value;
            // task 0 is handled in saveToComm
            Object[] params = new Object[]{0, questionnaireInstance, selectedAnswer};
            // Without a host activity the save is not run, and only a log entry records it.
            BaseActivity hostActivity = this.host;
            if (hostActivity != null) {
                hostActivity.executeTask(this, params);
            } else {
                logNotAttached("saveData");
            }
        } else {
            // Any invalid value that is not DECIMAL must be INTEGER here, so the message names
            // that type and shows the allowed range.
            String msg = getString(selectedAnswer.question.type.equals("DECIMAL") ? R.string.invalid_decimal_value : R.string.invalid_integer_value,
                    selectedAnswer.question.minVal, selectedAnswer.question.maxVal);
            showDialog(-7, -1, msg, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful capture saves the photo file's path as the answer value, and photoUri is
        // cleared so a later result cannot reuse it.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_CAMERA:
                    if (photoUri != null) {
                        saveValue(photoUri.getPath());
                    }
                    photoUri = null;
                    break;
            }
        } else {
            // Any other result deletes the file that was prepared for the photo.
            deleteFile(photoUri.getPath());
        }
    }

    @Override
    public void onClick(View view) {
        // Closes any open edit dialog before a new edit starts, so selectedAnswer never serves two
        // dialogs at once.
        dismissMCommonsDialog(-6);
        dismissMCommonsDialog(-12);
        dismissMCommonsDialog(-14);
        dismissMCommonsDialog(-13);
        // The tag is the Answer that bindView set on the row.
        selectedAnswer = (Answer) view.getTag();
        int typeCode = QuestionnaireAdapter.getTypeCode(selectedAnswer.question);
        switch (typeCode) {
            case QuestionnaireAdapter.VIEW_TYPE_BOOLEAN:
                // The box is toggled on screen at once. Unchecked is saved as "" rather than
                // "false", and bindView treats both as unchecked.
                CompoundButton cb = view.findViewById(R.id.question_item_value);
                cb.setChecked(!cb.isChecked());
                saveValue(cb.isChecked() ? Boolean.TRUE.toString() : "");
                break;
            // Single-select rows are handled by onItemSelected.
            case QuestionnaireAdapter.VIEW_TYPE_SINGLE_SELECT:
                break;
            case QuestionnaireAdapter.VIEW_TYPE_LIST_MULTY_SELECT:
                showDialog(-13, -1, selectedAnswer.question.getOptions(), selectedAnswer.getSelectedOptions());
                break;
            // Integer, decimal and free-text rows share dialog -6 and differ only in the second
            // argument passed to showDialog; the result returns through handleAction case -6.
            case QuestionnaireAdapter.VIEW_TYPE_INTEGER:
                showDialog(-6, -3, selectedAnswer.value);
                break;
            case QuestionnaireAdapter.VIEW_TYPE_DECIMAL:
                showDialog(-6, -1, selectedAnswer.value);
                break;
            case QuestionnaireAdapter.VIEW_TYPE_FREETEXT:
                showDialog(-6, -2, selectedAnswer.value);
                break;
            case QuestionnaireAdapter.VIEW_TYPE_PHOTO:
                // When this returns false, onRequestPermissionsResult with the same request code
                // repeats the file creation and camera launch once permission is granted.
                if (checkOrRequestPermission(Manifest.permission.CAMERA, PHOTO_REQUEST_CAMERA)) {
                    File file = AppUtilsKt.createPhotoFileOrDefault(getContext());
                    // The URI is stored before launching, because the camera result carries no
                    // path of its own.
                    photoUri = Uri.fromFile(file);
                    MobileFormsUtils.dispatchTakePictureIntent(this, file, PHOTO_REQUEST_CAMERA);
                }
                break;
            case QuestionnaireAdapter.VIEW_TYPE_SIGNATURE:
                showDialog(-12, -1, selectedAnswer.value);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State saved on re-creation wins; the creation argument is read only on a first start.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable(OUTPUT_PHOTO_URI_ARG);
            selectedAnswer = savedInstanceState.getParcelable(SELECTED_ANSWER_ARG);
            questionnaireInstance = savedInstanceState.getParcelable(QUESTIONNAIRE_INSTANCE_ANSWER_ARG);
        } else {
            Bundle args = getArguments();
            questionnaireInstance = args.getParcelable(QUESTIONNAIRE_INSTANCE_ARG);
        }
    }

    @Override
    public void onItemSelected(android.widget.AdapterView<?> spinner, View view, int i, long l) {
        // The answer comes from the spinner's tag, because this callback receives the spinner and
        // not the row.
        selectedAnswer = (Answer) spinner.getTag();
        QuestionOption selectedOption = (QuestionOption) spinner.getAdapter().getItem(i);
        // Choosing the option already stored saves nothing, which includes the selection set while
        // binding. Choosing the placeholder when an answer exists saves its empty code and so
        // clears the answer.
        if (!selectedOption.equals(selectedAnswer.getSelectedOption())) {
            saveValue(selectedOption.code);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Questions with empty help get a fixed message instead.
        Answer instance = (Answer) view.getTag();
        String help = instance.question.help;
        help = TextUtils.isEmpty(help) ? getString(R.string.no_question_help) : help;
        showDialog(-7, -1, help, true);
        return true;
    }

    @Override
    public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PHOTO_REQUEST_CAMERA) {
            // An empty result array, as from a cancelled request, counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                File file = AppUtilsKt.createPhotoFileOrDefault(getContext());
                photoUri = Uri.fromFile(file);
                MobileFormsUtils.dispatchTakePictureIntent(this, file, PHOTO_REQUEST_CAMERA);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a dialog or camera result that arrives after re-creation can still be saved.
        outState.putParcelable(OUTPUT_PHOTO_URI_ARG, photoUri);
        outState.putParcelable(SELECTED_ANSWER_ARG, selectedAnswer);
        outState.putParcelable(QUESTIONNAIRE_INSTANCE_ANSWER_ARG, questionnaireInstance);
    }

    /**
     * Handles only task 0 and passes any other task to the superclass. The instance is stored
     * first if it has no row yet. The answer is then updated by instance id and question number,
     * or inserted when no row matched, which keeps one row per question per instance.
     */
    @Override
    public Response saveToComm(Object... params) {
        int regionId = (Integer) params[0];
        if (regionId != 0) {
            return super.saveToComm(params);
        }
        QuestionnaireInstance paramInstance = (QuestionnaireInstance) params[1];
        Answer paramAnswer = (Answer) params[2];
        SQLiteDatabase db = getCommHelper().cacheHelper.getWritableDatabase();
        QuestionnaireInstanceDao instanceDao = new QuestionnaireInstanceDao(db);
        // A negative id means the instance has no row yet, so the id returned by saveInstance
        // becomes the answer's link.
        if (paramInstance.id >= 0) {
            paramAnswer.questionInstanceId = paramInstance.id;
        } else {
            paramAnswer.questionInstanceId = instanceDao.saveInstance(paramInstance);
        }
        ContentValues values = new ContentValues();
        // _id is written only when the answer already has one; a new answer leaves _id out.
        if (paramAnswer.answerId >= 0) {
            values.put("_id", paramAnswer.answerId);
        }
        values.put("hqa_value", paramAnswer.value);
        values.put("hqq_num", paramAnswer.questionNumber);
        values.put("file_extension", paramAnswer.fileExtension);
        values.put("question_inst_id", paramAnswer.questionInstanceId);
        // insert when no answer exists yet for this instance and question
        if (db.update("Answers", values, "Answers.question_inst_id=? AND Answers.hqq_num=?",
                new String[]{String.valueOf(paramAnswer.questionInstanceId), String.valueOf(paramAnswer.questionNumber)}) == 0) {
            db.insert("Answers", null, values);
        }
        Response response = new Response(Boolean.TRUE);
        return response;
    }
}
