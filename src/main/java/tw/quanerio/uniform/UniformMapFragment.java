/*
 * Runs a map screen that shows schools as clustered markers, with a list panel that slides in from
 * the left and an info panel that slides up from the bottom. Each time a view is created, onResume
 * starts initMap, and a polling Runnable waits until the asynchronous map callback has built the
 * cluster manager. It then fills the markers and the list from the static data in BaseApplication,
 * or opens SplashActivity when no schools are loaded. Tapping a marker or a list row selects a
 * school and builds its info window, and a background image task later resizes the window and
 * recenters the camera. The info panel's vertical translation is its only state: 0 is full detail,
 * topMargin is the title strip, and topMargin + dp60 is hidden. The back-press handler reads that
 * state directly.
 */
package tw.quanerio.uniform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import naeco.util.NetUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseApplication;
import tw.quanerio.uniform.app.BaseFragment;
import tw.quanerio.uniform.app.ErrorDialog;
import tw.quanerio.uniform.app.SchoolInfo;
import tw.quanerio.uniform.app.UMap;
import tw.quanerio.uniform.widget.MyRelativeLayout;

/**
 * 該應用程序的主地圖
 */
public class UniformMapFragment extends BaseFragment {

    /**
     * All the view animations share this interpolator and duration. The 600 ms duration is also
     * the delay before the runnables that should start once a slide has ended.
     */
    private final Interpolator interpolator = new DecelerateInterpolator(2f);
    private final long duration = 600L;
    private MapView mMapView = null;
    private RelativeLayout mSchoolInfo = null;
    private View mControlButton1 = null, mControlButton2 = null, mControlButton3 = null;
    private FrameLayout mSchoolListPanel = null;
    private ExpandableListView mSchoolList = null;
    /**
     * Static, so fragment instances in the same process share it. It is keyed by image URL and
     * measured in bytes, because sizeOf returns the bitmap's byte count. onCreateView creates it
     * only once.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * These are pixel values. topMargin is the translationY of the title-strip state (view height
     * minus 60dp), and width is the view width used to push the list off screen. onSizeChanged
     * sets both, so they stay zero until the first layout.
     */
    private int topMargin, dp60, dp80, dp240, width;
    private Handler mHandler;
    /**
     * Reposts itself every 100 ms while isDirty is set and the cluster manager does not exist yet.
     */
    private Runnable mDataGenerator;
    private View.OnClickListener expand, collapse;
    /**
     * Cover bitmap of the selected marker. It is set only when a download finishes for the marker
     * that is still current, and prepareInfoWindow resets it. showSchoolDetail reuses it so the
     * cover is not fetched twice.
     */
    private Bitmap currentSchoolCover = null;
    private String currentPhotoUrl = null;
    /**
     * isNeedInit makes the first onResume after each onCreateView call initMap exactly once.
     * isDirty means the markers and list need rebuilding; mDataGenerator clears it and choosing
     * another map sets it again.
     */
    private boolean isNeedInit = true, isDirty = true;
    private TextView debug;
    /**
     * Static, so it is shared across instances. The first location update clears it, and nothing
     * shown sets it back to true.
     */
    private static boolean isFirstTime = true;

    /**
     * Both are null until the map-ready callback in initMap runs, and mDataGenerator waits on that
     * null check.
     */
    private ClusterManager<SchoolInfo> mClusterManager;
    private DefaultClusterRenderer<SchoolInfo> mClusterRenderer;

    /**
     * Selected school. A marker click or a list row sets it, and a cluster click clears it.
     */
    private SchoolInfo currentSchoolInfo = null;
    /**
     * Marker of the selected school. onPostExecute compares against it so that a late download for
     * an earlier marker does not resize or reopen a window.
     */
    private Marker currentMarker = null;
    /**
     * Returned by getInfoContents. When it is null, the map falls back to its default info-window
     * contents.
     */
    private RelativeLayout mInfoWindow = null;
    /**
     * Registered in onCreateView and removed in onDestroyView; being non-null means updates are
     * still active.
     */
    private LocationListener mLocationListener = null;

    /**
     * Needs both currentSchoolInfo and currentMarker, and does nothing otherwise. It inflates a
     * new info-window view, starts the cover download tied to the marker, fills the title strip,
     * and recreates the expand and collapse listeners before expandTitle attaches one of them.
     */
    private void prepareInfoWindow() {
        if (currentSchoolInfo != null && currentMarker != null) {
            sendEvent("ui_action", "marker_click", currentSchoolInfo.name, 0);
            currentSchoolCover = null;
            mInfoWindow = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.window_school, null);
            ImageView imageView = (ImageView) mInfoWindow.findViewById(R.id.imageView1);
            imageView.setAdjustViewBounds(true);
            // The image is capped at 80% of the map width and 80% of the map height above the 60dp
            // strip. These are the same limits onPostExecute uses when it sizes the image.
            imageView.setMaxWidth((int) (mMapView.getWidth() * 0.8));
            imageView.setMaxHeight((int) ((mMapView.getHeight() - dp60) * 0.8));
            // Clearing the image and setting the tag to false makes DownloadImageTask fetch the
            // image. onPreExecute casts this tag, so it must be set before execute.
            imageView.setImageDrawable(null);
            imageView.setTag(false);
            new DownloadImageTask(imageView, currentMarker).execute(currentSchoolInfo.img);
            currentPhotoUrl = currentSchoolInfo.url;

            ((TextView) mSchoolInfo.findViewById(R.id.schoolName)).setText(currentSchoolInfo.name);
            // currentCities maps a location key to a display name. When there is no entry, the raw
            // location is shown.
            String altName = BaseApplication.currentCities.get(currentSchoolInfo.location);
            if (altName != null) {
                ((TextView) mSchoolInfo.findViewById(R.id.schoolLocation)).setText(altName);
            } else {
                ((TextView) mSchoolInfo.findViewById(R.id.schoolLocation)).setText(currentSchoolInfo.location);
            }
            // These listeners are attached to the title strip by expandTitle and collapseInfo, and
            // collapseTitle removes them.
            expand = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSchoolDetail();
                }
            };
            collapse = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapseInfo();
                }
            };

            // Moves the panel to the title strip from either hidden or full detail. It is skipped
            // when the strip is already showing, so the strip does not re-animate.
            if (mSchoolInfo.getTranslationY() != topMargin) {
                expandTitle();
            }
        }
    }

    /**
     * On API levels below 23, permissions are granted at install, and the short-circuit avoids
     * calling checkSelfPermission, which those levels lack. Otherwise either fine or coarse
     * location is enough.
     */
    private boolean checkLocationManagerPermission(Context ctx) {
        return Build.VERSION.SDK_INT < 23 || (ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ctx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds the view hierarchy and wires the buttons. Both flags are reset so the next onResume
     * initializes the new MapView and rebuilds its data. Positions that depend on the view size
     * wait for onSizeChanged.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyRelativeLayout rootView = (MyRelativeLayout) inflater.inflate(R.layout.fragment_map, container, false);
        isNeedInit = true;
        isDirty = true;

        // Converts dp to pixels for this screen; for example, at density 2.0, dp60 is 120 px and
        // dp240 is 480 px.
        dp60 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        dp80 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
        dp240 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());

        // 使用最大記憶體的八分之一作為映像快取。
        if (mMemoryCache == null) {
            // maxMemory is a long that is cast to int, and the shift divides it by 8 in the same
            // byte units as sizeOf. For example, 268435456 >> 3 gives 33554432 bytes.
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            int cacheSize = maxMemory >> 3;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }

        mSchoolInfo = (RelativeLayout) rootView.findViewById(R.id.schoolInfo);
        mSchoolList = (ExpandableListView) rootView.findViewById(R.id.expandableListView1);
        mSchoolListPanel = (FrameLayout) rootView.findViewById(R.id.schoolList);

        mControlButton1 = rootView.findViewById(R.id.imageButton1);
        mControlButton2 = rootView.findViewById(R.id.imageButton2);
        mControlButton3 = rootView.findViewById(R.id.imageButton3);

        // An empty click listener still makes the panel clickable, so taps on it are consumed
        // instead of reaching the views behind it.
        mSchoolInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mControlButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });

        mControlButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lists every map using the single-choice row layout. Each row's text comes from
                // UMap.toString, and only the row whose id matches the current map is checked. The
                // check is recomputed on every getView, so recycled rows stay correct.
                final ArrayAdapter<UMap> adapter = new ArrayAdapter<UMap>(getContext(), android.R.layout.select_dialog_singlechoice) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        UMap map = getItem(position);
                        if (view instanceof CheckedTextView) {
                            if (BaseApplication.currentMap.id == map.id) {
                                ((CheckedTextView) view).setChecked(true);
                            } else {
                                ((CheckedTextView) view).setChecked(false);
                            }
                        }
                        return view;
                    }
                };
                for (int i = 0; i < BaseApplication.allMaps.size(); ++i) {
                    adapter.add(BaseApplication.allMaps.get(i));
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("選擇地圖")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UMap map = adapter.getItem(which);
                                // Picking the current map only recenters it. Picking another map
                                // clears the loaded schools and opens SplashActivity to load them,
                                // and isDirty makes the next mDataGenerator run rebuild the
                                // markers and list.
                                if (BaseApplication.currentMap.id == map.id) {
                                    zoomMapToDefault();
                                } else {
                                    BaseApplication.currentMap = map;
                                    BaseApplication.schools = null;
                                    loadSchoolData();
                                    isDirty = true;
                                }
                            }
                        });
                builder.show();
            }
        });

        mControlButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (checkLocationManagerPermission(getActivity())) {
                    // Uses the last cached network fix at zoom 12. When no fix is cached, nothing
                    // happens.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location != null) {
                        moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 12), false);
                    }
                }
            }
        });

        // 初始化地圖
        mMapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs the fragment lifecycle forwarded to it; the overrides below pass on
        // resume, pause, destroy, save state and low memory.
        mMapView.onCreate(savedInstanceState);

        // 設置Google Play Services SDK請求。
        MapsInitializer.initialize(inflater.getContext());

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (checkLocationManagerPermission(getActivity())) {
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                // Zero interval and distance ask for updates as often as the provider gives them.
                // Removed in onDestroyView.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (isFirstTime) {
                            isFirstTime = false;
                        }
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                });
            }
        }

        // White dividers are dp80 / 10, which is 8dp wide, and 80dp tall, matching the 80dp
        // thumbnails. They go before, between and after the thumbnails.
        LinearLayout photos = (LinearLayout) mSchoolInfo.findViewById(R.id.photos);
        photos.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_END);
        photos.setDividerPadding(0);
        photos.setDividerDrawable(new ColorDrawable(Color.WHITE) {
            @Override
            public int getIntrinsicWidth() {
                return dp80 / 10;
            }

            @Override
            public int getIntrinsicHeight() {
                return dp80;
            }
        });

        // 顯示動畫
        mSchoolInfo.setVisibility(View.VISIBLE);
        // Settings on a view's ViewPropertyAnimator carry over, so later animate() calls on these
        // views reuse this interpolator and duration.
        mSchoolInfo.animate().setInterpolator(interpolator).setDuration(duration);

        mControlButton1.animate().setInterpolator(interpolator).setDuration(duration);
        mControlButton2.animate().setInterpolator(interpolator).setDuration(duration);
        mControlButton3.animate().setInterpolator(interpolator).setDuration(duration);

        mSchoolListPanel.setVisibility(View.VISIBLE);
        mSchoolListPanel.animate().setInterpolator(interpolator).setDuration(duration);

        {
            // imageView2 is the arrow that the expand and collapse runnables rotate. It uses a
            // hardware layer for smooth rotation.
            View iv = mSchoolInfo.findViewById(R.id.imageView2);
            iv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            iv.animate().setInterpolator(interpolator).setDuration(duration);
        }

        rootView.setOnSizeChangedListener(new MyRelativeLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h, int oldw, int oldh) {
                // The 60dp title strip sits at the bottom edge. For example, h = 1920 and dp60 =
                // 180 gives topMargin 1740, and the panel is parked hidden at 1920. Every size
                // change resets the panel to hidden and the list to off screen on the left.
                topMargin = h - dp60;
                width = w;
                mSchoolInfo.setTranslationY(h);
                View iv = mSchoolInfo.findViewById(R.id.imageView2);
                iv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                iv.animate().setInterpolator(interpolator).setDuration(duration);
                mSchoolListPanel.setTranslationX(-w);
            }
        });

        return rootView;
    }

    /**
     * Rebinds the back handler on every resume and starts or restarts the data poll. The order
     * matters: mHandler must exist before the post calls below.
     */
    @Override
    public void onResume() {
        super.onResume();

        mMapView.onResume();

        ((MainActivity) getActivity()).setOnBackPressedListener(new MainActivity.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                // Each press closes one layer: full detail goes to the title strip, the title
                // strip goes to hidden and recenters on the marker, and an open list slides away.
                // The checks use exact positions, so a press during a slide matches none of them
                // and returns false.
                boolean processed = false;
                float ty = mSchoolInfo.getTranslationY();
                if (ty == 0) {
                    collapseInfo();
                    processed = true;
                } else if (ty == topMargin) {
                    collapseTitle();
                    processed = true;
                    if (currentMarker != null) {
                        currentMarker.hideInfoWindow();
                        moveCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()), true);
                    }
                } else if (mSchoolListPanel.getTranslationX() == 0) {
                    hideList();
                    processed = true;
                }
                return processed;
            }
        });

        // The handler and runnable are created once per fragment instance and kept when the view
        // is recreated.
        if (mHandler == null) {
            mHandler = new Handler();
            mDataGenerator = new Runnable() {
                @Override
                public void run() {
                    if (isDirty) {
                        if (mClusterManager == null) {
                            mHandler.postDelayed(mDataGenerator, 100L);
                        } else {
                            isDirty = false;
                            processData();
                            zoomMapToDefault();
                        }
                    }
                }
            };
        }

        // After a new view, the map is initialized and the poll starts after 100 ms. Later
        // resumes, such as returning from SplashActivity, run the poll at once, and it only works
        // if isDirty is set.
        if (isNeedInit) {
            isNeedInit = false;
            initMap();
            mHandler.postDelayed(mDataGenerator, 100L);
        } else {
            mHandler.post(mDataGenerator);
        }
    }

    /**
     * Waits for the map, then builds the cluster manager and renderer and routes camera changes
     * and marker clicks through it. It also installs the map tap, info-window tap and info-window
     * adapter listeners, and sets the UI options.
     */
    private void initMap() {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mClusterManager = new ClusterManager<SchoolInfo>(getActivity(), googleMap) {
                    @Override
                    public void onCameraChange(final CameraPosition cameraPosition) {
                        super.onCameraChange(cameraPosition);
                    }
                };
                // The cluster manager reclusters on camera changes and dispatches marker clicks to
                // the item and cluster listeners set below.
                googleMap.setOnCameraChangeListener(mClusterManager);
                googleMap.setOnMarkerClickListener(mClusterManager);
                googleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());

                mClusterRenderer = new DefaultClusterRenderer<SchoolInfo>(getActivity(), googleMap, mClusterManager) {
                    @Override
                    protected void onBeforeClusterItemRendered(final SchoolInfo item, final MarkerOptions markerOptions) {
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_new));
                        markerOptions.title(item.name);
                        // Puts the point 20% across the bottom edge of the pin icon on the
                        // school's coordinate.
                        markerOptions.anchor(0.2f, 1);
                    }
                };
                mClusterManager.setRenderer(mClusterRenderer);

                mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<SchoolInfo>() {
                    @Override
                    public boolean onClusterItemClick(final SchoolInfo item) {
                        currentSchoolInfo = item;
                        currentMarker = mClusterRenderer.getMarker(item);
                        prepareInfoWindow();
                        // Returning false keeps the map's default marker behaviour, which centers
                        // the camera and opens the info window.
                        return false;
                    }
                });
                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<SchoolInfo>() {
                    @Override
                    public boolean onClusterClick(final Cluster<SchoolInfo> cluster) {
                        // Clearing the selection means a cover download still running for the
                        // previous marker no longer matches currentMarker.
                        currentSchoolInfo = null;
                        currentMarker = null;
                        mInfoWindow = null;
                        return false;
                    }
                });

                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(final LatLng latLng) {
                        // A map tap hides the panel. It also drops currentMarker, so a pending
                        // download will not reopen the window.
                        if (mSchoolInfo.getVisibility() == View.VISIBLE) {
                            collapseTitle();
                            currentMarker = null;
                        }
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(final Marker marker) {
                        showSchoolDetail();
                    }
                });

                // Replaces the marker manager's adapter set above. Returning null from
                // getInfoWindow keeps the default frame, and mInfoWindow supplies its contents.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(final Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(final Marker marker) {
                        return mInfoWindow;
                    }
                });

                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                // The my-location layer is enabled only when a location permission is held.
                if (checkLocationManagerPermission(getActivity())) {
                    googleMap.setMyLocationEnabled(true);
                }
            }
        });
    }

    /**
     * Always clears the markers first. With no school data, it shows an empty list and opens
     * SplashActivity to load data. Otherwise it adds every non-null school to the cluster manager
     * and builds the list from BaseApplication's group and child data.
     */
    private void processData() {
        mClusterManager.clearItems();
        if (BaseApplication.schools == null) {
            SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                    getActivity(),
                    new ArrayList<Map<String, String>>(),
                    BaseApplication.groupLayout,
                    BaseApplication.groupFrom, BaseApplication.groupTo,
                    new ArrayList<List<Map<String, String>>>(),
                    BaseApplication.childLayout,
                    BaseApplication.childFrom, BaseApplication.childTo
            );
            mSchoolList.setAdapter(adapter);
            loadSchoolData();
        } else {
            for (int i = 0; i < BaseApplication.schools.length; ++i) {
                if (BaseApplication.schools[i] != null) {
                    mClusterManager.addItem(BaseApplication.schools[i]);
                }
            }
            SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                    getActivity(),
                    BaseApplication.groupData,
                    BaseApplication.groupLayout,
                    BaseApplication.groupFrom, BaseApplication.groupTo,
                    BaseApplication.childData,
                    BaseApplication.childLayout,
                    BaseApplication.childFrom, BaseApplication.childTo
            ) {
                // Shared by every row of this adapter, and it reads currentSchoolInfo when it
                // runs. getMarker returns null while the school is still inside a cluster at the
                // new zoom, and then no window opens.
                private Runnable showInfoWindowRunnable = new Runnable() {
                    @Override
                    public void run() {
                        currentMarker = mClusterRenderer.getMarker(currentSchoolInfo);
                        if (currentMarker != null) {
                            prepareInfoWindow();
                            currentMarker.showInfoWindow();
                        }
                    }
                };

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                    View root = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The school is looked up with the same group and child indexes as the
                            // clicked row.
                            SchoolInfo info = BaseApplication.childInfo.get(groupPosition).get(childPosition);
                            hideList();
                            // Jumps straight to zoom 14 so the school's marker can render on its
                            // own before the delayed runnable looks it up.
                            moveCamera(CameraUpdateFactory.newLatLngZoom(info.getPosition(), 14), false);
                            currentSchoolInfo = info;

                            // 鏡頭移動後，延遲500ms再顯示訊息窗
                            mMapView.postDelayed(showInfoWindowRunnable, 500);
                        }
                    });
                    return root;
                }
            };
            mSchoolList.setAdapter(adapter);
        }
    }

    /**
     * Waits for the map, jumps to one zoom level out after 100 ms, then animates to the map's zoom
     * at 500 ms. For example, zoom 12 jumps to 11 and then zooms in to 12, centered on the map's
     * center.
     */
    private void zoomMapToDefault() {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(BaseApplication.currentMap.center, BaseApplication.currentMap.zoom - 1));
                    }
                }, 100);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(BaseApplication.currentMap.center, BaseApplication.currentMap.zoom));
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    /**
     * Stops the location updates requested in onCreateView. Clearing the field makes a repeated
     * call do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mLocationListener != null) {
            ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * 顯示學校的詳細資訊
     */
    private void showSchoolDetail() {
        // The reply may arrive after the fragment is detached, so the method returns when there is
        // no activity. It expands the panel, clears the old thumbnails, starts the spinner, shows
        // the cover and then loads the photo strip.
        if (getActivity() == null) {
            return;
        }
        expandInfo();

        final LinearLayout photos = (LinearLayout) mSchoolInfo.findViewById(R.id.photos);
        photos.removeAllViews();

        // The loading spinner turns once every 2000 ms at a constant speed, repeating forever.
        RotateAnimation ani = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ani.setRepeatCount(Animation.INFINITE);
        ani.setRepeatMode(Animation.RESTART);
        ani.setInterpolator(new LinearInterpolator());
        ani.setDuration(2000);
        {
            View l = mSchoolInfo.findViewById(R.id.loading);
            l.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            l.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            l.setAnimation(ani);
        }

        final ImageView preview = (ImageView) mSchoolInfo.findViewById(R.id.photoPreview);
        // Uses the cover already downloaded for the marker. Otherwise it fetches the cover again
        // with no marker, so only the bitmap is set.
        if (currentSchoolCover != null) {
            preview.setImageBitmap(currentSchoolCover);
        } else {
            preview.setImageDrawable(null);
            preview.setTag(false);
            new DownloadImageTask(preview, null).execute(currentSchoolInfo.img);
        }
        currentPhotoUrl = currentSchoolInfo.url;

        // Photos are fetched once per school. Later openings rebuild the thumbnails from the
        // stored array. The reply belongs to this school even if another one is open by then.
        final SchoolInfo school = currentSchoolInfo;
        if (currentSchoolInfo.photos == null) {
            NetUtil.request(
                    NetUtil.POST,
                    "api/uniform/m_school_photos/" + BaseApplication.currentMap.code + "/" + currentSchoolInfo.id,
                    null, new NetUtil.RequestCallback() {
                        @Override
                        public void result(final JSONObject json) {
                            // The reply can arrive after the fragment is detached, and then it is
                            // ignored.
                            if (getActivity() == null) {
                                return;
                            }
                            if (json == null) {
                                ErrorDialog.show(getActivity(), "連線失敗", "請檢查您的網路連線狀態。");
                            } else {
                                try {

                                    JSONArray data = json.getJSONArray("array");
                                    // The array is sized to the reply and filled in order, so
                                    // later openings of this school can rebuild the strip without
                                    // a request.
                                    school.photos = new SchoolInfo.PhotoInfo[data.length()];

                                    for (int i = 0; i < data.length(); ++i) {
                                        JSONObject item = data.getJSONObject(i);
                                        final SchoolInfo.PhotoInfo photo = new SchoolInfo.PhotoInfo();
                                        photo.img_s = item.getString("img_s");
                                        photo.img = item.getString("img");
                                        photo.url = item.getString("url");
                                        school.photos[i] = photo;
                                        Log.i("NetUtil", "img_s=" + photo.img_s);
                                        // Thumbnails go only under the school that is still open.
                                        if (school != currentSchoolInfo) {
                                            continue;
                                        }
                                        // Each thumbnail is an 80dp square. Tapping it loads the
                                        // full-size image into the preview and records its link.
                                        ImageView sImg = new ImageView(getActivity());
                                        sImg.setTag(false);
                                        new DownloadImageTask(sImg, null).execute(photo.img_s);
                                        photos.addView(sImg, new LinearLayout.LayoutParams(dp80, dp80));
                                        sImg.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                preview.setImageDrawable(null);
                                                preview.setTag(false);
                                                new DownloadImageTask(preview, null).execute(photo.img);
                                                currentPhotoUrl = photo.url;
                                                sendEvent("ui_action", "image_click", photo.img, 0);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    ErrorDialog.show(getActivity(), "連線錯誤", e.toString());
                                }
                            }
                        }

                        @Override
                        public void error() {
                            // Only an error dialog is shown. photos stays null, so the next
                            // opening of this school tries the request again.
                            ErrorDialog.show(getActivity(), "連線錯誤", "請稍後再嘗試。");
                        }
                    }
            );
        } else {
            // Rebuilds the thumbnails from the stored photo array; their images usually come from
            // the memory cache.
            for (int i = 0; i < currentSchoolInfo.photos.length; ++i) {
                final SchoolInfo.PhotoInfo photo = currentSchoolInfo.photos[i];
                ImageView sImg = new ImageView(getActivity());
                sImg.setTag(false);
                new DownloadImageTask(sImg, null).execute(photo.img_s);
                photos.addView(sImg, new LinearLayout.LayoutParams(dp80, dp80));
                sImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preview.setImageDrawable(null);
                        preview.setTag(false);
                        new DownloadImageTask(preview, null).execute(photo.img);
                        currentPhotoUrl = photo.url;
                        sendEvent("ui_action", "image_click", photo.img, 0);
                    }
                });
            }
        }
    }

    /**
     * 地圖視圖下的學校的簡略資訊
     */
    private void expandTitle() {
        // A tap on the strip now opens full detail. The my-location layer is turned off while the
        // strip is showing, and collapseTitleRunnable turns it back on.
        mSchoolInfo.findViewById(R.id.schoolTitle).setOnClickListener(expand);
        mSchoolInfo.animate().translationY(topMargin).start();
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                if (checkLocationManagerPermission(getActivity())) {
                    googleMap.setMyLocationEnabled(false);
                }
            }
        });

        // Each control button slides 60dp diagonally away while the title strip is shown.
        // collapseTitle brings them back to zero.
        mControlButton1.animate().translationX(dp60).translationY(dp60).start();
        mControlButton2.animate().translationX(dp60).translationY(-dp60).start();
        mControlButton3.animate().translationX(-dp60).translationY(-dp60).start();
    }

    /**
     * 收起學校的簡略資訊並還原控制按鈕
     */
    private void collapseTitle() {
        // With the listener cleared, a tap on the title while the panel is hidden or sliding away
        // does nothing.
        mSchoolInfo.findViewById(R.id.schoolTitle).setOnClickListener(null);
        // topMargin + dp60 equals the view height, so the panel slides fully out of sight.
        // My-location is turned back on only after the slide's duration, reversing expandTitle.
        mSchoolInfo.animate().translationY(topMargin + dp60).start();
        mHandler.postDelayed(collapseTitleRunnable, duration);

        mControlButton1.animate().translationX(0).translationY(0).start();
        mControlButton2.animate().translationX(0).translationY(0).start();
        mControlButton3.animate().translationX(0).translationY(0).start();
    }

    /**
     * Posted after the slide ends. It re-checks the permission before turning the my-location
     * layer back on.
     */
    private Runnable collapseTitleRunnable = new Runnable() {
        @Override
        public void run() {
            mMapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    if (checkLocationManagerPermission(getActivity())) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * 展開學校的詳細資訊
     */
    private void expandInfo() {
        // While the panel shows full detail, a tap on the title collapses it back to the strip.
        mSchoolInfo.findViewById(R.id.schoolTitle).setOnClickListener(collapse);
        mSchoolInfo.animate().translationY(0).start();
        mSchoolInfo.postDelayed(expandInfoRunnable, duration);
    }

    private Runnable expandInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // The arrow turns only after the panel's slide duration has passed. It starts from 0
            // and goes to 180, and collapseInfoRunnable reverses this from -180 to 0.
            mSchoolInfo.findViewById(R.id.imageView2).setRotation(0);
            mSchoolInfo.findViewById(R.id.imageView2).animate().rotation(180).start();
        }
    };

    /**
     * 收起學校的詳細資訊
     */
    private void collapseInfo() {
        // Back on the title strip, a tap on the title opens full detail again.
        mSchoolInfo.findViewById(R.id.schoolTitle).setOnClickListener(expand);
        mSchoolInfo.animate().translationY(topMargin).start();
        mSchoolInfo.postDelayed(collapseInfoRunnable, duration);
    }

    private Runnable collapseInfoRunnable = new Runnable() {
        @Override
        public void run() {
            mSchoolInfo.findViewById(R.id.imageView2).setRotation(-180);
            mSchoolInfo.findViewById(R.id.imageView2).animate().rotation(0).start();
        }
    };

    private void showList() {
        // A translationX of 0 is the open position that the back handler tests for.
        mSchoolListPanel.animate().translationX(0).start();
    }

    private void hideList() {
        // Moves the list left by the full view width measured in onSizeChanged.
        mSchoolListPanel.animate().translationX(-width).start();
    }

    /**
     * Waits for the map before applying the update. ani chooses between an animated move and an
     * instant jump.
     */
    private void moveCamera(final CameraUpdate update, final boolean ani) {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                if (ani) {
                    googleMap.animateCamera(update);
                } else {
                    googleMap.moveCamera(update);
                }
            }
        });
    }

    /**
     * Jumps instantly to the start and then animates to the end. onPostExecute uses this to center
     * the marker and then scroll from there.
     */
    private void animateCamera(final CameraUpdate updateStart, final CameraUpdate updateEnd) {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.moveCamera(updateStart);
                googleMap.animateCamera(updateEnd);
            }
        });
    }

    private void loadSchoolData() {
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        // Data loading runs in SplashActivity. When this fragment resumes, onResume posts
        // mDataGenerator again.
        startActivity(intent);
        // Replaces the default activity transition with a fade in and out.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * Loads a bitmap from the memory cache or over the network into one ImageView. When a marker
     * is given and is still current, it also sizes the image to fit the map, refreshes the info
     * window and shifts the camera.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        private boolean hasLoaded;
        private Marker marker = null;

        public DownloadImageTask(ImageView bmImage, Marker marker) {
            this.bmImage = bmImage;
            this.marker = marker;
        }

        /**
         * The view's tag must already hold a Boolean, because casting a missing tag fails. True
         * means the view already has its image and the download is skipped.
         */
        @Override
        protected void onPreExecute() {
            hasLoaded = (boolean) bmImage.getTag();
        }

        protected Bitmap doInBackground(String... urls) {
            Bitmap bmp = null;
            if (hasLoaded) {
                return bmp;
            }
            // A null URL gives a null result, so onPostExecute leaves the view empty.
            if (urls[0] == null) {
                return bmp;
            }
            // Looks in the cache by URL. On a miss, it downloads and decodes the image, and caches
            // only a decoded, non-null bitmap.
            bmp = mMemoryCache.get(urls[0]);
            if (bmp == null) {
                try {
                    InputStream in = new URL(urls[0]).openConnection().getInputStream();
                    try {
                        bmp = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (bmp != null) {
                        mMemoryCache.put(urls[0], bmp);
                    }
                    return bmp;
                } catch (OutOfMemoryError e) {
                    Log.i("Uniform", e.toString());
                } catch (MalformedURLException e) {
                    ErrorDialog.show(getActivity(), "連線錯誤", e.toString());
                } catch (IOException e) {
                    ErrorDialog.show(getActivity(), "連線錯誤", e.toString());
                }
                bmp = null;
            }
            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                bmImage.setImageBitmap(result);
                bmImage.setTag(true);
                // Only a download started for the marker that is still selected resizes and
                // reopens the window. Stale or marker-less results only set the bitmap.
                if (marker != null && marker == currentMarker) {
                    currentSchoolCover = result;
                    int scrMaxWidth = (int) (mMapView.getWidth() * 0.8);
                    int scrMaxHeight = (int) ((mMapView.getHeight() - dp60) * 0.8);

                    bmImage.setScaleType(ImageView.ScaleType.FIT_XY);

                    // Fits the bitmap inside the box while keeping its aspect ratio. For a
                    // 800x1000 box, a 400x600 image (ratio 0.667 < 0.8) gets height 1000 and width
                    // 400*1000/600 = 666. A 1000x500 image gets width 800 and height 500*800/1000
                    // = 400.
                    if (result.getWidth() * 1.0 / result.getHeight() < scrMaxWidth * 1.0 / scrMaxHeight) {
                        bmImage.getLayoutParams().width = result.getWidth() * scrMaxHeight / result.getHeight();
                        bmImage.getLayoutParams().height = scrMaxHeight;
                    } else {
                        bmImage.getLayoutParams().width = scrMaxWidth;
                        bmImage.getLayoutParams().height = result.getHeight() * scrMaxWidth / result.getWidth();
                    }
                    // Calling showInfoWindow again redraws the window with the resized image.
                    marker.showInfoWindow();
                    // Centers on the marker, then moves the camera up by half the image height so
                    // the window above the marker fits on screen; for example, height 1000 scrolls
                    // by -500 px.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), CameraUpdateFactory.scrollBy(0, -bmImage.getLayoutParams().height / 2));
                }
            }
        }
    }
}
