/*
 * Contract for tab content: supplies its view and is told when it opens or closes.
 */
package com.brimelia.mcm;

import android.content.Context;
import android.view.View;

public interface TabContentView {

	View getView(Context context);

	void onCloseView();

	void onOpenView();

}
