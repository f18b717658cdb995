/*
 * Contract for a tagged component that is shown through a FragmentManager and later hidden.
 */
package app.base.ui;

import androidx.fragment.app.FragmentManager;

public interface FragmentContainer {

    String getTag();

    void show(FragmentManager fm, String tag);

    void hide();
}
