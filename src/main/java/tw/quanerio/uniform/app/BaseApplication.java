/*
 * Holds process-wide state in static fields: the map list, the chosen map, the per-map city lists
 * and the language key, which UMap.loadData fills and the screens read. At startup it allows
 * cookies for file URLs, and it lazily creates one analytics Tracker per application instance.
 */
package tw.quanerio.uniform.app;

import android.app.Application;
import android.support.v4.util.ArrayMap;
import android.webkit.CookieManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BaseApplication extends Application {

	public static boolean isMapTitleDirty = true;
	public static SchoolInfo[] schools = null;
	public static int availableSchoolCount = 0;
	public static String lang = null;
	public static UMap currentMap = null;
	public static ArrayList<UMap> allMaps = null;
	public static LinkedHashMap<String, LinkedHashMap<String, String>> allCities = null;
	public static LinkedHashMap<String, String> currentCities = null;

	/**
	 * Needs currentMap to be set, which UMap.loadData does after a successful load; the tag
	 * carries the map name with its school count, e.g. Taipei(12).
	 */
	public static String getMapTitle() {
		return currentMap.tag;
	}

	// layouts for filter lists
	public static final int groupLayout = android.R.layout.simple_expandable_list_item_1;
	public static final int childLayout = android.R.layout.simple_expandable_list_item_2;

	// data set for filter lists
	public static ArrayList<ArrayMap<String, String>> groupData = null;
	public static ArrayList<List<ArrayMap<String, String>>> childData = null;
	public static ArrayList<List<SchoolInfo>> childInfo = null;
	/**
	 * Each from key pairs by index with the view id in the matching to array, so the city value
	 * fills text1 of a group row and the school value fills text1 of a child row.
	 */
	public static final String[] groupFrom = {"city"};
	public static final int[] groupTo = {android.R.id.text1};
	public static final String[] childFrom = {"school"};
	public static final int[] childTo = {android.R.id.text1};

	private Tracker mTracker = null;

	@Override
	public void onCreate() {
		super.onCreate();
		CookieManager.setAcceptFileSchemeCookies(true);
	}

	/**
	 * Synchronized so two first calls at once still create only one Tracker.
	 */
	synchronized public Tracker getTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
			mTracker.enableAdvertisingIdCollection(true);
		}
		return mTracker;
	}
}
