/*
 * Shown when the session ends: it wipes the saved password but keeps the username, then shows a
 * non-cancelable dialog. The dialog's only button closes every activity and opens login. A
 * KickOffEvent in the intent selects the kicked-off message, which names the event's real name;
 * without one, the login-expired message is shown.
 */
package com.meiqia.client.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.meiqia.client.MQApplication;
import com.meiqia.client.R;
import com.meiqia.client.ui.eventbus.KickOffEvent;
import com.meiqia.client.utils.DBUtil;

/**
 * 被迫下线提醒
 */
public class KickOffActivity extends Activity {

    private KickOffEvent mKickoffEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String usernameAndPassword[] = DBUtil.getInstance().getUsernameAndPassword();

        // Index 0 is saved again as the username, so the login form keeps it but needs the
        // password again.
        DBUtil.getInstance().saveUsernameAndPassword(usernameAndPassword[0], "");

        mKickoffEvent = (KickOffEvent) getIntent().getSerializableExtra("kick_event");

        if (mKickoffEvent != null) {
            showKickOffDialog();
        } else {
            showTokenExpiredDialog();
        }
    }

    private void showKickOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back or an outside tap cannot dismiss it; the OK button is the only
        // way out.
        builder.setCancelable(false);
        builder.setTitle("下线提醒");
        String message = getResources().getString(R.string.kick_off_formater);
        builder.setMessage(String.format(message, mKickoffEvent.getRealname()));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quitToLoginActivity();
            }
        });
        builder.show();
    }

    private void quitToLoginActivity() {
        // Every open activity is finished first, then the login screen starts with the new-task
        // flag.
        MQApplication.getInstance().finishAllActivity();
        Intent loginIntent = new Intent(KickOffActivity.this, LoginActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
    }

    private void showTokenExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("登录已过期");
        builder.setMessage("当前登录已经过期，请重新登录！");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                quitToLoginActivity();
            }
        });
        builder.show();
    }

}
