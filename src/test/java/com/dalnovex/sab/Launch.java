/*
 * The launcher activity is resolved from the package manager rather than named in code, so the run
 * follows whatever the manifest declares. The backend starts once for the class. After the
 * activity is set up, the main looper is idled for three seconds, then the decor view is captured
 * and walked for its visible text.
 */
package com.dalnovex.sab;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: runs the app in its host (Robolectric) against the backend replacement in stubs/,
 * launches the manifest's MAIN/LAUNCHER activity, writes target/launch.png and prints the screen's
 * texts. Run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {

    @BeforeClass
    public static void backend() throws Exception {
        // startBackend sets sab.api.url, which has to be in place before the activity is built and
        // makes its first requests.
        AppHarness.startBackend();
    }

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The first match is taken; with no launcher activity in the manifest, get(0) throws
        // IndexOutOfBoundsException.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // Idling lets backend replies posted to the main looper reach the screen before it is
        // captured.
        AppHarness.idleFor(3000);
        View root = activity.getWindow().getDecorView();
        File png = new File("target/launch.png");
        AppHarness.screenshot(root, png);
        System.out.println("Started " + launcher.getName() + ", screenshot " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children. Texts print
        // depth-first in tree order, and empty TextViews, Buttons included, print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
