/*
 * Tests the profile screen's sign-in side under Robolectric against a backend started once per
 * class: password sign-in, account creation, forgotten password and the login button that goes
 * through `LoginActivity`. Before each test the static user is cleared, so the profile opens on
 * the sign-in form, child 0 of its view switcher; a signed-in profile shows child 1. Helpers find
 * buttons by their text, wait for asynchronous answers and read the backend's request records to
 * see what the app sent. The user and the server state persist between tests, so later steps sign
 * out by resetting `Settings.USER`.
 */
package com.dalnovex.sab.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalnovex.Settings;
import com.dalnovex.network.SabApiClient;
import com.dalnovex.sab.AppHarness;
import com.dalnovex.sab.R;
import com.facebook.LoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Same screen size and density as the other profile tests, with native graphics for the
 * screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SignInTest {

    private static BackendServer server;

    @BeforeClass
    public static void backend() throws Exception {
        // Shared by every test; the created accounts and linked logins stay on it for later tests.
        server = AppHarness.startBackend();
    }

    @Before
    public void signedOut() {
        // Without this, a user signed in by an earlier test would open the profile screen rather
        // than the sign-in form.
        Settings.USER = null;
    }

    private static ProfileFragmentActivity open() {
        return Robolectric.buildActivity(ProfileFragmentActivity.class).setup().get();
    }

    private static int shownChild(Activity activity) {
        return ((ViewSwitcher) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
    }

    /** Waits until the profile shows the signed-in user's name. */
    private static String profileName(Activity activity) throws Exception {
        // The name view inside the user panel fills in asynchronously, so the helper waits until
        // it is non-empty before reading it.
        TextView name = (TextView) activity.findViewById(R.id.user).findViewById(R.id.username);
        AppHarness.waitUntil(() -> name.length() > 0);
        return name.getText().toString();
    }

    @Test
    public void signInShowsServerMessageThenProfile() throws Exception {
        ProfileFragmentActivity activity = open();
        View root = activity.findViewById(R.id.login);
        AppHarness.screenshot(activity.getWindow().getDecorView(), new File("target/profile/sign_in.png"));
        Ui.type(root, R.id.loginUsername, "alice");
        Ui.type(root, R.id.loginPassword, "wrong");
        AlertDialog error = Ui.dialogAfter(() -> Ui.click(root, "Sign in"));
        // The server's own message is shown, and the screen stays on the sign-in form.
        assertEquals("Wrong username or password", Ui.message(error));
        assertEquals(0, shownChild(activity));

        error.dismiss();
        Ui.type(root, R.id.loginPassword, "alice123");
        Ui.click(root, "Sign in");
        assertEquals("alice", profileName(activity));
        assertEquals(1, shownChild(activity));
        // After a successful sign-in the password field must be cleared.
        assertEquals("", ((EditText) root.findViewById(R.id.loginPassword)).getText().toString());
    }

    @Test
    public void failedSignInClosesProgressAndSaysSo() throws Exception {
        ProfileFragmentActivity activity = open();
        View root = activity.findViewById(R.id.login);
        Ui.type(root, R.id.loginUsername, "alice");
        Ui.type(root, R.id.loginPassword, "alice123");
        // A path the server doesn't know answers an error status.
        System.setProperty("sab.api.url", server.url() + "down/");
        try {
            AlertDialog error = Ui.dialogAfter(() -> Ui.click(root, "Sign in"));
            // The failure shows the app's generic error string, not a server message.
            assertEquals(activity.getString(R.string.error), Ui.message(error));
        } finally {
            System.setProperty("sab.api.url", server.url());
        }
        // The private progress dialog is read by reflection and must be hidden after the failure.
        assertFalse(((ProgressDialog) ReflectionHelpers.getField(activity, "progress")).isShowing());
        assertEquals(0, shownChild(activity));
    }

    /** Fills the create-account form, ticks the given sex (or none) and sends it; answers the gender sent. */
    private static String create(ProfileFragmentActivity activity, String username, String sex) throws Exception {
        View root = activity.findViewById(R.id.login);
        Ui.click(root, "Create an account");
        Ui.type(root, R.id.create_username, username);
        Ui.type(root, R.id.create_email, username + "@example.com");
        Ui.type(root, R.id.create_password, "pw");
        // A null sex leaves both choices unticked, to test the default.
        if (sex != null)
            Ui.click(root, sex);
        Ui.click(root, "Create");
        // The gender is read from the backend's record of the registration request, which arrives
        // asynchronously.
        AppHarness.waitUntil(() -> Ui.record(server, "register_user", username) != null);
        return Ui.record(server, "register_user", username).get("gender").getAsString();
    }

    @Test
    public void createAccountShowsTakenNameThenProfile() throws Exception {
        ProfileFragmentActivity activity = open();
        View root = activity.findViewById(R.id.login);
        Ui.click(root, "Create an account");
        Ui.type(root, R.id.create_username, "alice");
        // Only the username is filled, so this checks that a taken name is refused with the
        // server's message.
        AlertDialog error = Ui.dialogAfter(() -> Ui.click(root, "Create"));
        assertEquals("Username already registered", Ui.message(error));
        error.dismiss();

        // A name in another script arrives as typed.
        assertEquals("M", create(activity, "Дора", "Male"));
        // The name typed in another script reaches the server and comes back unchanged, along with
        // the matching email.
        assertEquals("Дора", profileName(activity));
        assertEquals("Дора@example.com", ((TextView) activity.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void sexChoiceSendsFemaleUnlessMaleTicked() throws Exception {
        assertEquals("F", create(open(), "erin", "Female"));
        // The first account creation signed in, so the user is cleared to get the sign-in form
        // again.
        Settings.USER = null;
        // With no choice ticked the app still sends F.
        assertEquals("F", create(open(), "fay", null));
    }

    @Test
    public void forgotPasswordShowsInstructionsOrMessage() throws Exception {
        ProfileFragmentActivity activity = open();
        View root = activity.findViewById(R.id.login);
        AlertDialog ask = Ui.dialogAfter(() -> Ui.click(root, "Forgot password?"));
        Ui.type(ask.getWindow().getDecorView(), R.id.dialog_input, "nobody@example.com");
        AlertDialog error = Ui.dialogAfter(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // An unknown address gets the server's message in a new dialog.
        assertEquals("No account with that email or username", Ui.message(error));

        AlertDialog again = Ui.dialogAfter(() -> Ui.click(root, "Forgot password?"));
        // The address typed in capitals still finds the account, and the instructions string is
        // shown.
        Ui.type(again.getWindow().getDecorView(), R.id.dialog_input, "BOB@example.com");
        AlertDialog sent = Ui.dialogAfter(() -> again.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(activity.getString(R.string.reset_password_instructions), Ui.message(sent));
        // The reset must reach the backend as a request recorded for this user.
        assertNotNull(Ui.record(server, "reset_password", "bob"));
    }

    /** Taps the Facebook button and hands the sign-in stand-in's answer back, as the system does. */
    private static void facebookSignIn(ProfileFragmentActivity activity) {
        activity.findViewById(R.id.login_button).performClick();
        // The login button must start `LoginActivity` for a result with request code 64206.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(64206, started.requestCode);
        // The login screen is built from the started intent and finishes during setup, so its
        // result code and data can be passed straight back.
        Activity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    /** Checks that the dialog asks for a username, types one and presses OK. */
    private static AlertDialog answer(AlertDialog ask, String username) throws Exception {
        // Checks the dialog's title, then types into the first `EditText` found in it.
        assertEquals(ask.getContext().getString(R.string.enter_username), shadowOf(ask).getTitle().toString());
        ((EditText) Ui.find(ask.getWindow().getDecorView(), EditText.class)).setText(username);
        // Pressing OK leads to the next dialog, which is returned, or null if none appears.
        return Ui.dialogAfter(() -> ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void facebookSignInRegistersThenSignsIn() throws Exception {
        ProfileFragmentActivity activity = open();
        // A first login with an unlinked account asks for a username; a taken name gets the
        // server's refusal.
        AlertDialog taken = answer(Ui.dialogAfter(() -> facebookSignIn(activity)), "alice");
        assertEquals("Username already registered", Ui.message(taken));
        // OK on the refusal asks for a username again.
        AlertDialog ask = Ui.dialogAfter(() -> taken.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        answer(ask, "fbuser");
        assertEquals("fbuser", profileName(activity));
        String token = activity.getSharedPreferences("facebook", 0).getString("access_token", null);
        // Expected avatar path from the stored access token's hash, masked to be non-negative; for
        // example, a hash of -5 gives 2147483643.
        String avatar = "img/fb-" + (token.hashCode() & 0x7fffffff) + ".png";
        AppHarness.waitUntil(() -> AppHarness.call(SabApiClient::profile).getString("avatar").endsWith(avatar));
        assertTrue(AppHarness.call(SabApiClient::profile).getString("avatar").endsWith(avatar));

        // Signs the harness session in as another user and clears the local one, so the login that
        // follows must find the account by the token alone.
        AppHarness.signIn("bob", "bob123");
        Settings.USER = null;
        ProfileFragmentActivity again = open();
        facebookSignIn(again);
        // The second login lands straight on the created account without asking for a username, so
        // the token is linked to it.
        assertEquals("fbuser", profileName(again));
    }
}
