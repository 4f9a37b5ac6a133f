/*
 * Runs PrivacyActivity through its first-start privacy dialog: the message's two links open the
 * agreement and privacy pages as ACTION_VIEW intents, agreeing stores the consent and moves on to
 * MainActivity, and refusing just finishes. Robolectric gives each test fresh shared preferences
 * and dialogs, so every test begins as a first start except aLaterStartSkipsTheDialog, which
 * stores the consent flag itself.
 */
package com.mobile.mobile_app_for_flutter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.mobile.mobile_app_for_flutter.privacy.PrivacyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrivacyActivityTest {

    @Test
    public void firstStartShowsThePrivacyDialogWithItsTwoLinks() {
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(R.id.privacy_message_tv);
        // Without LinkMovementMethod, taps on the text would never reach its ClickableSpans.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) message.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        String[] titles = {"《用户协议》", "《隐私政策》"};
        String[] urls = {"https://www.vendor.example/agreement", "https://www.vendor.example/privacy-clause"};
        // The links are checked in span order, the user agreement first; each must cover exactly
        // its bracketed title.
        for (int i = 0; i < links.length; i++) {
            assertEquals(titles[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Clicking the span directly starts one view intent; getNextStartedActivity removes it
            // from the queue, so each round reads the start made by its own click.
            links[i].onClick(message);
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }

    @Test
    public void agreeingIsSavedAndOpensMainActivity() {
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.privacy_positive_btn).performClick();
        // Agreeing closes the dialog, stores the flag isAgree reads, starts MainActivity and
        // finishes this screen.
        assertFalse(dialog.isShowing());
        assertTrue(PrivacyUtils.isAgree(activity));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLaterStartSkipsTheDialog() {
        // commit writes synchronously, so the flag is stored before the activity reads "agree"
        // from the "privacy" file.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy", Context.MODE_PRIVATE)
                .edit().putBoolean("agree", true).commit();
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // No dialog at all is shown on this start.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingCloses() {
        Activity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_negtive_btn).performClick();
        assertTrue(activity.isFinishing());
        // Refusing finishes without starting anything or storing consent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(PrivacyUtils.isAgree(activity));
    }
}
