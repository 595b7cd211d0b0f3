/*
 * Drives the app's start as a test. launch walks from the launcher activity through each activity
 * started next, tapping through first-run screens and passing results back down. start then waits
 * for the last screen's texts to settle, prints them and draws the screen to a PNG. settle is the
 * only way forward: it idles the main looper and takes the next started activity. find,
 * visibleTexts and collect walk the view tree depth-first, and other tests use them too.
 */
package com.evnelia.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnelia.market.activity.ActivityGuide;
import com.evnelia.market.activity.warning.ActivityWarningDataFlow;
import com.weldarix.tycushotapps.R;

import org.junit.Test;
import server.MarketServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start as a phone runs it: `mvn -q -o test -Dtest=StartMain`. The launcher intent is resolved
 * through the package manager, its activity is started, and each activity that one starts is
 * started in turn (on first-run screens that wait for the user, the runner taps what a user taps).
 * The last screen's visible texts are printed and its picture is saved to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h780dp")
public class StartMain {

    @Test
    public void start() throws Exception {
        // Serves stubs/server/data on MarketServer.PORT for the lists the tabs load, so it must be
        // up before launch.
        MarketServer server = new MarketServer(MarketServer.PORT, new File("stubs/server/data"));
        Activity screen = launch();
        // The tabs' lists fill from the replacement server on the app's worker threads: run the
        // main looper until the screen's texts have stayed the same for a second (ten seconds at most).
        List<String> seen = visibleTexts(screen.getWindow().getDecorView());
        // still counts consecutive unchanged reads. For example, ten equal reads at 100 ms each
        // end the loop after about a second of quiet, and any change resets still to 0. The loop
        // is capped at 100 rounds.
        for (int i = 0, still = 0; i < 100 && still < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            List<String> now = visibleTexts(screen.getWindow().getDecorView());
            still = now.equals(seen) ? still + 1 : 0;
            seen = now;
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = screen.getWindow().getDecorView();
        // Takes the decor view's laid-out size, which comes from the class's 360 by 780 dp
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        // Passes quality 100; PNG is lossless, so the value does not change the picture.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + png.getAbsolutePath());
        server.stop();
    }

    /** Starts the launcher activity and follows the started activities; returns the last one. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        // Setting the component makes this intent look like the ones settle returns, which the
        // loop below needs.
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        List<Activity> stack = new ArrayList<Activity>();
        Activity current = null;
        while (intent != null) {
            current = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            stack.add(current);
            // First gives the screen about two seconds to start its successor on its own. Only if
            // nothing starts does it tap as a user would and wait again.
            intent = settle(app);
            if (intent == null) {
                userTaps(current);
                intent = settle(app);
            }
            // A screen opened for a result hands it back to the one below when it closes.
            if (intent == null && current.isFinishing() && stack.size() > 1) {
                ShadowActivity finished = shadowOf(current);
                Activity caller = stack.get(stack.size() - 2);
                shadowOf(caller).receiveResult(current.getIntent(), finished.getResultCode(),
                        finished.getResultIntent());
                intent = settle(app);
            }
        }
        // Returns the last activity built, even if it has finished.
        return current;
    }

    /** Runs the main looper until an activity is started or two seconds pass without one. */
    private static Intent settle(Application app) throws InterruptedException {
        // Runs 40 rounds of idle plus 50 ms, about 2 seconds. Started intents without a component
        // are taken off the queue and dropped, so they never end the walk.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** What a user taps on the first-run screens: OK on the data-flow tip, "open" on the guide. */
    private static void userTaps(Activity screen) {
        if (screen instanceof ActivityWarningDataFlow) {
            screen.findViewById(R.id.dlg_btn_2).performClick();
        } else if (screen instanceof ActivityGuide) {
            ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
            // Jumps to the last guide page, where btn_open lies. Idling lets the pager lay that
            // page out before find searches the whole pager.
            pager.setCurrentItem(pager.getAdapter().getCount() - 1);
            shadowOf(Looper.getMainLooper()).idle();
            find(pager, R.id.btn_open).performClick();
        }
    }

    /** Finds a view by id, also inside the windows of embedded activities. */
    public static View find(View view, int id) {
        // Searches depth-first in child order and returns the first match, or null when no view in
        // the tree has the id.
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown TextViews that lie on the screen, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not shown, or has no part inside the visible screen, ends the walk for
        // its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        // Skips empty texts. A TextView that is also a ViewGroup still has its children visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
