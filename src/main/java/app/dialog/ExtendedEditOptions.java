/*
 * Adds the subType code and the extras Bundle to the edit-dialog contract.
 */
package app.dialog;

import android.os.Bundle;

public interface ExtendedEditOptions extends EditOptions {
	int getSubType();
	Bundle getExtras();
}
