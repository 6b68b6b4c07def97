/*
 * Builds and shows a modal AlertDialog whose whole content is the given layout resource, on a
 * transparent default ColorDrawable background. The back key, the search key and touches outside
 * do not close it, so the caller keeps the returned Dialog and must dismiss it itself.
 */
package me.zallefen.go.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;

public class DialogHelper {
    public static Dialog showDialog(Context context, int contentView) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        alertDialog.setCancelable(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_BACK))
                {
                    // Returning true consumes back and search events so they cannot close the
                    // dialog; any other key falls through to normal handling.
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        // The layout is set after show(), because showing runs the dialog's own content setup,
        // which would replace a layout set earlier.
        alertDialog.show();
        alertDialog.setContentView(contentView);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

}
