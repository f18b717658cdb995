package app.forms.activity;

import app.base.ui.ViewHostFragment;

/**
 * Base type of the fragments created by the form resolvers.
 */
abstract public class FormSectionBase extends ViewHostFragment {
}
