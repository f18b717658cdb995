/*
 * Lists code and description pairs in a filterable list and marks as selected the row whose code
 * equals a given text. The caller chooses the row layout and the ids of its code and description
 * views, and either view may be absent from that layout.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.model.ListItem;

import com.belroren.mcommons.model.ListDialogElem;

import java.util.List;

public class ListDialogAdapter extends FilterableArrayAdapter<ListDialogElem> {

	public int descViewId;

	public int textViewId;

	public String selectedText;

	public LayoutInflater inflater;

	public ListDialogAdapter(Context _context, int layoutResource, int _textViewId,
		int _descViewId, List<ListDialogElem> list, String text) {
		super(_context, layoutResource, list);

		textViewId = _textViewId;
		descViewId = _descViewId;
		selectedText = text;

		// The inflater is fetched once and reused for each row inflated in getView.
		inflater = (LayoutInflater)
			getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(layoutResource, parent, false);
		}

		ListItem vector = getItem(position);

		if (vector != null) {
			TextView textView = view.findViewById(textViewId);
			TextView descView = view.findViewById(descViewId);

			if (textView != null) {
				String text = vector.getCode();
				textView.setText(text);

				// Selection is set on every bind, not only on a match, because a recycled row
				// could otherwise keep an old highlight.
				if (selectedText != null && text != null && text.equals(selectedText)) {
					view.setSelected(true);
				} else {
					view.setSelected(false);
				}
			}

			if (descView != null) {
				descView.setText(vector.getDescription());
			}

			// The row's code is stored as the view tag, so it can be read from the view alone.
			view.setTag(vector.getCode());
		}

		return view;
	}
}
