/*
 * Builds shared feedback UI: a title-less waiting dialog with a transparent window background, and
 * long toasts centered on screen made from a string resource, a literal text, or a format resource
 * with arguments.
 */
package com.pelvaro.main.pixer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

public class DialogUtil {
    /**
     * Returns the dialog without showing it, so the caller shows and dismisses it. The transparent
     * background leaves only the waiting_dialog layout visible, and canelable decides whether the
     * back key can close it.
     */
    public static Dialog waitingDialog(Context context, boolean canelable){
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.waiting_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(canelable);


        return dialog;
    }

    public static void showToast(Context context, int id) {
        Toast t = Toast.makeText(context, id, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * Shows a ready-made text the same way.
     */
    public static void showToast(Context context, String text) {
        Toast t = Toast.makeText(context, text, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    public static void showToast(Context context, @StringRes int id, Object ... args) {
        String s;
        // For general_request_error, args[0] must hold an Integer code. Code 103 formats with 103
        // and the token_expired text. Any other code, and any other resource, formats with args
        // unchanged.
        if (id == R.string.general_request_error){
            int code = (int)args[0];
            if (code == 103)
                s = context.getString(id, 103, context.getString(R.string.token_expired));
            else
                s = context.getString(id, args);
        }
        else
            s = context.getString(id, args);

        Toast t = Toast.makeText(context, s, Toast.LENGTH_LONG);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }
}
