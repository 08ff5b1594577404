/*
 * Runs each game-facing feature of the SDK once under Robolectric: it starts the SDK against the
 * server named by the server system property, then uses the red-packet service, the banner manager
 * and the withdraw service in turn. Server answers arrive on background threads and are posted to
 * the main looper, so each step is followed by settle, which gives those threads real time and
 * runs the looper's due tasks. Results show up only as printed bridge callbacks and log lines.
 */
package com.valrera.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.manager.ADBannerManager;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.RedPacketService;
import com.valrera.android.xsbusi.service.WithdrawServiceV3;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, run under Robolectric against the game server's stand-in:
 * mvn -q test -Dtest=GameExample -Dserver=http://127.0.0.1:8080
 * It calls each feature once and prints what comes back: bridge callbacks, and the log lines of the
 * Unity and ad stand-ins. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static final String TAG = "GameExample";

    @Test
    public void play() throws InterruptedException {
        // Sends every Log call, the SDK's own included, to standard output so the run can be read.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.setupActivity(Activity.class);
        RelativeLayout bannerContainer = new RelativeLayout(activity);
        activity.setContentView(bannerContainer);
        BridgeHelper.setBridge((type, json) -> System.out.println("bridge: " + type + " " + json));
        // Must come before the services and setRegister, since it stores the context that
        // DataCenter reads and starts the init config fetch.
        XSBusi.init(activity, System.getProperty("server"));
        UnityNative.setRegister(true);
        Log.i(TAG, "WeChat binding reported");
        settle();

        RedPacketService redPacket = ServiceManager.getService(RedPacketService.class);
        settle();
        redPacket.reportLevel(5);
        settle();
        // Each artifice counts the lucky countdown down by one.
        redPacket.onArtifice();
        redPacket.onArtifice();
        Log.i(TAG, "lucky countdown " + redPacket.getLuckyCountDown());
        redPacket.onCombine();
        settle();
        redPacket.showIntersitialDelay(7);
        settle();

        ADBannerManager banners = ADBannerManager.getInstance();
        // The banner tests show that a first call after a fresh start adds no view, and that a
        // second call after the looper has run adds the view that is clicked below.
        banners.showBanner(3, activity, bannerContainer);
        settle();
        banners.showBanner(3, activity, bannerContainer);
        settle();
        bannerContainer.getChildAt(0).performClick();
        banners.cleanBannerShow(bannerContainer);
        Log.i(TAG, "banners left in the container " + bannerContainer.getChildCount());

        WithdrawServiceV3 withdraw = ServiceManager.getService(WithdrawServiceV3.class);
        settle();
        Log.i(TAG, "withdraw config " + JSON.toJSONString(withdraw.getGameConfig()));
        Log.i(TAG, "red dot " + withdraw.isWithdrawRedotShow());
        withdraw.withdraw(1);
        settle();
        withdraw.getWithdrawRecord(13);
        settle();
    }

    /** Idles the main looper for a second, while the server's answers come and delays pass. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a real 50 ms sleep, for the request threads, and a 50 ms looper
        // advance, for posted answers and delayed tasks, give one second of each.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
