/*
 * Tests the map page of MainActivity. A tap on a school's marker opens its info window and the
 * school panel's title strip, and the title opens the detail with its photos. Late photo results
 * stay with their own school, and a cover that cannot be fetched shows an error dialog. The school
 * list moves the camera, the location button needs permission, location updates end with the
 * activity, and back closes one layer at a time. State is read from view translations, camera
 * positions, marker windows and the Tracker log.
 */
package tw.quanerio.uniform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseApplication;
import tw.quanerio.uniform.app.SchoolInfo;

public class MapTest extends AppTestBase {

    private MainActivity main;
    private GoogleMap map;
    private View schoolInfo;

    private void start() throws Exception {
        main = startMain().get();
        map = StartApp.map(main);
        schoolInfo = main.findViewById(R.id.schoolInfo);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Where the school panel rests: hidden below, its title strip showing, or open. */
    private String panel() {
        // The panel rests at translationY h (hidden), h minus 60 dp (strip showing) or 0 (open).
        // For example, h of 800 px at density 2 gives a strip rest of 680. Exact float compares
        // hold only once the slide ends, hence the 700 ms idles after each action.
        float y = schoolInfo.getTranslationY(), h = schoolInfo.getHeight();
        float strip = h - 60 * main.getResources().getDisplayMetrics().density;
        return y == h ? "hidden" : y == strip ? "strip" : y == 0 ? "open" : "moving " + y;
    }

    private boolean trackerGot(String action, String label) {
        // Both parts must appear in one message under the Tracker log tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.contains("action=" + action) && item.msg.contains("label=" + label)) {
                return true;
            }
        }
        return false;
    }

    private Marker tap(String title) {
        Marker marker = marker(map, title);
        map.clickMarker(marker);
        // Lets posted work and animations run for 700 ms before the test reads the state.
        StartApp.idleFor(700);
        return marker;
    }

    /** Taps a school's marker and waits until its info window shows the school's cover. */
    private Marker tapSchool(String name) throws Exception {
        Marker marker = tap(name);
        final View mapView = main.findViewById(R.id.map);
        // The cover lives in the info window, found through the map view; it holds a drawable only
        // once the cover has loaded.
        StartApp.waitFor(() -> mapView.findViewById(R.id.imageView1) != null
                && ((ImageView) mapView.findViewById(R.id.imageView1)).getDrawable() != null);
        return marker;
    }

    @Test
    public void markerTapOpensInfoWindowAndSchoolStrip() throws Exception {
        start();
        assertEquals("hidden", panel());
        Marker marker = tapSchool("台中女子高中");

        assertTrue(marker.isInfoWindowShown());
        assertEquals("strip", panel());
        assertEquals("台中女子高中", text(R.id.schoolName));
        assertEquals("台中市", text(R.id.schoolLocation));
        assertTrue(trackerGot("marker_click", "台中女子高中"));
        // centred on the marker, then moved north to make room for the window above it
        assertEquals(marker.getPosition().longitude, map.getCameraPosition().target.longitude, 1e-9);
        assertTrue(map.getCameraPosition().target.latitude > marker.getPosition().latitude);

        // a cluster's window is the plain one, with no school in it
        Marker cluster = tap("3");
        assertTrue(cluster.isInfoWindowShown());
        View mapView = main.findViewById(R.id.map);
        // No cover view in the map view marks the plain window.
        assertNull(mapView.findViewById(R.id.imageView1));

        // a tap on the map closes the window and the strip
        map.clickMap(new LatLng(23, 120));
        StartApp.idleFor(700);
        assertFalse(cluster.isInfoWindowShown());
        // Closing the window also hides the panel completely, not just down to its strip.
        assertEquals("hidden", panel());
    }

    @Test
    public void schoolDetailShowsCoverAndPhotosAndATappedPhoto() throws Exception {
        start();
        tapSchool("台中女子高中");
        // A tap on the panel's title slides it fully open.
        main.findViewById(R.id.schoolTitle).performClick();
        StartApp.idleFor(700);
        assertEquals("open", panel());

        final LinearLayout photos = (LinearLayout) main.findViewById(R.id.photos);
        final ImageView preview = (ImageView) main.findViewById(R.id.photoPreview);
        // Waits for both thumbnails and the preview, which first shows the cover, to hold
        // drawables.
        StartApp.waitFor(() -> photos.getChildCount() == 2 && preview.getDrawable() != null
                && ((ImageView) photos.getChildAt(0)).getDrawable() != null
                && ((ImageView) photos.getChildAt(1)).getDrawable() != null);
        Drawable cover = preview.getDrawable();

        // Tapping the second thumbnail swaps the preview to another drawable and logs the photo's
        // URL as an image_click.
        photos.getChildAt(1).performClick();
        StartApp.waitFor(() -> preview.getDrawable() != null);
        assertNotSame(cover, preview.getDrawable());
        assertTrue(trackerGot("image_click", "http://app.example/images/104_2.png"));
    }

    private static SchoolInfo school(String name) {
        // Null entries in the static list are skipped.
        for (SchoolInfo school : BaseApplication.schools) {
            if (school != null && name.equals(school.name)) {
                return school;
            }
        }
        throw new AssertionError("no school " + name);
    }

    @Test
    public void photosThatArriveAfterAnotherSchoolIsOpenedStayWithTheirSchool() throws Exception {
        start();
        final SchoolInfo port = school("港都女子高中"), taichung = school("台中女子高中");
        // The first school has no photos: its array arrives empty.
        Marker portMarker = tapSchool(port.name);
        map.clickInfoWindow();
        StartApp.waitFor(() -> port.photos != null);
        assertEquals(0, port.photos.length);

        // Opening the second school's detail starts its photo request. The marker tap and window
        // click that follow go back to the first school before that request answers.
        tapSchool(taichung.name);
        map.clickInfoWindow();
        // back to the first school before the second one's photos arrive
        map.clickMarker(portMarker);
        map.clickInfoWindow();
        // Ends on either outcome, the photos landing on the second school or wrongly on the first,
        // which the asserts then catch instead of a timeout.
        StartApp.waitFor(() -> taichung.photos != null || port.photos.length > 0);
        assertEquals(0, port.photos.length);
        assertEquals(2, taichung.photos.length);
        // The panel shows the first school, so no thumbnails are in it.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.photos)).getChildCount());
    }

    @Test
    public void coverThatCannotBeFetchedShowsTheErrorDialog() throws Exception {
        start();
        server.stop();
        // the cover is fetched on a worker thread, which hands the dialog to the main thread
        tap("風城高中");
        // null accepts any dialog, as none was shown before.
        waitForDialog(null);
        assertEquals("連線錯誤", dialogText().split(":")[0]);
    }

    @Test
    public void schoolListMovesTheCameraToATappedSchool() throws Exception {
        start();
        View list = main.findViewById(R.id.schoolList);
        // When closed, the list sits one panel width off to the left; imageButton1 slides it to 0.
        assertEquals(-schoolInfo.getWidth(), list.getTranslationX(), 0);
        main.findViewById(R.id.imageButton1).performClick();
        StartApp.idleFor(700);
        assertEquals(0, list.getTranslationX(), 0);

        // 南門高中, the second school of the first city
        ExpandableListView listView = (ExpandableListView) main.findViewById(R.id.expandableListView1);
        // The child view from the adapter is clicked directly; its tap closes the list and moves
        // the camera.
        listView.getExpandableListAdapter().getChildView(0, 1, false, null, listView).performClick();
        StartApp.idleFor(700);

        assertEquals(-schoolInfo.getWidth(), list.getTranslationX(), 0);
        CameraPosition camera = map.getCameraPosition();
        // at the school, then north of it once its cover has loaded
        assertEquals(121.512, camera.target.longitude, 1e-9);
        assertTrue(camera.target.latitude >= 25.0306 && camera.target.latitude < 25.05);
        // The camera is zoomed to 14, and the school's window and panel strip show as they do
        // after a marker tap.
        assertEquals(14, camera.zoom, 0);
        assertTrue(marker(map, "南門高中").isInfoWindowShown());
        assertEquals("南門高中", text(R.id.schoolName));
        assertEquals("strip", panel());
    }

    @Test
    public void locationButtonMovesTheCameraToTheLastNetworkLocation() throws Exception {
        start();
        CameraPosition before = map.getCameraPosition();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(24.5);
        here.setLongitude(121.0);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The shadow returns this fix as the last known network location.
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // without the permission the camera stays
        main.findViewById(R.id.imageButton3).performClick();
        StartApp.idleFor(100);
        // assertSame shows the camera position object was never replaced, not just moved back.
        assertSame(before, map.getCameraPosition());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.findViewById(R.id.imageButton3).performClick();
        StartApp.idleFor(100);
        // With coarse location granted, the same tap centres the camera on the fix at zoom 12.
        assertEquals(24.5, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(121.0, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(12, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void locationUpdatesStopWhenTheMapIsClosed() throws Exception {
        // Granted before start, so the activity registers for network updates while it runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = startMain();
        LocationManager locations = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        // Exactly one listener while the activity runs, and none after pause, stop and destroy.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void backClosesDetailThenStripThenListThenTheApp() throws Exception {
        start();
        Marker marker = tapSchool("港都女子高中");
        main.findViewById(R.id.schoolTitle).performClick();
        StartApp.idleFor(700);
        assertEquals("open", panel());

        // Each back press closes the top layer. The open detail drops to its strip, then the strip
        // hides and the info window closes, then the open list closes with the activity left
        // running.
        main.onBackPressed();
        StartApp.idleFor(700);
        assertEquals("strip", panel());
        main.onBackPressed();
        StartApp.idleFor(700);
        assertEquals("hidden", panel());
        assertFalse(marker.isInfoWindowShown());

        main.findViewById(R.id.imageButton1).performClick();
        StartApp.idleFor(700);
        main.onBackPressed();
        StartApp.idleFor(700);
        View list = main.findViewById(R.id.schoolList);
        assertEquals(-schoolInfo.getWidth(), list.getTranslationX(), 0);
        assertFalse(main.isFinishing());

        // With nothing left open, back finishes the activity; the check follows without an idle.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
