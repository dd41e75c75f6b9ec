/*
 * Checks choosing a map from MainActivity's map chooser dialog. Picking another map starts
 * SplashActivity, which reloads and hands its intent back to the running MainActivity; the strip,
 * markers, list and camera then show the new map. Picking the current map starts nothing and only
 * moves the camera back to that map's centre.
 */
package tw.quanerio.uniform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import tw.com.gleeshare.uniform.R;

public class SwitchMapTest extends AppTestBase {

    /**
     * Opens the chooser with imageButton2 and returns the list of the AlertDialog it shows. The 10
     * ms of main-looper time lets the dialog appear before it is read as the latest one.
     */
    private static ListView chooseMap(MainActivity main) {
        main.findViewById(R.id.imageButton2).performClick();
        StartApp.idleFor(10);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void anotherMapReloadsThroughTheSplashAndTheSameMapRecentres() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        ListView maps = chooseMap(main);
        ListAdapter adapter = maps.getAdapter();
        assertEquals(2, adapter.getCount());
        // The checked row marks the current map, which is the first one right after start.
        assertTrue(((CheckedTextView) adapter.getView(0, null, maps)).isChecked());
        assertFalse(((CheckedTextView) adapter.getView(1, null, maps)).isChecked());

        // Clicking the second row does not switch in place; it starts the splash with the intent
        // read below.
        maps.performItemClick(adapter.getView(1, null, maps), 1, 1);
        Intent reload = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), reload.getComponent().getClassName());
        // Main is paused and stopped, as the splash would cover it. openStarted then gives the
        // splash's next intent to this same controller, because MainActivity is singleTask, so the
        // main checked below is still the one in use.
        controller.pause().stop();
        StartApp.openStarted(Robolectric.buildActivity(SplashActivity.class, reload).setup().get(), controller);

        assertEquals(Arrays.asList("香港(2)", "上傳制服", "部落格", "粉絲團"), texts(drawStrip(main)));
        GoogleMap map = StartApp.map(main);
        assertEquals(2, map.getMarkers().size());
        marker(map, "九龍書院");
        marker(map, "港島女書院");
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.expandableListView1);
        assertEquals("九龍", ((Map<?, ?>) list.getExpandableListAdapter().getGroup(0)).get("city"));
        // The camera takes the new map's zoom, compared exactly.
        assertEquals(11, map.getCameraPosition().zoom, 0);

        // the current map again: no reload, the camera goes back to the map's centre
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        // The camera was first moved off to (0, 0) at zoom 3, so the checks below pass only if
        // choosing the map recentres it.
        maps = chooseMap(main);
        maps.performItemClick(maps.getAdapter().getView(1, null, maps), 1, 1);
        StartApp.idleFor(700);
        // Null means no activity was started, so the same map is not reloaded.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(22.32, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(114.17, map.getCameraPosition().target.longitude, 1e-5);
        assertEquals(11, map.getCameraPosition().zoom, 0);
    }
}
