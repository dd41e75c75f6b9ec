/*
 * Tests the title strip of MainActivity's pager by reading back what it draws. It checks the four
 * titles, that a tap on a title switches pages and moves the indicator under it, and the
 * indicator's position and width half way through a swipe.
 */
package tw.quanerio.uniform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Arrays;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.widget.PagerSlidingStrip;

public class MainScreenTest extends AppTestBase {

    @Test
    public void titleStripShowsTheTitlesAndSwitchesPageOnATap() throws Exception {
        MainActivity main = startMain().get();
        // a strip that is not in a pager yet has no titles to hit
        long now = SystemClock.uptimeMillis();
        assertFalse(new PagerSlidingStrip(main).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ShadowCanvas drawn = drawStrip(main);
        assertEquals(Arrays.asList("台灣(6)", "上傳制服", "部落格", "粉絲團"), texts(drawn));

        // a tap on the last title
        ShadowCanvas.TextHistoryEvent last = drawn.getDrawnTextEvent(3);
        // The point is 2 px right of the fourth title's x and 2 px above its baseline, inside its
        // glyphs.
        strip(main).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, last.x + 2, last.y - 2, 0));
        StartApp.idleFor(1000);
        assertEquals(3, pager.getCurrentItem());

        // the indicator moved under it
        drawn = drawStrip(main);
        float lastX = drawn.getDrawnTextEvent(3).x;
        // The last rectangle drawn is the indicator; after the switch it must span the fourth
        // title's x.
        assertTrue(drawn.getLastDrawnRect().left < lastX);
        assertTrue(drawn.getLastDrawnRect().right > lastX);
    }

    @Test
    public void indicatorFollowsASwipeBetweenTwoTitles() throws Exception {
        MainActivity main = startMain().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        ShadowCanvas before = drawStrip(main);
        // the indicator reaches a padding beyond its title on either side
        float start0 = before.getLastDrawnRect().left;
        // Each title's x minus this padding is where the indicator would start on that page.
        float padding = before.getDrawnTextEvent(0).x - start0;
        float start1 = before.getDrawnTextEvent(1).x - padding;
        float start2 = before.getDrawnTextEvent(2).x - padding;

        // a finger halfway to the next page
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() / 2f);
        ShadowCanvas during = drawStrip(main);
        pager.endFakeDrag();

        // A drag by half the width leaves the pager half way to page 1, so the left edge is half
        // way from start0 to start1. Taking a page's indicator as spanning from its start to the
        // next title's start, the widths are start1 - start0 and start2 - start1. Their mean is
        // (start2 - start0) / 2. The 1.5 px tolerance allows for rounding.
        assertEquals(start0 + (start1 - start0) / 2, during.getLastDrawnRect().left, 1.5f);
        assertEquals((start2 - start0) / 2, during.getLastDrawnRect().rect.width(), 1.5f);
    }
}
