/*
 * Single-method factory that turns an adapter, a view type and a view into a
 * SectionAdapter.BaseHolder.
 */
package app.forms.section;

import android.view.View;

public interface ItemFactory {
	SectionAdapter.BaseHolder createRow(SectionAdapter viewAdapter, int viewType, View parent);
}
