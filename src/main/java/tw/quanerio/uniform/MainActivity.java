/*
 * Hosts the main screen: a custom action bar with a logo and title, a banner ad, and a four-page
 * ViewPager of fragments. On a fresh start the pager is set up only after a Google Play services
 * check succeeds. Success reaches initViews through onActivityResult, while a recreated activity
 * calls initViews directly. The static BaseApplication.isMapTitleDirty flag makes the pager
 * refresh its titles so that page 0 shows the current map title. Back presses can be intercepted
 * by one registered listener.
 */
package tw.quanerio.uniform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseActivity;
import tw.quanerio.uniform.app.BaseApplication;
import tw.quanerio.uniform.app.BaseFragment;

public class MainActivity extends BaseActivity
{
    public final static int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    /**
     * True only on exactly API 23. In that case the getColor overload that takes a Theme is used,
     * and every other level, including later ones, uses the single-argument form.
     */
    private final boolean isApi23 = Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    private ActionBar mActionBar;

    /**
     * Holds at most one listener, and a new call replaces the previous one. While it is null, back
     * always finishes the activity.
     */
    private OnBackPressedListener listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the action bar.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            if(isApi23) {
                mActionBar.setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.main_bkg, null)) );
            }
            else {
                mActionBar.setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.main_bkg)) );
            }
            // setElevation exists from API 21. A value of zero removes the shadow under the bar.
            if (Build.VERSION.SDK_INT >= 21) {
                mActionBar.setElevation(0);
            }
        }

        // set custom action bar view
        RelativeLayout titleBar = new RelativeLayout(this);
        ActionBar.LayoutParams lpTitleBar = new ActionBar.LayoutParams(
            ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT
        );

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_logo_s);
        logo.setId(R.id.imageView1);
        // Converts 40 dp to pixels by multiplying by the screen density. For example, density 2.0
        // gives 80 px for each side.
        RelativeLayout.LayoutParams lpLogo = new RelativeLayout.LayoutParams(
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()),
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics())
        );
        lpLogo.addRule(RelativeLayout.CENTER_VERTICAL);
        titleBar.addView(logo, lpLogo);

        TextView title = new TextView(this);
        title.setText("制服地圖");
        if(isApi23) {
            title.setTextColor(getResources().getColor(R.color.main_txt, null));
        }
        else {
            title.setTextColor(getResources().getColor(R.color.main_txt));
        }
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        RelativeLayout.LayoutParams lpTitle = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Places the title to the right of the view with id imageView1. That only works because
        // the logo got this id through setId above.
        lpTitle.addRule(RelativeLayout.RIGHT_OF, R.id.imageView1);
        lpTitle.addRule(RelativeLayout.CENTER_VERTICAL);
        lpTitle.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        titleBar.addView(title, lpTitle);

        mActionBar.setCustomView(titleBar, lpTitleBar);


        // setup adView
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // On a fresh start the pager is built only through checkPlayServices and then
        // onActivityResult. On recreation the check is skipped. The adapter field is always null
        // in a new instance, so initViews runs directly.
        if (savedInstanceState == null) {
            checkPlayServices();
        }
        else if (mSectionsPagerAdapter == null) {
            initViews();
        }
    }

    /**
     * Builds the pager adapter and attaches it. This is the only place mSectionsPagerAdapter is
     * assigned, so until it runs, onResume skips its title refresh.
     */
    private void initViews() {
        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps two pages on each side of the current one alive. For example, on page 0 the pages
        // 1 and 2 stay attached while page 3 may be destroyed.
        mViewPager.setOffscreenPageLimit(2);

        // The flag is cleared before notifying. A later onResume therefore does not repeat the
        // refresh for the same change.
        if (BaseApplication.isMapTitleDirty) {
            BaseApplication.isMapTitleDirty = false;
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        // Runs only once the adapter exists. Before initViews the flag stays set, and initViews
        // consumes it instead.
        if(mSectionsPagerAdapter != null && BaseApplication.isMapTitleDirty) {
            BaseApplication.isMapTitleDirty = false;
            mSectionsPagerAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    public void setOnBackPressedListener(OnBackPressedListener l) {
        listener = l;
    }
    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The listener returns true to consume the press. A false result, or no listener, finishes
        // the activity instead of calling super.
        if (listener != null) {
            if(!listener.onBackPressed()) {
                finish();
            }
        } else {
            finish();
        }
    }

    private void checkPlayServices() {
        GoogleApiAvailability util = GoogleApiAvailability.getInstance();
        int status = util.isGooglePlayServicesAvailable(this);
        // On success this calls onActivityResult directly with RESULT_OK. The immediate path and
        // the dialog path then share one trigger for initViews.
        if (status == ConnectionResult.SUCCESS) {
            onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
        } else if (!util.isUserResolvableError(status) ||
                !util.showErrorDialogFragment(this, status, REQUEST_GOOGLE_PLAY_SERVICES)
        ) {
            String err = GoogleApiAvailability.getInstance().getErrorString(status);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play services request code is handled here, and only RESULT_OK builds the
        // pager. Any other result leaves it unset, and other codes go to super.
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    initViews();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps a position to the fragment currently instantiated for it. Entries are added in
         * instantiateItem and removed in destroyItem, so getFragment returns null for a page that
         * is not alive.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            BaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new UniformMapFragment();
                    break;
                case 1:
                    fragment = WebFragment.newInstance("http://app.example/home/uploadpicture");
                    break;
                case 2:
                    fragment = BlogRssFragment.newInstance("http://app.example/blog/feed/");
                    break;
                case 3:
                    fragment = WebFragment.newInstance("https://www.facebook.com/example.page");
                    break;
                // This branch is reached only if getCount grows past 4, because positions run from
                // 0 to 3.
                default:
                    fragment = WebFragment.newInstance("https://www.facebook.com/example.page");
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position)
        {
            return registeredFragments.get(position);
        }

        /**
         * Must stay in step with the cases in getItem and getPageTitle. Positions 0 to 3 are the
         * only ones both of them handle explicitly.
         */
        @Override
        public int getCount()
        {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // String-resource titles are uppercased with the default locale. Page 0's title is
            // used exactly as BaseApplication returns it.
            Locale l = Locale.getDefault();
            String title;
            switch (position) {
                case 0:
                    // Read on every title request. After notifyDataSetChanged, the pager therefore
                    // shows whatever map title is current.
                    title = BaseApplication.getMapTitle();
                    break;
                case 1:
                    title = getString(R.string.title_section4).toUpperCase(l);
                    break;
                case 2:
                    title = getString(R.string.title_section2).toUpperCase(l);
                    break;
                case 3:
                    title = getString(R.string.title_section3).toUpperCase(l);
                    break;
                default:
                    title = null;
            }
            return title;
        }
    }
}
