/*
 * Loading screen that fills BaseApplication's static school tables and then opens MainActivity. If
 * schools are already loaded, it forwards after 500 ms. Otherwise it runs UMap.loadData, posts to
 * the current map's URL and rebuilds the city groups. groupData, childData and childInfo are
 * parallel lists indexed by city position. Each school record is processed in its own delayed
 * runnable that advances the progress bar through ProgressHandler. A last runnable, timed after
 * all of them, starts MainActivity, and network or JSON failures go to ErrorDialog.showAndClose.
 */
package tw.quanerio.uniform;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Display;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import naeco.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseActivity;
import tw.quanerio.uniform.app.BaseApplication;
import tw.quanerio.uniform.app.ErrorDialog;
import tw.quanerio.uniform.app.SchoolInfo;
import tw.quanerio.uniform.app.UMap;

public class SplashActivity extends BaseActivity {
    private ProgressBar mProgressBar;
    private ProgressHandler mProgressHandler;
    private TextView mLoadingTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // init progressbar
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        mProgressBar.setIndeterminate(true);
        mProgressHandler = new ProgressHandler(mProgressBar);

        // size progressbar relative to screen width, with top padding
        Point p = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(p);
        // Sizes scale from a 720 px-wide design with integer division. On a 1080 px-wide screen:
        // width 600*1080/720=900, height 42, top padding 666. The view height adds the padding
        // because padding sits inside the view.
        int progressWidth = 600 * p.x / 720, progressHeight = 28 * p.x / 720, progressPaddingTop = 444 * p.x / 720;
        mProgressBar.getLayoutParams().width = progressWidth;
        mProgressBar.getLayoutParams().height = progressHeight + progressPaddingTop;
        mProgressBar.setPadding(0, progressPaddingTop, 0, 0);

        // scale text size, also adjust its position
        int titleTextSize = 12 * p.x / 720, titlePaddingBottom = 38 * p.x / 720;
        mLoadingTitle = (TextView) findViewById(R.id.textView1);
        mLoadingTitle.setTextSize(titleTextSize);
        mLoadingTitle.setPadding(0, 0, 0, titlePaddingBottom);
        mLoadingTitle.setText("蒐集制服中...");

    }

    /**
     * Converts record i. Only records with show == 1 are stored, so schools[i] stays null for
     * hidden ones. The bar still advances once for every record, which lets it reach its max of
     * the array length. Missing or mistyped fields throw JSONException to the caller.
     */
    private void progress(final int i, final JSONObject o, int city) throws JSONException {
        if(o.getInt("show") == 1) {
            SchoolInfo si = new SchoolInfo();
            si.id = o.getInt("id");
            si.name = o.getString("name");
            si.img = o.getString("img");
            si.url = "";
            si.location = o.getString("location");
            si.lat = o.getDouble("lat");
            si.lng = o.getDouble("lng");
            si.position = new LatLng(si.lat, si.lng);
            BaseApplication.schools[i] = si;
            ArrayMap<String, String> group = new ArrayMap<>();
            group.put("school", si.name);
            // Appends the same school to childData and childInfo at the same city index, keeping
            // the two lists parallel. availableSchoolCount counts only shown records.
            BaseApplication.childData.get(city).add(group);
            BaseApplication.childInfo.get(city).add(si);
            BaseApplication.availableSchoolCount += 1;
        }
        mProgressHandler.sendEmptyMessage(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-null schools array means an earlier run already loaded the data, so no network
        // call is made.
        if(BaseApplication.schools != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    toMainActivity();
                }
            }, 500);
        }
        else {
            NetUtil.init(this);
            UMap.loadData(this, new UMap.OnSuccessCallback() {
                @Override
                public void onSuccess() {
                    // The request is issued only after UMap.loadData reports success. It posts to
                    // BaseApplication.currentMap.url.
                    NetUtil.request(NetUtil.POST, BaseApplication.currentMap.url, null, new NetUtil.RequestCallback() {
                        public void result(JSONObject json) {
                            if (json == null) {
                                ErrorDialog.showAndClose(SplashActivity.this, "連線失敗", "請檢查您的網路連線狀態。");
                                return;
                            }
                            try {
                                JSONArray a = json.getJSONArray("array");
                                Log.i("NetUtil", "length=" + a.length());
                                // Every static table is replaced before filling. A reload
                                // therefore starts from empty rather than appending to old data.
                                BaseApplication.availableSchoolCount = 0;
                                BaseApplication.schools = new SchoolInfo[a.length()];
                                BaseApplication.groupData = new ArrayList<ArrayMap<String, String>>();
                                BaseApplication.childData = new ArrayList<List<ArrayMap<String, String>>>();
                                HashMap<String, Integer> cityIntMap = new HashMap<String, Integer>();
                                BaseApplication.childInfo = new ArrayList<List<SchoolInfo>>();
                                int idx = 0;
                                // Seeds one group per currentCities entry, in map iteration order.
                                // cityIntMap maps each key to its index, and those keys are
                                // matched against each record's location.
                                for (Map.Entry<String, String> e : BaseApplication.currentCities.entrySet()) {
                                    ArrayMap<String, String> group = new ArrayMap<String, String>();
                                    group.put("city", e.getValue());
                                    BaseApplication.groupData.add(group);
                                    List<ArrayMap<String, String>> child = new ArrayList<ArrayMap<String, String>>();
                                    BaseApplication.childData.add(child);
                                    cityIntMap.put(e.getKey(), idx++);
                                    List<SchoolInfo> childInfo = new ArrayList<SchoolInfo>();
                                    BaseApplication.childInfo.add(childInfo);
                                }
                                BaseApplication.isMapTitleDirty = true;
                                // Switches to a determinate bar whose max is the record count.
                                // Each progress() call adds 1 to it.
                                mProgressBar.setIndeterminate(false);
                                mProgressBar.setProgress(0);
                                mProgressBar.setMax(a.length());
                                mProgressBar.setProgress(0);
                                mLoadingTitle.setText("熨斗整燙中...");
                                for (int i = 0; i < a.length(); i++) {
                                    final JSONObject o = a.getJSONObject(i);
                                    String city = o.getString("location");
                                    Integer cityInt = cityIntMap.get(city);
                                    // A location not among the currentCities keys becomes a new
                                    // group at the next index, using the location string as its
                                    // display name. For example, with 3 seeded cities (0 to 2),
                                    // the first unknown location becomes group 3, and later
                                    // records with that location reuse 3.
                                    if (cityInt == null) {
                                        cityInt = idx;
                                        ArrayMap<String, String> group = new ArrayMap<String, String>();
                                        group.put("city", city);
                                        BaseApplication.groupData.add(group);
                                        List<ArrayMap<String, String>> child = new ArrayList<ArrayMap<String, String>>();
                                        BaseApplication.childData.add(child);
                                        cityIntMap.put(city, idx++);
                                        List<SchoolInfo> childInfo = new ArrayList<SchoolInfo>();
                                        BaseApplication.childInfo.add(childInfo);
                                    }
                                    final int index = i;
                                    final int cityIndex = cityInt;
                                    // Record i is posted i ms ahead, so records run in array order
                                    // as separate main-thread tasks. index and cityIndex are
                                    // copied to finals because the anonymous Runnable can only
                                    // capture final locals.
                                    mProgressBar.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                progress(index, o, cityIndex);
                                            } catch (JSONException e) {
                                                ErrorDialog.showAndClose(SplashActivity.this, "錯誤", e.toString());
                                            }
                                        }
                                    }, i);
                                }
                                // The last record is posted at a.length()-1 ms, so this fires 501
                                // ms after it. For example, with 200 records the last record runs
                                // at 199 ms and the transition at 700 ms.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        toMainActivity();
                                    }
                                }, a.length() + 500);
                            } catch (JSONException e) {
                                ErrorDialog.showAndClose(SplashActivity.this, "連線錯誤", e.toString());
                            }
                        }

                        public void error() {
                            ErrorDialog.showAndClose(SplashActivity.this, "連線錯誤", "請稍後再嘗試。");
                        }
                    });
                }
            });
        }
    }

    /**
     * Finishes the splash screen and starts MainActivity with a fade in and fade out.
     */
    private void toMainActivity() {
        finish();
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Holds only the progress bar, not the activity. Every message, whatever its contents,
     * increments the bar by one.
     */
    private static class ProgressHandler extends Handler {
        private ProgressBar progressbar;

        public ProgressHandler(ProgressBar progressbar) {
            this.progressbar = progressbar;
        }

        @Override
        public void handleMessage(Message msg) {
            progressbar.incrementProgressBy(1);
        }
    }

}
