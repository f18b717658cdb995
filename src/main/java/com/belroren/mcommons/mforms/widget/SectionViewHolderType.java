package com.belroren.mcommons.mforms.widget;

import android.util.SparseArray;
import android.view.View;

import app.forms.section.ItemFactory;
import app.forms.section.SectionAdapter;
import app.resources.LayoutRes;

import java.util.HashMap;
import java.util.Map;

/**
 * Row types of a form section list: the field types each one shows, the row layout (also used as
 * the RecyclerView view type) and the factory of its holder. The two extra rows (section images and
 * workflows) have no field type and no factory, because SectionAdapter creates their holders itself.
 */
public enum SectionViewHolderType {
    TEXT(new String[]{"CHAR"}, LayoutRes.mobile_forms_text_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new PlainTextHolder(viewType, parent);
        }
    }),
    DECIMAL(new String[]{"DEC"}, LayoutRes.mobile_forms_plain_text_item, TEXT.factory),
    // Integer fields may carry a checklist (see FormField.parsePlaceholder).
    NUMBER(new String[]{"INT"}, LayoutRes.mobile_forms_checklist_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new ChecklistHolder(viewType, parent);
        }
    }),
    COMBO(new String[]{"COMBO"}, LayoutRes.mobile_forms_spinner_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new SpinnerHolder(viewType, parent);
        }
    }),
    RADIO(new String[]{"RADIO"}, LayoutRes.mobile_forms_toggle_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new ToggleButtonHolder(viewType, parent);
        }
    }),
    MULTI(new String[]{"MULTI"}, LayoutRes.mobile_forms_multi_select_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new MultiSelectHolder(viewType, parent);
        }
    }),
    LOGICAL(new String[]{"LOG"}, LayoutRes.mobile_forms_checkbox_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new CheckboxHolder(viewType, parent);
        }
    }),
    // DateTimeHolder picks its mode from the layout: date item 1, time item 2, any other 3.
    DATE(new String[]{"DATE"}, LayoutRes.mobile_forms_date_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new DateTimeHolder(viewType, parent);
        }
    }),
    TIME(new String[]{"TIME"}, LayoutRes.mobile_forms_time_item, DATE.factory),
    DATETIME(new String[]{"DATETIME"}, LayoutRes.mobile_forms_date_time_item, DATE.factory),
    LOCATION(new String[]{"LOCATION"}, LayoutRes.mobile_forms_location_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new LocationHolder(viewType, parent);
        }
    }),
    SIGNATURE(new String[]{"SIG"}, LayoutRes.mobile_forms_signature_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new SignatureHolder(viewType, parent);
        }
    }),
    // A photo row asks for a new photo (camera or gallery) when tapped.
    PHOTO(new String[]{"PHOTO"}, LayoutRes.mobile_forms_document_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new DocumentHolder(viewType, parent);
        }
    }),
    // An image row opens its image for editing when tapped.
    IMAGE(new String[]{"IMAGE"}, LayoutRes.mobile_forms_image_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new ImageFieldHolder(viewType, parent);
        }
    }),
    LABEL(new String[]{"LABEL"}, LayoutRes.mobile_forms_read_only_label_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new ReadOnlyLabelHolder(viewType, parent);
        }
    }),
    SUBTITLE(new String[]{"SUBTITLE"}, LayoutRes.mobile_forms_read_only_text_item, new ItemFactory() {
        @Override
        public SectionAdapter.BaseHolder createRow(SectionAdapter adapter, int viewType, View parent) {
            return adapter.new ReadOnlyTextHolder(viewType, parent);
        }
    }),
    // The group label rows of ExtraRowsAdapter.
    GROUP_LABEL(new String[0], LayoutRes.mobile_forms_label_item, LABEL.factory),
    // Fallback of SectionAdapter.getLayoutIdForType for field types without a row type.
    UNKNOWN(new String[0], LayoutRes.mobile_forms_unknown_item, SUBTITLE.factory),
    EXTRA_IMAGES_VIEW(new String[0], LayoutRes.mobile_forms_images_item, null),
    EXTRA_WORKFLOW_VIEW(new String[0], LayoutRes.mobile_forms_workflow_item, null);

    public final String[] fieldTypes;
    public final int layoutId;
    public final ItemFactory factory;

    SectionViewHolderType(String[] fieldTypes, int layoutId, ItemFactory factory) {
        this.fieldTypes = fieldTypes;
        this.layoutId = layoutId;
        this.factory = factory;
    }

    /**
     * Lookup tables over all row types: field type to row type, and layout id to holder factory.
     */
    public static final class Registry {
        public final Map<String, SectionViewHolderType> byFieldType = new HashMap<>();
        public final SparseArray<ItemFactory> byLayoutId = new SparseArray<>();

        public Registry() {
            for (SectionViewHolderType type : values()) {
                for (String fieldType : type.fieldTypes) {
                    byFieldType.put(fieldType, type);
                }
                if (type.factory != null) {
                    byLayoutId.put(type.layoutId, type.factory);
                }
            }
        }
    }
}
