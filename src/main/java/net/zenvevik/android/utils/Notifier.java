package net.zenvevik.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class Notifier {

    /**
     * A dialog with the message and an OK button. The context must be an activity.
     */
    public static void alert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void toastLong(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
