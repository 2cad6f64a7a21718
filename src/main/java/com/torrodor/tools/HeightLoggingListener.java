/*
 * Logs the current height of the view given at construction each time the system UI visibility
 * changes. The visibility flags are not read. SystemUi.hideNavigationBar attaches it to the decor
 * view.
 */
package com.torrodor.tools;

import android.util.Log;
import android.view.View;

final class HeightLoggingListener
    implements android.view.View.OnSystemUiVisibilityChangeListener
{

    @Override
    public final void onSystemUiVisibilityChange(int i)
    {
        StringBuilder stringbuilder = (new StringBuilder()).append("Current height: ");
        int j = view.getHeight();
        Log.i("TorroDor", stringbuilder.append(j).toString());
    }

    private final View view;

    HeightLoggingListener(View view) {
		this.view = view;
	}
    
}
