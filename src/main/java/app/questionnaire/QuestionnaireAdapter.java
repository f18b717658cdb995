/*
 * Binds each row of a questionnaire cursor to a list item whose layout and contents depend on the
 * question's type. The static typeCodes map turns a question's type string into a view type.
 * getItemViewType and bindView both derive that view type through getTypeCode, so a row's layout
 * and its binding agree. Every bound item carries its Answer as a tag and sends clicks, long
 * clicks and spinner selections to one shared QuestionnaireFragment, which the constructor finds
 * by tag or adds. A constructor must run before getTypeCode is used, because the constructor is
 * what fills typeCodes.
 */
package app.questionnaire;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.forms.util.MobileFormsUtils;
import questionnaire.model.Answer;
import questionnaire.model.QuestionnaireInstance;
import app.ui.list.CursorRecyclerAdapter;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belroren.mcommons.questionnaire.model.Question;
import com.belroren.mcommons.questionnaire.model.QuestionOption;

import java.util.ArrayList;
import java.util.Map;

public class QuestionnaireAdapter extends CursorRecyclerAdapter {
    /**
     * View type codes. "LIST" and "LIST-INT" both map to single select, while multi-select and
     * unknown are never keys in typeCodes and come only from getTypeCode.
     */
    static final int VIEW_TYPE_BOOLEAN = 0;
    static final int VIEW_TYPE_SINGLE_SELECT = 1;
    static final int VIEW_TYPE_LIST_MULTY_SELECT = 2;
    static final int VIEW_TYPE_INTEGER = 3;
    static final int VIEW_TYPE_DECIMAL = 4;
    static final int VIEW_TYPE_FREETEXT = 5;
    static final int VIEW_TYPE_PHOTO = 6;
    static final int VIEW_TYPE_SIGNATURE = 7;
    static final int VIEW_TYPE_UNKNOWN = -1;

    /**
     * Tag under which the controller fragment is registered, so a later adapter on the same
     * FragmentManager finds and reuses it instead of adding a second one.
     */
    private static final String CONTROLLER_FRAGMENT_TAG = "Questionnaire_ControllerFragment";

    /**
     * Shared by all adapters and filled by the first constructor; calling getTypeCode before any
     * adapter exists would dereference null.
     */
    public static Map<String, Integer> typeCodes;

    /**
     * Receives click, long-click and item-selected events from every bound row, and also runs the
     * saves.
     */
    public QuestionnaireFragment controller;
    public LayoutInflater inflater;

    public QuestionnaireAdapter(Context context, FragmentManager fm, QuestionnaireInstance instance) {
        super(context, null);
        // Reuses a controller already registered under the tag and adds a new one only when none
        // is found; commit is asynchronous, but the reference can be handed to listeners straight
        // away.
        controller = (QuestionnaireFragment) fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG);
        if (controller == null) {
            controller = QuestionnaireFragment.newInstance(instance);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(controller, CONTROLLER_FRAGMENT_TAG);
            transaction.commit();
        }
        // Only the first construction fills the map, and later adapters reuse it.
        if (typeCodes == null) {
            typeCodes = new androidx.collection.ArrayMap<>();
            typeCodes.put("LOGICAL", VIEW_TYPE_BOOLEAN);
            typeCodes.put("LIST-INT", VIEW_TYPE_SINGLE_SELECT);
            typeCodes.put("LIST", VIEW_TYPE_SINGLE_SELECT);
            typeCodes.put("DECIMAL", VIEW_TYPE_DECIMAL);
            typeCodes.put("INTEGER", VIEW_TYPE_INTEGER);
            typeCodes.put("FREETEXT", VIEW_TYPE_FREETEXT);
            typeCodes.put("PHOTO", VIEW_TYPE_PHOTO);
            typeCodes.put("SIGNATURE", VIEW_TYPE_SIGNATURE);
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns VIEW_TYPE_UNKNOWN for any type string not in the map. Example: type "LIST" gives 2
     * when multipleResponse is true and 1 when it is false, while "LOGICAL" gives 0 whatever
     * multipleResponse is.
     */
    public static int getTypeCode(Question question) {
        Integer typeCode = typeCodes.get(question.type);
        if (typeCode == null) {
            return VIEW_TYPE_UNKNOWN;
        }
        if ((typeCode == VIEW_TYPE_SINGLE_SELECT) && question.multipleResponse) {
            return VIEW_TYPE_LIST_MULTY_SELECT;
        }
        return typeCode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // INTEGER and DECIMAL share one layout. Every layout must contain the label and value ids
        // that QuestionViewHolder looks up, and the value view's class must match the cast in
        // bindView.
        switch (viewType) {
            case VIEW_TYPE_BOOLEAN:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_logical_item, parent, false));
            case VIEW_TYPE_SINGLE_SELECT:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_single_list_item, parent, false));
            case VIEW_TYPE_LIST_MULTY_SELECT:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_muti_list_item, parent, false));
            case VIEW_TYPE_INTEGER:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_number_item, parent, false));
            case VIEW_TYPE_DECIMAL:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_number_item, parent, false));
            case VIEW_TYPE_FREETEXT:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_freetext_item, parent, false));
            case VIEW_TYPE_PHOTO:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_photo_item, parent, false));
            case VIEW_TYPE_SIGNATURE:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_signature_item, parent, false));
            case VIEW_TYPE_UNKNOWN:
                return new QuestionViewHolder(inflater.inflate(R.layout.question_unknown_type_item, parent, false));
        }
        // Any other view type falls back to the unknown-type layout.
        return new QuestionViewHolder(inflater.inflate(R.layout.question_unknown_type_item, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        // A position the cursor cannot reach gets the unknown-type layout instead of failing.
        if (cursor.moveToPosition(position)) {
            Question instance = new Question(cursor);
            return getTypeCode(instance);
        }
        return VIEW_TYPE_UNKNOWN;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        // Rebuilds the Question and Answer from the current row, then fills the value view
        // according to the same type code that chose the layout, which is what makes the casts
        // below hold.
        QuestionViewHolder q = (QuestionViewHolder) holder;
        Question instance = new Question(cursor);
        Answer answer = new Answer(cursor, instance);
        String labelText = context.getString(R.string.question_format, instance.number, instance.text);
        // For the boolean case the box is ticked only when the value is non-empty and reads as
        // "true" ignoring case; "" and "false" both leave it unticked.
        switch (getTypeCode(instance)) {
            case VIEW_TYPE_BOOLEAN:
                ((CompoundButton) q.valueView).setChecked(!answer.value.isEmpty() && Boolean.valueOf(answer.value));
                q.itemView.setOnClickListener(controller);
                break;
            // Multi-select, number and free-text rows only show the display value; editing happens
            // in dialogs opened by the controller's onClick.
            case VIEW_TYPE_LIST_MULTY_SELECT:
                ((TextView) q.valueView).setText(answer.getDisplayValue(context));
                q.itemView.setOnClickListener(controller);
                break;
            case VIEW_TYPE_INTEGER:
                ((TextView) q.valueView).setText(answer.getDisplayValue(context));
                q.itemView.setOnClickListener(controller);
                break;
            case VIEW_TYPE_DECIMAL:
                ((TextView) q.valueView).setText(answer.getDisplayValue(context));
                q.itemView.setOnClickListener(controller);
                break;
            case VIEW_TYPE_FREETEXT:
                ((TextView) q.valueView).setText(answer.getDisplayValue(context));
                q.itemView.setOnClickListener(controller);
                break;
            // Photos and signatures store a file path; an empty path shows the camera placeholder
            // instead of loading an image.
            case VIEW_TYPE_PHOTO:
            case VIEW_TYPE_SIGNATURE:
                ImageView imageView = (ImageView) q.valueView;
                String imagePath = answer.value;
                if (!TextUtils.isEmpty(imagePath)) {
                    MobileFormsUtils.loadImage(context, imagePath, imageView);
                } else {
                    imageView.setImageResource(R.drawable.mcm_ic_photo_camera);
                }
                q.itemView.setOnClickListener(controller);
                break;
            // No item click listener is set here, because selection goes through the spinner
            // listener. The controller ignores a selection equal to the stored option, so the
            // setSelection call below does not save anything.
            case VIEW_TYPE_SINGLE_SELECT:
                Spinner spinner = (Spinner) q.valueView;
                ArrayList<QuestionOption> options = new ArrayList<QuestionOption>();
                // A placeholder with an empty code is put at position 0, so every real option sits
                // one place after its index in getOptions.
                options.add(new QuestionOption("", context.getString(R.string.questionnaire_please_select)));
                options.addAll(instance.getOptions());
                // position 0 is the "please select" entry
                int index = 0;
                if (!TextUtils.isEmpty(answer.value)) {
                    // Counts from 1 to match that shift. Example: with options A, B, C and stored
                    // answer B, the loop stops at 2 and the spinner shows B; with no match the
                    // index stays 0.
                    int optionPosition = 0;
                    for (QuestionOption opt : instance.getOptions()) {
                        ++optionPosition;
                        if (opt.equals(answer.getSelectedOption())) {
                            index = optionPosition;
                            break;
                        }
                    }
                }
                ArrayAdapter<QuestionOption> adapter = new ArrayAdapter<QuestionOption>(context, R.layout.mcm_simple_spinner_item, options);
                adapter.setDropDownViewResource(R.layout.mcm_simple_spinner_item_dropdown);
                spinner.setAdapter(adapter);
                spinner.setSelection(index);
                spinner.setOnItemSelectedListener(controller);
                // The answer is tagged on the spinner as well, because onItemSelected receives the
                // spinner and not the row view.
                spinner.setTag(answer);
                spinner.setOnLongClickListener(controller);
                break;
            // Unknown types keep their default layout, and the label is replaced with a message
            // carrying the question number.
            case -1:
                labelText = context.getString(R.string.no_question_type, instance.number);
                break;
        }
        // Done for every type: the row's tag is what the controller's onClick and onLongClick
        // read, and a long press shows the question's help.
        q.label.setText(labelText);
        q.itemView.setTag(answer);
        q.itemView.setOnLongClickListener(controller);
    }

    /**
     * Looks up the label and value views by fixed ids; the value view is a CompoundButton,
     * TextView, ImageView or Spinner depending on the layout.
     */
    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        public TextView label;
        public View valueView;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.question_item_label);
            valueView = itemView.findViewById(R.id.question_item_value);
        }
    }
}
