/*
 * Robolectric base for the app tests. Before each test it clears the app's static data and
 * switches the app to a freshly started AppServer, and after each test it stops whichever server
 * is current. Helpers find MainActivity's title strip and draw it onto a bitmap canvas whose
 * shadow records each drawn text and rectangle. Others find map markers by title, and read or
 * close the newest dialog.
 */
package tw.quanerio.uniform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;
import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseApplication;
import tw.quanerio.uniform.widget.PagerSlidingStrip;

/**
 * Runs the app against the server replacement, started on a free port for each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public abstract class AppTestBase {
    protected AppServer server;

    @Before
    public void startServer() throws IOException {
        resetApp();
        useServer(AppServer.start());
    }

    /** A new process starts with the app's static data empty. */
    protected static void resetApp() {
        BaseApplication.schools = null;
        BaseApplication.allMaps = null;
        BaseApplication.allCities = null;
        BaseApplication.currentMap = null;
        BaseApplication.isMapTitleDirty = true;
    }

    /**
     * Stops the current server first, so a test can swap in one with other data mid-run;
     * stopServer later stops whichever server is current at that point.
     */
    protected void useServer(AppServer newServer) {
        if (server != null) {
            server.stop();
        }
        server = newServer;
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app as the start does; returns the main screen with its map drawn. */
    protected ActivityController<MainActivity> startMain() throws Exception {
        return StartApp.openStarted(StartApp.launch().get(), null);
    }

    protected static View strip(Activity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Only direct children of the pager are checked, which is where the strip sits beside the
        // pages; a pager without one fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof PagerSlidingStrip) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no title strip");
    }

    /** Draws MainActivity's title strip and returns what it drew. */
    protected static ShadowCanvas drawStrip(Activity main) {
        View strip = strip(main);
        // The bitmap takes the strip's current size, so the strip must already be laid out with a
        // non-zero width and height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888));
        strip.draw(canvas);
        return shadowOf(canvas);
    }

    protected static List<String> texts(ShadowCanvas canvas) {
        List<String> texts = new ArrayList<>();
        // Kept in drawing order, so index i is the i-th text the strip drew.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    protected static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            // Calling equals on the wanted title lets markers with no title be skipped without a
            // null check.
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /** The latest dialog's title and message, e.g. "連線失敗: 請檢查您的網路連線狀態。" */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Joined with ": ", so callers split on ":" and take part 0 for the title.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Waits for a dialog newer than the given one. */
    protected static void waitForDialog(final Dialog shown) throws Exception {
        // Compared by identity: any other dialog ends the wait, and passing null accepts any
        // dialog at all.
        StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != shown);
    }

    protected static void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dismissal and any listener it fires run before the test goes on.
        StartApp.idleFor(10);
    }
}
