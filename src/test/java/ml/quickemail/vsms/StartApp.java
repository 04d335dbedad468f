/*
 * Opens the app through its launcher intent in Robolectric with native graphics, after granting
 * both permissions and adding two contacts. It then draws the window into a PNG under target and
 * checks that the To: field is on screen.
 */
package ml.quickemail.vsms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the phone's part of opening the app, as a user who granted its permissions taps
 * its icon, and saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void openFromLauncher() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // These are granted before launch, so the screen opens without asking for permissions.
        shadowOf(phone).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        PhoneContacts.install().add("Bob", "5550002").add("Alice", "5550001");

        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        // The launcher activity is read from the manifest, so the test follows whichever screen it
        // names.
        Class<? extends Activity> screenClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screenClass, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // Width and height come from the layout that setup performed; createBitmap throws on zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(activity.findViewById(R.id.editTextContact).isShown());
    }
}
