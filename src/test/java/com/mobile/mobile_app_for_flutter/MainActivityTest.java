/*
 * Checks that starting MainActivity on a HUAWEI device resets the launcher's badge to 0: the test
 * registers LauncherBadgeProvider under the launcher's settings authority, starts the activity and
 * reads the provider call it recorded. That call must name the method "change_badge" and carry the
 * app package, PrivacyActivity as the launched class and a badge number of 0.
 */
package com.mobile.mobile_app_for_flutter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void resumingOnAHuaweiDeviceClearsTheLauncherBadge() {
        // Set before the activity starts, so its manufacturer check during setup sees HUAWEI.
        ShadowBuild.setManufacturer("HUAWEI");
        LauncherBadgeProvider launcher = Robolectric.setupContentProvider(LauncherBadgeProvider.class,
                "com.huawei.android.launcher.settings");
        // setup takes the activity through create, start and resume.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("change_badge", launcher.mMethod);
        assertEquals("com.meiqia.client", launcher.mExtras.getString("package"));
        assertEquals(PrivacyActivity.class.getName(), launcher.mExtras.getString("class"));
        // The default of -1 makes a missing badgenumber fail instead of reading as 0.
        assertEquals(0, launcher.mExtras.getInt("badgenumber", -1));
    }

    // the launcher's badge provider: keeps the last call
    public static class LauncherBadgeProvider extends ContentProvider {
        String mMethod;
        Bundle mExtras;

        /**
         * Each call overwrites the previous one, so the test sees only the most recent; returning
         * null gives the caller no result bundle.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            mMethod = method;
            mExtras = extras;
            return null;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
