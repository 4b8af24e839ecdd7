/*
 * Drives the profile's settings, avatar and camera screens under Robolectric against a local
 * backend that is started once for the class and then keeps its state, such as changed passwords.
 * Robolectric does not run the activity stack, so the helpers do it by hand. `follow` consumes the
 * activity that a screen started for a result, checks its class and request code, and builds it
 * from that intent. `back` then delivers the finished activity's result to the caller. Tests must
 * call `follow` before the started screen acts and `back` only after it has finished. They check
 * both the UI and the requests the backend recorded.
 */
package com.dalnovex.sab.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes bitmap creation, JPEG compression and decoding produce real pixels, which
 * the size checks read. The fixed width, height and density give every run the same layout and
 * screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SettingsAvatarTest {

    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        // Runs once for the whole class, so a password changed by one test stays changed for any
        // later test that signs in as the same user.
        server = AppHarness.startBackend();
    }

    /** The signed-in user's profile screen, once it shows the user. */
    private static ProfileFragmentActivity profile(String username, String password) throws Exception {
        // The harness signs in before the activity is built, so the profile opens on the signed-in
        // user rather than on the sign-in form.
        AppHarness.signIn(username, password);
        ProfileFragmentActivity activity = Robolectric.buildActivity(ProfileFragmentActivity.class).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.username);
        // The user's details arrive asynchronously, so the helper returns only once the name field
        // holds the expected username.
        AppHarness.waitUntil(() -> name.getText().toString().equals(username));
        return activity;
    }

    /** Starts the activity that the caller started for a result, and hands its result back. */
    private static <T extends Activity> T follow(Activity caller, Class<T> type, int requestCode) {
        // Reads the most recent start-for-result that the caller recorded; without it, the next
        // screen would never be created.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // The started screen is built from the very intent the caller sent, so it receives the
        // same extras.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void back(Activity caller, Activity started) {
        // Fails if the screen has not finished yet, since a result delivered before `finish` would
        // be incomplete.
        assertTrue(started.isFinishing());
        // Robolectric matches the original intent to its request code, so the caller's
        // `onActivityResult` sees the code that `follow` checked.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    private static String changePassword(Activity settings, String old, String password, String confirm) throws Exception {
        View root = settings.getWindow().getDecorView();
        Ui.type(root, R.id.old_password, old);
        Ui.type(root, R.id.new_password, password);
        Ui.type(root, R.id.confirm_password, confirm);
        // `dialogAfter` waits for the server's answer dialog, and the helper returns that dialog's
        // message text.
        AlertDialog answer = Ui.dialogAfter(() -> Ui.click(root, "Change password"));
        // Dismissing first leaves no dialog showing for the next `dialogAfter` to wait on; the
        // message view can still be read afterwards.
        answer.dismiss();
        return Ui.message(answer);
    }

    @Test
    public void settingsChangePasswordVerifyFeedbackLogout() throws Exception {
        ProfileFragmentActivity activity = profile("bob", "bob123");
        Ui.click(activity.findViewById(R.id.user), "Settings");
        ProfileSettingsActivity settings = follow(activity, ProfileSettingsActivity.class, 120);
        View root = settings.getWindow().getDecorView();
        // The verification block is visible for this user, and the next line checks that it shows
        // the address stored on the server.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.verification_layout).getVisibility());
        assertEquals("bob@example.com", ((TextView) settings.findViewById(R.id.verification_email)).getText().toString());
        AppHarness.screenshot(root, new File("target/profile/settings.png"));

        assertEquals("Password successfully changed", changePassword(settings, "bob123", "bob456", "bob456"));
        assertEquals("Email successfully sent", Ui.message(Ui.dialogAfter(() -> Ui.click(root, "Resend verification email"))));
        // The resend must reach the backend as a `validate_email` request for this user, not just
        // show a dialog.
        assertNotNull(Ui.record(server, "validate_email", "bob"));

        Ui.click(root, "Send feedback");
        // Send feedback starts a chooser, and the mail intent is wrapped inside it under
        // `EXTRA_INTENT`.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Ui.click(root, "Log out");
        // Logging out finishes the settings screen, and only its result being handed back lets the
        // profile react.
        back(activity, settings);
        ViewSwitcher flipper = (ViewSwitcher) activity.findViewById(R.id.viewFlipper);
        // `waitUntil`'s result is ignored here, so the next line repeats the check to make the
        // test fail if the sign-in view never came back.
        AppHarness.waitUntil(() -> flipper.getDisplayedChild() == 0);
        assertEquals(0, flipper.getDisplayedChild());
        assertNull(Settings.USER);
        // The server session must also be gone, not just the local user.
        assertFalse(AppHarness.call(SabApiClient::isAuthenticated).getBoolean("is_authenticated"));
        // Signing in with the new password proves the change at the top of the test reached the
        // server.
        assertEquals("OK", AppHarness.call(h -> SabApiClient.login("bob", "bob456", h)).getString("result"));
    }

    @Test
    public void passwordIsSentOnlyWhenFilledAndConfirmed() throws Exception {
        ProfileFragmentActivity activity = profile("carol", "carol123");
        Ui.click(activity.findViewById(R.id.user), "Settings");
        ProfileSettingsActivity settings = follow(activity, ProfileSettingsActivity.class, 120);
        View root = settings.getWindow().getDecorView();
        Ui.type(root, R.id.old_password, "carol123");
        // With only the old password filled, the click must send nothing.
        Ui.click(root, "Change password");
        Ui.type(root, R.id.new_password, "new1");
        Ui.type(root, R.id.confirm_password, "New1");
        // The confirmation differs only in letter case, so a match that ignored case would wrongly
        // send a change here.
        Ui.click(root, "Change password");
        // Only this attempt has all three fields filled and matching, so it reaches the server and
        // gets the server's refusal.
        assertEquals("Old password is incorrect", changePassword(settings, "wrong", "new1", "new1"));
        // The original password still works, which shows neither earlier click changed it.
        assertEquals("OK", AppHarness.call(h -> SabApiClient.login("carol", "carol123", h)).getString("result"));
    }

    private static File jpeg(int width, int height, int orientation) throws Exception {
        // Every call writes to the same cache file, so a second call replaces the first picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bitmap is blank because only its size matters. Compression writes no orientation
            // tag, which is why the EXIF step follows.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // The tag is saved after compression; for example, 40×20 with `ROTATE_90` should display
        // as 20×40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Settings tapped on the own profile before it loaded (here its request fails) reads "not verified". */
    @Test
    public void settingsBeforeOwnProfileLoads() throws Exception {
        AppHarness.signIn("alice", "alice123");
        // An unknown path makes the profile request fail; the `finally` restores the address so
        // later requests in this and other tests reach the real backend.
        System.setProperty("sab.api.url", server.url() + "down/");
        ProfileFragmentActivity profile;
        try {
            profile = Robolectric.buildActivity(ProfileFragmentActivity.class).setup().get();
            // Gives the failing request time to complete, so the profile has settled with no user
            // details loaded.
            AppHarness.idleFor(300);
        } finally {
            System.setProperty("sab.api.url", server.url());
        }
        // Calls the screen's Settings handler directly with a null view, with no tap on a shown
        // button.
        profile.Settings(null);
        Intent settings = shadowOf(profile).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The default is true, so a false read proves the screen put `email_verified` as false
        // rather than leaving it out.
        assertFalse(settings.getBooleanExtra("email_verified", true));
    }

    /** Taps Change avatar and picks the dialog's item: 0 gallery, 1 camera. */
    private static AvatarActivity chooseAvatar(ProfileFragmentActivity activity, int item) throws Exception {
        AlertDialog dialog = Ui.dialogAfter(() -> Ui.click(activity.findViewById(R.id.user), "Change avatar"));
        // The clicked list position selects the source, and the avatar screen is then expected
        // under request code 121.
        dialog.getListView().performItemClick(null, item, item);
        return follow(activity, AvatarActivity.class, 121);
    }

    private static Bitmap preview(AvatarActivity avatar) {
        // Reads the pixels the preview actually shows, so tests can check its size after rotation.
        return ((BitmapDrawable) ((ImageView) avatar.findViewById(R.id.imagePreview)).getDrawable()).getBitmap();
    }

    @Test
    public void galleryAvatarIsTurnedSavedAndShown() throws Exception {
        ProfileFragmentActivity activity = profile("alice", "alice123");
        AvatarActivity avatar = chooseAvatar(activity, 0);
        // The chosen dialog item reaches the avatar screen as its `type` extra.
        assertEquals("gallery", avatar.getIntent().getStringExtra("type"));
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        // The avatar screen starts a chooser around a get-content intent, which is unwrapped here.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.fromFile(jpeg(40, 20, ExifInterface.ORIENTATION_ROTATE_90));
        // Returning a file URI through the shadow stands in for the picker's answer.
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // 20 wide and 40 high is the 40×20 picture turned by the 90° EXIF tag.
        assertEquals(20, preview(avatar).getWidth());
        assertEquals(40, preview(avatar).getHeight());
        AppHarness.screenshot(avatar.getWindow().getDecorView(), new File("target/profile/avatar.png"));

        Ui.click(avatar.getWindow().getDecorView(), "Save");
        back(activity, avatar);
        ImageView shown = (ImageView) activity.findViewById(R.id.avatar);
        // The profile reloads its avatar asynchronously, so the test waits until the shown bitmap
        // has the rotated height.
        AppHarness.waitUntil(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() == 40);
        assertEquals(20, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        // The server stores the saved avatar and reports its path in the profile.
        assertTrue(AppHarness.call(SabApiClient::profile).getString("avatar").endsWith("img/a0.jpg"));
    }

    /** A picker's provider whose rows have no file path, as document providers give. */
    public static class NoPathProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"photo.jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPickWithoutAFileKeepsThePreview() throws Exception {
        Robolectric.buildContentProvider(NoPathProvider.class).create("picker");
        // Built directly with the gallery type, with no profile or sign-in needed.
        AvatarActivity avatar = Robolectric.buildActivity(AvatarActivity.class, new Intent().putExtra("type", "gallery")).setup().get();
        ImageView preview = (ImageView) avatar.findViewById(R.id.imagePreview);
        Drawable before = preview.getDrawable();
        ShadowActivity.IntentForResult pick = shadowOf(avatar).getNextStartedActivityForResult();
        shadowOf(avatar).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));
        // The very same drawable object must remain, so the preview was not replaced. The next
        // line checks that the screen also stays open.
        assertSame(before, preview.getDrawable());
        assertFalse(avatar.isFinishing());
    }

    @Test
    public void cameraTakesThePictureOrCancelsWithoutCamera() throws Exception {
        ProfileFragmentActivity activity = profile("alice", "alice123");
        AvatarActivity avatar = chooseAvatar(activity, 1);
        // With no camera feature declared, the camera screen must finish at once with
        // `RESULT_CANCELED`.
        CameraActivity none = follow(avatar, CameraActivity.class, 125);
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        // From here a back-facing camera with id 0 exists, so the camera screen can open it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Calling the avatar screen's `onCancel` must make it start the camera screen again, which
        // the next `follow` checks.
        avatar.onCancel(null);
        CameraActivity camera = follow(avatar, CameraActivity.class, 125);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        SurfaceView surface = (SurfaceView) camera.findViewById(R.id.cameraSurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback is told by hand that
        // the fake surface exists, which is what starts the preview.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // Reads the camera the screen opened through its private `camera` field.
        Camera device = ReflectionHelpers.getField(camera, "camera");
        assertTrue(shadowOf(device).isPreviewing());
        AppHarness.screenshot(camera.getWindow().getDecorView(), new File("target/profile/camera.png"));

        camera.findViewById(R.id.cameraPreview).performClick();
        // A tap on the preview must finish the screen.
        assertTrue(camera.isFinishing());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
        // The picture callback is invoked directly with a 30×50 JPEG carrying no orientation tag,
        // so the preview should keep that size unrotated.
        camera.onPictureTaken(photo.toByteArray(), device);
        back(avatar, camera);
        assertEquals(30, preview(avatar).getWidth());
        assertEquals(50, preview(avatar).getHeight());
    }
}
