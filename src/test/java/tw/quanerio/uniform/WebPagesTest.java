/*
 * Checks that three web views load the expected URLs: the upload page and the fan page of
 * MainActivity's pager, and a WebActivity opened with an "open_url" extra. Each URL is read from
 * the Robolectric shadow of its WebView.
 */
package tw.quanerio.uniform;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import tw.com.gleeshare.uniform.R;

public class WebPagesTest extends AppTestBase {

    @Test
    public void uploadAndFanPagesAndWebActivityShowTheirUrls() throws Exception {
        MainActivity main = startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Jumps to page 3 without smooth scrolling. The 100 ms of looper time lets the pager
        // create the fragments read below.
        pager.setCurrentItem(3, false);
        StartApp.idleFor(100);
        MainActivity.SectionsPagerAdapter pages = (MainActivity.SectionsPagerAdapter) pager.getAdapter();
        assertEquals("http://app.example/home/uploadpicture", shadowOf((WebView) pages.getFragment(1).getView()).getLastLoadedUrl());
        assertEquals("https://www.facebook.com/example.page", shadowOf((WebView) pages.getFragment(3).getView()).getLastLoadedUrl());

        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(main, WebActivity.class).putExtra("open_url", "http://app.example/blog/summer")).setup().get();
        // The WebView is found as the first child of the activity's content frame.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://app.example/blog/summer", shadowOf(view).getLastLoadedUrl());
    }
}
