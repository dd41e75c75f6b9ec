package tw.quanerio.uniform;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import appserver.AppServer;
import tw.com.gleeshare.uniform.R;

/**
 * The start. Android starts the app by its launcher activity; here Robolectric is that host, and
 * the server replacement in stubs/server answers for http://app.example/. This class does the
 * host's part: it launches the launcher activity, lets it load, opens the activity that it starts,
 * and prints and saves (target/*.png) what the screens show. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppServer server = AppServer.start();
        server.useAsProxy();
        try {
            // the person using the device has granted the location permissions
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

            ActivityController<? extends Activity> splash = launch();
            screenshot(splash.get(), "splash");
            MainActivity main = openStarted(splash.get(), null).get();

            ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
            System.out.println("== main screen: pages");
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                System.out.println("  " + i + ": " + pager.getAdapter().getPageTitle(i));
            }
            System.out.println("== map: markers");
            for (Marker marker : map(main).getMarkers()) {
                System.out.println("  " + marker.getTitle() + " at " + marker.getPosition());
            }
            screenshot(main, "main_map");

            System.out.println("== school list");
            ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandableListView1)).getExpandableListAdapter();
            for (int g = 0; g < list.getGroupCount(); g++) {
                System.out.println("  " + ((Map<?, ?>) list.getGroup(g)).get("city"));
                for (int c = 0; c < list.getChildrenCount(g); c++) {
                    System.out.println("    " + ((Map<?, ?>) list.getChild(g, c)).get("school"));
                }
            }
            main.findViewById(R.id.imageButton1).performClick();
            idleFor(700);
            screenshot(main, "main_list");

            pager.setCurrentItem(2);
            idleFor(700);
            screenshot(main, "main_blog");
        } finally {
            server.stop();
        }
    }

    /** Launches the activity of the launcher intent, as the home screen does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /**
     * Waits until the activity has started another one, then brings up MainActivity with that
     * intent: a new one, or, as its launch mode is singleTask, the running one given the intent.
     */
    static ActivityController<MainActivity> openStarted(final Activity from, ActivityController<MainActivity> running) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (running == null) {
            running = Robolectric.buildActivity(MainActivity.class, intent).setup();
        } else {
            running.newIntent(intent).restart().resume();
        }
        idleFor(1000);
        return running;
    }

    /** The map of MainActivity's map page. */
    static GoogleMap map(Activity main) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Runs the main thread, with its clock, until the condition holds; work on other threads goes on meanwhile. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            if (condition.call()) {
                return;
            }
            idleFor(10);
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(screenshot target/" + name + ".png)");
    }
}
