/*
 * Tests the blog page, the pager's third page, against AppServer data. The feed fills the list,
 * and a row opens WebActivity with its link. A pull-to-refresh reloads the feed from a server with
 * changed data. A failing server shows an error dialog, stops the spinner and leaves the posts
 * listed. The last test runs RssParser directly on a small feed and on a broken one.
 */
package tw.quanerio.uniform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import appserver.AppServer;
import naeco.util.RssParser;
import tw.com.gleeshare.uniform.R;

public class BlogTest extends AppTestBase {

    private MainActivity main;
    private SwipeRefreshLayout refresh;
    private ListView list;

    private void openBlog() throws Exception {
        main = startMain().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
        refresh = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout1);
        list = (ListView) main.findViewById(R.id.listView1);
        // Waits out the refresh the page may start on its own, so each test begins with the first
        // load finished.
        StartApp.waitFor(() -> !refresh.isRefreshing());
    }

    /** A finger pulling the list down from its top. */
    private void pull() throws Exception {
        // The events share one down time and start at the centre x. The finger goes down at y 10,
        // then moves 20 px at a time up to 600, with event time rising by y milliseconds, so the
        // gesture lasts 600 ms. The idle afterwards lets the spinner's animation run.
        long now = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x, 600, 0));
        StartApp.idleFor(1000);
        // Robolectric runs the spinner's animation to its end but, unlike a device's drawing, does
        // not call the view's own end callback, on which the refresh waits
        ReflectionHelpers.callInstanceMethod(refresh.getChildAt(1), "onAnimationEnd");
    }

    private String row(int position) {
        // position + 1 skips the header at adapter index 0. The second and third text views are
        // joined with no separator, so a row reads title|date and author|description.
        View row = list.getAdapter().getView(position + 1, null, list);
        return ((TextView) row.findViewById(R.id.textView1)).getText() + "|" + ((TextView) row.findViewById(R.id.textView2)).getText()
                + ((TextView) row.findViewById(R.id.textView3)).getText() + "|" + ((TextView) row.findViewById(R.id.textView4)).getText();
    }

    @Test
    public void feedIsListedRefreshedByAPullAndOpensAPost() throws Exception {
        openBlog();
        // the posts between the empty header and footer
        assertEquals(5, list.getAdapter().getCount());
        // The count of 5 is the header, three posts and the footer; row(0) is the first post.
        assertEquals("夏季制服特輯|Mon, 07 Dec 2026 10:00:00 +0800, by 小編|各校夏季制服一次看 & 比較。", row(0));

        // Adapter index 2 is the second post; its click starts WebActivity with the post's link
        // under open_url, the key WebFragment.ARG_URL names.
        list.getAdapter().getView(2, null, list).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://app.example/blog/winter", open.getStringExtra("open_url"));

        // a pull loads the feed anew
        Path data = Files.createTempFile("data", ".json");
        // The changed data is the server's default file with the first title renamed, written to a
        // temp copy and served by a new server that replaces the running one.
        String json = new String(Files.readAllBytes(Paths.get(AppServer.DEFAULT_DATA)), StandardCharsets.UTF_8);
        Files.write(data, json.replace("夏季制服特輯", "秋季制服特輯").getBytes(StandardCharsets.UTF_8));
        useServer(new AppServer(data.toString()));
        // the feed is read at once; the list keeps its posts until the adapter tells it of new ones
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        pull();
        assertEquals("夏季制服特輯", row(0).split("\\|")[0]);
        // Only after the refresh ends does row 0 show the renamed title.
        StartApp.waitFor(() -> !refresh.isRefreshing());
        assertEquals("秋季制服特輯", row(0).split("\\|")[0]);
    }

    @Test
    public void failedFeedShowsTheErrorStopsTheSpinnerAndKeepsThePosts() throws Exception {
        openBlog();
        // With the server stopped, the pull's feed request fails, and that failure must still end
        // the refresh.
        server.stop();
        pull();
        StartApp.waitFor(() -> !refresh.isRefreshing());
        // null accepts any dialog, since none was shown before.
        waitForDialog(null);
        assertEquals("連線錯誤", dialogText().split(":")[0]);
        // The five rows from the first load are still there.
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void parserReadsEveryItemOfTheFeed() throws Exception {
        // Two items follow the channel's own title and link, which must not land in any item. The
        // dc prefix is bound to the DC URI, and the descriptions carry escaped entities.
        String rss = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
                + "<title>Blog</title><link>http://app.example/blog/</link>"
                + "<item><title>A</title><link>http://a</link><pubDate>d1</pubDate><dc:creator>x</dc:creator><description>1 &amp; 2</description></item>"
                + "<item><title>B</title><link>http://b</link><pubDate>d2</pubDate><dc:creator>y</dc:creator><description>&lt;p&gt;</description></item>"
                + "</channel></rss>";
        List<RssParser.RssChannel> channels = new RssParser().parse(new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, channels.size());
        List<RssParser.RssItem> items = channels.get(0).items;
        assertEquals(2, items.size());
        assertEquals("A http://a d1 x 1 & 2", items.get(0).title + " " + items.get(0).link + " " + items.get(0).pubDate + " " + items.get(0).creator + " " + items.get(0).description);
        // Entities come back decoded: &amp; as & and &lt;p&gt; as <p>.
        assertEquals("B http://b d2 y <p>", items.get(1).title + " " + items.get(1).link + " " + items.get(1).pubDate + " " + items.get(1).creator + " " + items.get(1).description);

        try {
            // The mismatched end tag </titl> makes the XML not well-formed, so the parser's
            // XmlPullParserException reaches the caller as IOException.
            new RssParser().parse(new ByteArrayInputStream("<rss><channel><item><title>A</titl></item>".getBytes(StandardCharsets.UTF_8)));
            fail("a broken feed must throw");
        } catch (IOException expected) {
        }
    }
}
