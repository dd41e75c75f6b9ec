/*
 * Describes one selectable map parsed from the server's map list, and loads the shared map and
 * city data into BaseApplication. loadData downloads only when the map list or the city table is
 * missing. It first fetches the maps and makes the first one current, and only in that request's
 * success callback does it fetch the cities, because the city step looks up the current map's
 * code. Failures from either request show an error dialog on the given activity, and success ends
 * in the caller's callback.
 */
package tw.quanerio.uniform.app;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import naeco.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gleeshare.uniform.R;

public class UMap {

	public String tag, url, code;
	public int id, zoom;
	public LatLng center;

	/**
	 * langString names the JSON field that holds the localized map name, so the name Taipei with
	 * count 12 gives the tag Taipei(12); id and zoom arrive as strings and are parsed here, and
	 * url is a relative API path built from the map code.
	 */
	public UMap(JSONObject data, String langString) throws JSONException {
		this.id = Integer.parseInt(data.getString("id"));
		this.code = data.getString("map");
		this.url = String.format("api/uniform/m_schools/%s", this.code);
		this.zoom = Integer.parseInt(data.getString("zoom_m"));
		this.tag = String.format(Locale.TAIWAN, "%s(%d)",
				data.getString(langString), data.getInt("count"));
		this.center = new LatLng(
				Float.valueOf(data.getString("lat")),
				Float.valueOf(data.getString("lng")));
	}

	@Override
	public String toString() {
		return tag;
	}

	private interface OnFailCallback {
		void onNullData();
		void onError(String e);
	}

	public interface OnSuccessCallback {
		void onSuccess();
	}

	private static void loadMapData(final OnSuccessCallback scb, final OnFailCallback fcb, final String langString) {
		NetUtil.request(NetUtil.POST, "api/uniform", null, new NetUtil.RequestCallback() {
			@Override
			public void result(JSONObject json) {
				if (json == null) {
					fcb.onNullData();
				} else {
					try {
						// parse JSON
						JSONArray data = json.getJSONArray("array");
						// The list is replaced rather than appended to, so a reload never
						// duplicates maps; its first entry becomes the current map.
						BaseApplication.allMaps = new ArrayList<UMap>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.getJSONObject(i);
							BaseApplication.allMaps.add(new UMap(item, langString));
						}
						BaseApplication.currentMap = BaseApplication.allMaps.get(0);
						scb.onSuccess();
					} catch (JSONException e) {
						fcb.onError(e.toString());
					}
				}
			}
			@Override
			public void error() {
				fcb.onError("請稍後再嘗試。");
			}
		});
	}

	private static void loadCityData(final OnSuccessCallback scb, final OnFailCallback fcb, final String langString) {
		NetUtil.request(NetUtil.POST, "api/uniform/locationList", null, new NetUtil.RequestCallback() {
			@Override
			public void result(JSONObject json) {
				if (json == null) {
					fcb.onNullData();
				} else {
					try {
						// parse JSON
						Iterator<String> keys = json.keys();
						BaseApplication.allCities = new LinkedHashMap<String, LinkedHashMap<String, String>>();
						while (keys.hasNext()) {
							String key = keys.next();
							JSONArray data = json.getJSONArray(key);
							LinkedHashMap<String, String> cities = new LinkedHashMap<String, String>();
							for (int i = 0; i < data.length(); i++) {
								JSONObject item = data.getJSONObject(i);
								if (item.has(langString)) {
									cities.put(item.getString("location"), item.getString(langString));
								} else {
									cities.put(item.getString("location"), item.getString("name_origin"));
								}
							}
							BaseApplication.allCities.put(key, cities);
						}
						// Null when no key matches the current map's code.
						BaseApplication.currentCities = BaseApplication.allCities.get(BaseApplication.currentMap.code);
						scb.onSuccess();
					} catch (JSONException e) {
						// A partial city list is not kept, so the next loadData downloads it again.
						BaseApplication.allCities = null;
						fcb.onError(e.toString());
					}
				}
			}
			@Override
			public void error() {
				fcb.onError("請稍後再嘗試。");
			}
		});
	}

	public static void loadData(final Activity activity, final OnSuccessCallback scb) {
		// Both caches must be present to skip the network; if either is missing, maps and cities
		// are both downloaded again.
		if (BaseApplication.allMaps == null || BaseApplication.allCities == null) {
			// fail callback
			final OnFailCallback cb = new OnFailCallback() {
				@Override
				public void onNullData() {
					ErrorDialog.showAndClose(activity, "連線失敗", "請檢查您的網路連線狀態。");
				}
				@Override
				public void onError(String e) {
					ErrorDialog.showAndClose(activity, "連線錯誤", e);
				}
			};
			// start loading
			BaseApplication.lang = activity.getResources().getString(R.string.lang_str);
			loadMapData(new UMap.OnSuccessCallback() {
				@Override
				public void onSuccess() {
					loadCityData(scb, cb, BaseApplication.lang);
				}
			}, cb, BaseApplication.lang);
		} else {
			// With cached data only the city list is picked again, so a changed currentMap gets
			// its own cities without a download.
			BaseApplication.currentCities = BaseApplication.allCities.get(BaseApplication.currentMap.code);
			scb.onSuccess();
		}
	}

}
