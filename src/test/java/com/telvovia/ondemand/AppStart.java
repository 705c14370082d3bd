package com.telvovia.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvovia.testutil.AppServices;
import com.telvovia.testutil.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The start: runs the app as a device would, against the on-demand server replacement on this
 * machine. Robolectric launches the MAIN/LAUNCHER activity; this runner does what Android does and
 * Robolectric leaves to its caller (binds SwiftRegistrationService, runs the started services,
 * delivers broadcasts, launches each started activity) and prints every screen it reaches, with a
 * PNG of it in target/screens/. Run: mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Rule
    public final ServerRule rule = new ServerRule();

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final File dir = new File(System.getProperty("screens.dir", "target/screens"));

    @Test
    public void startsAndReachesTheHomeScreen() throws Exception {
        rule.prepareDevice(System.getProperty("start.device", "dev-101"));
        Activity home = run(a -> a instanceof ODLaunchActivity
                && ((RecyclerView) a.findViewById(R.id.od_content_container).findViewById(R.id.list)).getChildCount() == 3);
        assertEquals("Harbour View Hotel", ((AppCompatActivity) home).getSupportActionBar().getTitle());
        assertTrue(new File(dir, "02-ODLaunchActivity.png").length() > 0);
    }

    /** Launches the MAIN/LAUNCHER activity and follows the started activities until one is done. */
    Activity run(Predicate<Activity> done) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Intent next = main.setClassName(app, launcher.activityInfo.name);
        dir.mkdirs();
        long deadline = System.currentTimeMillis() + 60_000;
        Activity current = null;
        while (System.currentTimeMillis() < deadline) {
            if (next != null) {
                current = launch(next);
                next = null;
            }
            AppServices.idleMain();
            AppServices.runStarted();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                settle();
                shoot(current);
                next = started;
            } else if (done.test(current)) {
                settle();
                shoot(current);
                return current;
            } else {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("the start did not get past " + current);
    }

    /** Starts one activity as Android would: the one before it stops (and goes if it finished). */
    private Activity launch(Intent intent) throws ClassNotFoundException {
        if (!screens.isEmpty()) {
            ActivityController<? extends Activity> previous = screens.get(screens.size() - 1);
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                screens.remove(previous);
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Lets images and layout passes that are under way finish. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            AppServices.idleMain();
            Thread.sleep(20);
        }
    }

    private int shots;

    /** Prints the screen (its class and the texts it shows) and writes its PNG. */
    private void shoot(Activity activity) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        System.out.println("screen " + shots + ": " + activity.getClass().getSimpleName() + " " + texts + " -> " + png);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
