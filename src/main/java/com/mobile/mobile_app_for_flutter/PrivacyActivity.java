/*
 * Launch screen that checks PrivacyUtils for stored consent. With consent, MainActivity opens at
 * once. Without it, the privacy dialog asks: agreeing stores consent and then opens MainActivity,
 * while declining closes this screen.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mobile.mobile_app_for_flutter.privacy.CommonDialog;
import com.mobile.mobile_app_for_flutter.privacy.PrivacyUtils;

// The shell's entry: asks for consent to the user agreement and privacy policy until it is given, then opens MainActivity.
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrivacyUtils.isAgree(this)) {
            openMain();
            // The return keeps the dialog from also being shown after MainActivity has started.
            return;
        }
        PrivacyUtils.showPrivacyDialog(this, new CommonDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                // Consent is stored before leaving, so later launches skip the dialog.
                PrivacyUtils.setAgree(PrivacyActivity.this);
                openMain();
            }

            @Override
            public void onNegtiveClick() {
                finish();
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so pressing back in MainActivity doesn't come back here.
        finish();
    }
}
