/*
 * Logs out from a given activity. initiateLogoutProcess asks for confirmation, and only Yes runs
 * logout. logout resets the session, opens the login screen as a fresh task and finishes the
 * activity.
 */
package org.zenveren.demo.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.zenveren.demo.Session;
import org.zenveren.demo.activity.Login2Activity;
import org.zenveren.demo.util.GuiUtil;

/**
 * Asks the user to confirm the logout, then drops the session and returns to the login screen.
 */
public class LogoutHelper {

    private final Activity activity;

    public LogoutHelper(Activity activity) {
        this.activity = activity;
    }

    public void initiateLogoutProcess() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Logout");
        builder.setMessage("Are you sure you want to log out?");
        // No has no listener, so it only closes the dialog.
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
            }
        });
        AlertDialog dialog = builder.show();
        // The colours are changed after show(), once the dialog's views exist.
        GuiUtil.changeAlertDialogColors(dialog);
    }

    private void logout() {
        Session.resetSession();
        Intent intent = new Intent(activity, Login2Activity.class);
        // NEW_TASK combined with CLEAR_TASK clears the old task, so Back cannot return to screens
        // from the ended session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
