/*
 * Drives the app's start against the AppServer. It launches the launcher activity and runs the
 * main looper until MainActivity is started. The tests then check what the splash loaded into
 * BaseApplication and what MainActivity's list and map show. The failure tests stop the server or
 * serve a hand-made data file, read the dialog the splash shows, and check that closing it
 * finishes the splash.
 */
package tw.quanerio.uniform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import appserver.AppServer;
import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseApplication;

public class StartTest extends AppTestBase {

    @Test
    public void splashLoadsMapsCitiesAndSchoolsThenOpensMain() throws Exception {
        final Activity splash = StartApp.launch().get();
        ProgressBar bar = (ProgressBar) splash.findViewById(R.id.progressBar1);
        // The peek leaves the started intent in place, so the assertion below can still read it.
        StartApp.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The bar ends full, with its progress equal to its max.
        assertEquals(7, bar.getMax());
        assertEquals(7, bar.getProgress());
        // The first two loaded maps, in the server's order, are identified by their tags.
        assertEquals(Arrays.asList("台灣(6)", "香港(2)"), Arrays.asList(BaseApplication.allMaps.get(0).tag, BaseApplication.allMaps.get(1).tag));
    }

    @Test
    public void schoolsAreGroupedByCityAndHiddenOnesLeftOut() throws Exception {
        MainActivity main = startMain().get();

        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandableListView1)).getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int g = 0; g < list.getGroupCount(); g++) {
            // Each group becomes one string: the city followed by its schools in list order, e.g.
            // "台中市 台中女子高中". One comparison then checks the whole grouping and its order.
            StringBuilder group = new StringBuilder((String) ((Map<?, ?>) list.getGroup(g)).get("city"));
            for (int c = 0; c < list.getChildrenCount(g); c++) {
                group.append(' ').append(((Map<?, ?>) list.getChild(g, c)).get("school"));
            }
            groups.add(group.toString());
        }
        // known cities first, in the server's order, with the names in the app's language or the
        // original one; a city not in the city list becomes a group of its own at the end
        assertEquals(Arrays.asList("台北市 北城女子高中 南門高中", "台中市 台中女子高中", "高雄市 港都女子高中",
                "新竹市 風城高中", "yilan 蘭陽女子高中"), groups);

        // the hidden school (show 0) is neither listed nor on the map
        GoogleMap map = StartApp.map(main);
        int onMap = 0;
        for (Marker marker : map.getMarkers()) {
            assertFalse(marker.getTitle().equals("停招高中"));
            // A title made only of digits counts as that many schools, and any other title counts
            // as one. The groups listed above hold 2+1+1+1+1 = 6 schools, so the markers must add
            // up to the same 6.
            onMap += marker.getTitle().matches("\\d+") ? Integer.parseInt(marker.getTitle()) : 1;
        }
        assertEquals(6, onMap);
        assertEquals(6, BaseApplication.availableSchoolCount);
    }

    @Test
    public void noServerShowsConnectionFailedAndClosesTheSplash() throws Exception {
        // The server is stopped before launch, so the splash's requests fail.
        server.stop();
        Activity splash = StartApp.launch().get();
        waitForDialog(null);

        assertEquals("連線失敗: 請檢查您的網路連線狀態。", dialogText());
        // The splash stays open while the dialog is up; closing the dialog is what finishes it.
        assertFalse(splash.isFinishing());
        closeDialog();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void brokenAnswersShowConnectionErrorAndCloseTheSplash() throws Exception {
        // a map without its zoom: the map list can't be read
        assertEquals("連線錯誤: org.json.JSONException: No value for zoom_m",
                failedStart("{\"id\": \"1\", \"map\": \"xx\", \"lat\": \"0\", \"lng\": \"0\", \"name_tw\": \"X\"}"));
        // a map whose schools the server doesn't have: HTTP 404
        assertEquals("連線錯誤: 請稍後再嘗試。",
                failedStart("{\"id\": \"1\", \"map\": \"xx\", \"zoom_m\": \"5\", \"lat\": \"0\", \"lng\": \"0\", \"name_tw\": \"X\"}"));
    }

    /**
     * Starts the app afresh against a data file that holds only the given map, an empty city list
     * for "xx" and no schools. It returns the text of the dialog the splash shows, and it also
     * checks that closing that dialog finishes the splash.
     */
    private String failedStart(String map) throws Exception {
        Path data = Files.createTempFile("data", ".json");
        Files.write(data, ("{\"maps\": [" + map + "], \"cities\": {\"xx\": []}, \"schools\": {}, \"photos\": {}, \"posts\": []}")
                .getBytes(StandardCharsets.UTF_8));
        resetApp();
        useServer(new AppServer(data.toString()));
        // This is taken before launch because this method runs twice in one test, and otherwise
        // the first run's dialog would still be the latest one.
        Dialog shown = ShadowDialog.getLatestDialog();
        Activity splash = StartApp.launch().get();
        waitForDialog(shown);
        String text = dialogText();
        closeDialog();
        assertTrue(splash.isFinishing());
        return text;
    }
}
