/*
 * Immutable pairing of a ViewHostFragment subclass with a display title, both set once in the
 * constructor.
 */
package app.issue.ui;

import app.base.ui.ViewHostFragment;

public class FragmentInfo {

    final public Class<? extends ViewHostFragment> fragmentClass;
    final public String title;

    public FragmentInfo(Class<? extends ViewHostFragment> fragmentClass, String title) {
        this.fragmentClass=fragmentClass;
        this.title=title;
    }
}
