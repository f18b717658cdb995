/*
 * Callback that receives the item a row reports as selected.
 */
package app.ui.list;

public interface ItemSelectListener<T> {
	void onItemSelected(T obj);
}
