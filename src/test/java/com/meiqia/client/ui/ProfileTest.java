/*
 * Edits the signed-in agent's profile screen (drawer item 1) and checks the fake server's record
 * of agent 2, read through ProfileRoutes. Nickname and signature go through input dialogs, the
 * avatar through the photo picker, a crop intent and an upload, and the password through the reset
 * form with its checks. drawer, openDrawerItem and text are package-level helpers, and
 * NotificationTest imports openDrawerItem. MediaStoreProvider feeds one image path to the picker;
 * its path must be set before the provider is registered and the picker queries it.
 */
package com.meiqia.client.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.meiqia.client.BackendTestBase;
import com.meiqia.client.R;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import backend.ProfileRoutes;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends BackendTestBase {

    /**
     * The private drawer field is read by reflection.
     */
    static Drawer drawer(MainActivity main) throws Exception {
        Field field = MainActivity.class.getDeclaredField("drawer");
        field.setAccessible(true);
        return (Drawer) field.get(main);
    }

    /** Picks a drawer item as a tap would (the drawer fires its click listener). */
    static void openDrawerItem(MainActivity main, int identifier) throws Exception {
        // Passing true fires the drawer's click listener, so the item's screen is opened the same
        // way a tap opens it.
        drawer(main).setSelection(identifier, true);
        waitFor(() -> true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void editProfileRow(MainActivity main, int rowId, String value) {
        // Clicking the row opens a MaterialDialog; the latest dialog is taken from ShadowDialog,
        // filled, and confirmed with its positive button.
        main.findViewById(rowId).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(value);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void nicknameAndSignatureAreSavedOnTheServerAndShown() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        openDrawerItem(main, 1);
        final JsonObject li = ProfileRoutes.agent(mServer, 2);
        editProfileRow(main, R.id.agent_name_rl, "李小雷");
        // The nickname is awaited on the server, while the signature is awaited on screen and then
        // checked on the server.
        waitFor(() -> "李小雷".equals(li.get("nickname").getAsString()));
        editProfileRow(main, R.id.agent_signature_rl, "随时为您服务");
        waitFor(() -> "随时为您服务".equals(text(main, R.id.agent_signature)));
        assertEquals("随时为您服务", li.get("signature").getAsString());
        assertEquals("李小雷", text(main, R.id.agent_name));
        assertEquals("li@corp.test", text(main, R.id.user_email));
    }

    /** The device's pictures, as the media store lists them to the photo picker. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; set before setupContentProvider.
         */
        static String sImagePath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Whatever the query asks for, it returns a single row with only the DATA column
            // holding sImagePath.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sImagePath});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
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

    @Test
    public void avatarIsPickedCroppedUploadedAndSaved() throws Exception {
        // External storage is marked mounted so the picture can be created under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
        photo.getParentFile().mkdirs();
        photo.createNewFile();
        MediaStoreProvider.sImagePath = photo.getPath();
        // Registering under MediaStore.AUTHORITY routes media queries from the picker to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity main = signIn("li@corp.test", "agent123");
        openDrawerItem(main, 1);

        main.findViewById(R.id.avatar_rl).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        BGAPhotoPickerActivity picker = Robolectric.buildActivity(BGAPhotoPickerActivity.class, pick).setup().get();
        ((GridView) picker.findViewById(R.id.mq_stub_photo_picker_grid)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.mq_stub_photo_picker_submit).performClick();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // the system crop screen writes the cropped picture where the app asks
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The crop intent must point at the picked file.
        assertEquals(Uri.fromFile(photo), crop.getData());
        byte[] cropped = "cropped avatar".getBytes(StandardCharsets.UTF_8);
        // Writes known bytes to the crop output path the app asked for; these bytes are later
        // compared with the uploaded file.
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(cropped);
        }
        final JsonObject li = ProfileRoutes.agent(mServer, 2);
        // The old avatar is kept as JSON text, so the wait below sees any change.
        final String before = li.get("avatar").toString();
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());

        waitFor(() -> !li.get("avatar").toString().equals(before));
        String url = li.get("avatar").getAsString();
        // The server file name is the URL part after the last '/', so ".../a/b.png" gives "b.png";
        // its stored bytes must equal the cropped ones.
        assertArrayEquals(cropped, ProfileRoutes.file(mServer, url.substring(url.lastIndexOf('/') + 1)));
        // The signed-in agent's avatar is updated in the app too, not only on the server.
        waitFor(() -> url.equals(main.getLoginAgent().getAvatar()));
    }

    private static void changePassword(MainActivity main, String old, String newPassword, String repeat) {
        ((EditText) main.findViewById(R.id.et_reset_password_old_pwd)).setText(old);
        ((EditText) main.findViewById(R.id.et_reset_password_new_pwd)).setText(newPassword);
        EditText repeatEt = (EditText) main.findViewById(R.id.et_reset_password_repeat_pwd);
        repeatEt.setText(repeat);
        // IME_ACTION_GO from the repeat field submits the form, as the keyboard's Go key would.
        repeatEt.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void passwordChangeChecksTheOldOneAndTheLengthAndTheNewOneSignsIn() throws Exception {
        MainActivity main = signIn("li@corp.test", "agent123");
        openDrawerItem(main, 1);
        main.findViewById(R.id.agent_resetpwd_rl).performClick();
        waitFor(() -> main.findViewById(R.id.et_reset_password_old_pwd) != null);
        final JsonObject li = ProfileRoutes.agent(mServer, 2);

        changePassword(main, "agent999", "newpass123", "newpass123");
        // The server rejects the wrong old password, so the toast comes after a round trip and is
        // awaited.
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));

        changePassword(main, "agent123", "short1", "short1");
        // A six-character password is refused locally: the toast is already there without waiting,
        // and the server still holds the old password.
        assertEquals(main.getString(R.string.invalid_pwd_tip), ShadowToast.getTextOfLatestToast());
        assertEquals("agent123", li.get("password").getAsString());

        changePassword(main, "agent123", "newpass123", "newpass123");
        // The form closes after a successful change, which is why its field disappears.
        waitFor(() -> main.findViewById(R.id.et_reset_password_old_pwd) == null);
        assertEquals("newpass123", li.get("password").getAsString());

        // sign out from the drawer, then sign in with the new password
        openDrawerItem(main, 3);
        waitFor(main::isFinishing);
        signIn("li@corp.test", "newpass123");
    }
}
