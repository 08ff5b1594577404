/*
 * Follows banners through the manager's queue on a Robolectric activity. A first call only loads,
 * and a call after the looper has run adds the loaded view, which is then shown, clicked, closed
 * and cleaned away. Each removal is expected to make the next call give a new view, also after a
 * failed reload.
 */
package com.valrera.android.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.anythink.banner.api.ATBannerView;
import com.valrera.android.xsbusi.service.ServerTest;

import java.util.List;

import org.junit.Test;

public class ADBannerManagerTest extends ServerTest {
    /**
     * Expected Unity log line: %s is the event name and %d the source passed to showBanner.
     */
    private static final String EVENT = "XSSdk.OnEventString %s:{\"source\":\"%d\",\"ad_type\":\"banner\",\"sourceid\":\"placement_banner\"}";

    @Test
    public void bannersAreQueuedShownClosedAndDropped() {
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);
        ADBannerManager manager = ADBannerManager.getInstance();
        manager.showBanner(3, activity, container);
        // Nothing is shown until the load posted to the main looper has run.
        assertEquals(0, container.getChildCount());
        idle();
        manager.showBanner(3, activity, container);
        ATBannerView first = (ATBannerView) container.getChildAt(0);
        first.performClick();
        assertEquals(List.of(String.format(EVENT, "banner_show", 3), String.format(EVENT, "banner_click", 3)), logs("Unity"));
        // Clicking the banner's second child is expected to remove the banner from the container.
        first.getChildAt(1).performClick();
        assertEquals(0, container.getChildCount());

        idle();
        manager.showBanner(4, activity, container);
        ATBannerView second = (ATBannerView) container.getChildAt(0);
        assertNotSame(first, second);
        manager.cleanBannerShow(container);
        assertEquals(0, container.getChildCount());

        idle();
        manager.showBanner(4, activity, container);
        ATBannerView third = (ATBannerView) container.getChildAt(0);
        assertNotSame(second, third);
        // After this reload and an idle, the container is expected to be empty and the next call
        // to give a new view.
        third.setUnitId("");
        third.loadAd();
        idle();
        assertEquals(0, container.getChildCount());
        manager.showBanner(4, activity, container);
        assertNotSame(third, container.getChildAt(0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
