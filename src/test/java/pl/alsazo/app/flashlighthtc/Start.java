/*
 * Starts whichever activity the manifest marks as this app's launcher entry under Robolectric and
 * runs it through its start-up lifecycle. It then draws the whole window into an ARGB bitmap and
 * saves it as a PNG. launch() resolves and starts the activity, and start() only captures and
 * writes the picture. Native graphics mode is what lets drawing the view render real pixels.
 */
package pl.alsazo.app.flashlighthtc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from the manifest's launcher entry and writes what the main
 * screen shows to target/main-screen.png: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Resolves the launcher activity as the home screen does and starts it. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match; if this package has no launcher entry, the list is empty
        // and this throws IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        // Naming the class makes the intent explicit, and the new-task flag matches a start from
        // the home screen.
        intent.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() drives create, start and resume and makes the window visible, so the views are
        // laid out before start() measures them; asSubclass throws ClassCastException if the entry
        // is not an Activity.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup's layout, and a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist
        // or the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen of " + activity.getClass().getName() + " written to target/main-screen.png");
    }
}
