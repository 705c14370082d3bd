package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.testutil.AppServices;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start (README): runs the app as a device would, against the on-demand server replacement on
 * this machine (port 80). Robolectric launches the MAIN/LAUNCHER activity; what Android does and
 * Robolectric leaves to its caller is done here (SwiftRegistrationService bound in the own
 * package, started services run, broadcasts delivered, each started activity launched). Every
 * screen reached is printed with its texts and drawn to target/screens/NN-Activity.png, until the
 * home screen shows the site's applications. Not part of the test run (the name is no *Test):
 * mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Rule
    public final ServerRule rule = new ServerRule();

    private final File dir = new File(System.getProperty("screens.dir", "target/screens"));
    private int shots;

    @Test
    public void start() throws Exception {
        // the device: a phone the site knows (ANDROID_ID), on Wi-Fi
        rule.prepareDevice(System.getProperty("start.device", "dev-101"));
        Screens screens = new Screens(rule.events());
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        dir.mkdirs();

        Activity screen = screens.launch(main.setClassName(app, launcher));
        long deadline = System.currentTimeMillis() + 60_000;
        while (!(screen instanceof ODLaunchActivity && appsShown(screen))) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the start got no further than " + screen);
            }
            AppServices.idleMain();
            AppServices.runStarted();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                shoot(screen);
                screen = screens.launch(next);
            } else {
                Thread.sleep(20);
            }
        }
        shoot(screen);
        assertEquals("Harbour View Hotel", screen.getTitle().toString());
    }

    private static boolean appsShown(Activity home) {
        View grid = Screens.fragmentView(home, "OD_FRAGMENT");
        return grid != null && ((RecyclerView) grid).getAdapter().getItemCount() > 0
                && ((RecyclerView) grid).getChildCount() == ((RecyclerView) grid).getAdapter().getItemCount();
    }

    /** Prints the screen with the texts it shows and writes its PNG, once its images have come in. */
    private void shoot(Activity activity) throws IOException, InterruptedException {
        for (int i = 0; i < 25; i++) {
            AppServices.idleMain();
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + shots + ": " + activity.getClass().getSimpleName() + " "
                + Screens.texts(decor) + " -> " + png);
    }
}
