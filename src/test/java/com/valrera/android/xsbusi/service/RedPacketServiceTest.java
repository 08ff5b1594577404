/*
 * Checks the red-packet service against answers set per path on the test server: its config fetch,
 * level reports, the lucky countdown over artifices, guaranteed and random pearl rewards with
 * their retries, and the delayed interstitial. Each test builds the service through service, which
 * sets the config answer first because getService starts the fetch at once. Results are read from
 * the recorded request bodies, the Unity and debug log lines, and the main looper's scheduled
 * tasks.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.ServiceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class RedPacketServiceTest extends ServerTest {
    /**
     * A success answer with no data, enough for a reward request.
     */
    private static final String OK = "{\"code\":\"0\"}";

    private RedPacketService service(String data) {
        // data is spliced in raw, so {"times":[10,30]} gives
        // {"code":"0","data":{"times":[10,30]}}.
        answers.put("/base/tv/config/v4", "{\"code\":\"0\",\"data\":" + data + "}");
        return ServiceManager.getService(RedPacketService.class);
    }

    @Test
    public void configIsFetchedOnceAndUsed() {
        RedPacketService service = service("{\"probability\":0.5,\"times\":[10,30]}");
        // A second getService must return the same instance and send no second config request.
        assertSame(service, ServiceManager.getService(RedPacketService.class));
        await(() -> service.getLuckyCountDown() == 10);
        assertEquals(1, sent("/base/tv/config/v4").size());
    }

    @Test
    public void levelReportSendsKeyEventFromKeyLevel() {
        RedPacketService service = service("{}");
        service.reportLevel(4);
        // await is needed because each report goes out on a request thread.
        await(() -> sent("/gate/num").size() == 1);
        service.reportLevel(5);
        await(() -> sent("/gate/num").size() == 2);
        assertEquals(List.of(JSON.parseObject("{\"gateNumber\":4,\"starts\":0}"), JSON.parseObject("{\"gateNumber\":5,\"starts\":0}")),
                sent("/gate/num"));
        // Level 4 is below the key level 5 set in ServerTest, so only level 5 logs a key event.
        assertEquals(List.of("event key_level_5"), logs("TrackingIO"));
    }

    @Test
    public void luckyCountdownCountsArtifices() {
        RedPacketService service = service("{\"times\":[10,30]}");
        for (int i = 0; i < 4; i++) service.onArtifice();
        // Before the config arrives the countdown is expected to start from 99999, so four
        // artifices give 99995.
        assertEquals(99995, service.getLuckyCountDown());
        // Once the config with times[0] = 10 is in, the four artifices already counted leave 6.
        await(() -> service.getLuckyCountDown() == 6);
        for (int i = 0; i < 8; i++) service.onArtifice();
        // Eight more would give -2; the countdown is expected to stop at 0.
        assertEquals(0, service.getLuckyCountDown());
    }

    @Test
    public void guaranteedPearlReward() {
        answers.put("/red/beans", OK);
        // probability 0 rules out a random reward, so the combine after two artifices can only
        // give the guaranteed one.
        RedPacketService service = service("{\"probability\":0,\"times\":[2,30]}");
        await(() -> service.getLuckyCountDown() == 2);
        service.onArtifice();
        service.onArtifice();
        service.onCombine();
        await(() -> logs("Unity").size() == 2);
        assertEquals(List.of("XSSdk.OnEvent PEARL_REWARD_START:true:1", "XSSdk.OnEvent PEARL_REWARD_OVER:true:1"), logs("Unity"));
        JSONObject body = sent("/red/beans").get(0);
        // The guaranteed reward is expected to go out as amount "1", type 7, doubled.
        assertEquals(List.of("1", 7, true), List.of(body.getString("amount"), body.getIntValue("type"), body.getBooleanValue("double")));
        assertEquals(1, ServiceManager.getService(GameDataService.class).getAmount());
        // After the first guaranteed reward the countdown is expected to restart from times[1] =
        // 30.
        assertEquals(30, service.getLuckyCountDown());
    }

    @Test
    public void randomPearlRewardWithProbabilityOne() {
        answers.put("/red/beans", OK);
        // probability 1 makes every combine give a random reward.
        RedPacketService service = service("{\"probability\":1,\"times\":[10,30]}");
        await(() -> service.getLuckyCountDown() == 10);
        service.onArtifice();
        service.onCombine();
        await(() -> logs("Unity").size() == 2);
        assertEquals(List.of("XSSdk.OnEvent PEARL_REWARD_START:false", "XSSdk.OnEvent PEARL_REWARD_OVER:false"), logs("Unity"));
        assertFalse(sent("/red/beans").get(0).getBooleanValue("double"));
        // One artifice was counted, yet the countdown is expected back at 10 after the random
        // reward.
        assertEquals(10, service.getLuckyCountDown());
    }

    @Test
    public void failedRewardIsTriedThreeTimesServerErrorOnce() {
        // No /red/beans answer is set, so every reward request gets 404.
        RedPacketService service = service("{\"probability\":1,\"times\":[10,30]}");
        await(() -> service.getLuckyCountDown() == 10);
        service.onCombine();
        for (int i = 1; i < 3; i++) {
            // A final copy of i for the lambda.
            int tries = i;
            // Waits for the i-th request and for its retry to be scheduled.
            await(() -> sent("/red/beans").size() == tries && nextTask() > 0);
            // Each retry is expected 3000 ms after the failure; idling 3 s fires it.
            assertEquals(SystemClock.uptimeMillis() + 3000, nextTask());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // After the third 404 the service is expected to stop retrying and log the status.
        await(() -> logs("XSSDKDebug").contains("ERROR_PEARLREWARD_404"));
        assertEquals(3, sent("/red/beans").size());

        // A non-zero code is a server error rather than a fail; it is expected to log once and
        // schedule no retry.
        answers.put("/red/beans", "{\"code\":\"500\"}");
        service.onCombine();
        await(() -> logs("XSSDKDebug").contains("ERROR_PEARLREWARD_SVERROR_500"));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        assertEquals(4, sent("/red/beans").size());
    }

    private static long nextTask() {
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    @Test
    public void interstitialShowsAfter500ms() {
        RedPacketService service = service("{}");
        service.showIntersitialDelay(7);
        // The interstitial is expected exactly 500 ms after the call: nothing at 499 ms, the show
        // log at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of(), logs("ATInterstitial"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("show placement_interstitial on Activity"), logs("ATInterstitial"));
    }
}
