/*
 * Tests the withdraw service against canned server replies: each test stores a reply per path in
 * answers, drives the service, then checks the request bodies that sent returns, the strings
 * collected in callbacks, and the bean balance kept by GameDataService. Most tests first wait for
 * the config fetch to finish, because the withdraw results checked below depend on the configured
 * items.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.WithdrawItemV3;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class WithdrawServiceV3Test extends ServerTest {
    /** Item 1: once, 3 beans; item 2: once, none left, 1 bean; item 3: unlimited, 2 beans. */
    private static final String CONFIG = "{\"code\":\"0\",\"data\":{\"withdrawConfigs\":["
            + "{\"id\":1,\"type\":1,\"residue\":1,\"redBeans\":3},{\"id\":2,\"type\":1,\"residue\":0,\"redBeans\":1},"
            + "{\"id\":3,\"type\":0,\"residue\":0,\"redBeans\":2}]}}";

    /**
     * Gives the test a bean balance through onReward(7, n) and reads it back with getAmount.
     */
    private final GameDataService gameData = new GameDataService();

    private WithdrawServiceV3 serviceWithConfig() {
        answers.put("/withdraw/config/v3", CONFIG);
        WithdrawServiceV3 service = ServiceManager.getService(WithdrawServiceV3.class);
        // Waiting until the service is no longer expired means the config reply has been applied.
        await(() -> !service.isExpired());
        return service;
    }

    /** Each withdraw result as "code hasCheck". */
    private List<String> results() {
        // Strips the 9-character prefix "withdraw " and keeps only the code and hasCheck of each
        // result.
        return callbacks.stream().filter(c -> c.startsWith("withdraw ")).map(c -> JSON.parseObject(c.substring(9)))
                .map(r -> r.getIntValue("code") + " " + r.getBooleanValue("hasCheck")).collect(Collectors.toList());
    }

    private void withdrawAndAwait(WithdrawServiceV3 service, int id) {
        // Counting before the call makes the wait end on this call's own callback rather than on
        // an earlier one.
        int before = callbacks.size();
        service.withdraw(id);
        await(() -> callbacks.size() > before);
    }

    @Test
    public void configIsFetchedWhileNoneOfToday() {
        answers.put("/withdraw/config/v3", CONFIG);
        WithdrawServiceV3 service = ServiceManager.getService(WithdrawServiceV3.class);
        assertNull(service.getGameConfig());
        // Two config requests are awaited, and the second one must carry status 0.
        await(() -> sent("/withdraw/config/v3").size() == 2 && !service.isExpired());
        assertEquals(0, sent("/withdraw/config/v3").get(1).getIntValue("status"));
        assertEquals(3, service.getGameConfig().withdrawConfigs.size());
        // A fresh instance reads back the stored config.
        assertNotNull(new WithdrawServiceV3().getGameConfig());
        // Moving the timestamp back a full day makes the restored config stale, so a fresh
        // instance then has none.
        service.config.timeStamp -= 24 * 3600 * 1000L;
        service.restoreConfig();
        assertNull(new WithdrawServiceV3().getGameConfig());
    }

    @Test
    public void withdrawTakesBalanceAndAppliesNextTier() {
        UnityNative.setRegister(true);
        gameData.onReward(7, 10);
        WithdrawServiceV3 service = serviceWithConfig();
        service.getGameConfig();
        answers.put("/withdraw", "{\"code\":\"0\",\"msg\":\"ok\",\"data\":{\"fjAccount\":\"25\","
                + "\"withdrawConfigs\":{\"id\":4,\"type\":1,\"residue\":2,\"redBeans\":5}}}");
        withdrawAndAwait(service, 1);
        assertEquals(List.of("withdraw {\"code\":0,\"hasCheck\":true,\"msg\":\"ok\"}"), callbacks);
        JSONObject body = sent("/withdraw").get(0);
        assertFalse(body.getString("blackBox").isEmpty());
        // Item 1 is sent as n, and types carries 10.
        assertEquals(List.of(1, 10), List.of(body.getIntValue("n"), body.getIntValue("types")));
        // A balance of 10 minus item 1's 3 beans leaves 7.
        assertEquals(7, gameData.getAmount());
        assertEquals(25, DataCenter.getInt("FJ_AMOUNT", 0));
        WithdrawItemV3 saved = new WithdrawServiceV3().getGameConfig().withdrawConfigs.get(0);
        // The next tier from the reply, id 4 with residue 2 and 5 beans, replaces the first stored
        // item.
        assertEquals(List.of(4, 2, 5), List.of(saved.id, saved.residue, saved.redBeans));
    }

    @Test
    public void withdrawRefusalsBeforeTheRequest() {
        gameData.onReward(7, 2);
        WithdrawServiceV3 service = serviceWithConfig();
        // These calls yield results in order. Item 3 is tried before registering, then before
        // getGameConfig. Id 9 is not configured, item 2 has residue 0, and item 1 costs 3 beans
        // against a balance of 2.
        service.withdraw(3);
        UnityNative.setRegister(true);
        service.withdraw(3);
        service.getGameConfig();
        service.withdraw(9);
        service.withdraw(2);
        service.withdraw(1);
        // An empty config reply followed by a zero timestamp forces a refetch, which leaves item 1
        // unconfigured.
        answers.put("/withdraw/config/v3", "{\"code\":\"0\",\"data\":{}}");
        service.config.timeStamp = 0;
        service.checkConfigUpdate();
        await(() -> !service.isExpired());
        service.withdraw(1);
        assertEquals(List.of("1007 false", "1001 false", "1002 true", "1003 true", "1005 true", "1002 true"), results());
        // Every refusal happens on the client, so the server never sees a withdraw request.
        assertEquals(0, sent("/withdraw").size());
    }

    @Test
    public void withdrawServerRefusals() {
        UnityNative.setRegister(true);
        gameData.onReward(7, 10);
        WithdrawServiceV3 service = serviceWithConfig();
        service.getGameConfig();
        answers.put("/withdraw", "{\"code\":\"100008\",\"msg\":\"done\"}");
        service.withdraw(3);
        withdrawAndAwait(service, 3);
        // The first reply's refusal shows up as a toast before its withdraw result.
        assertTrue(callbacks.get(0).startsWith("toast "));
        await(() -> callbacks.size() == 2);
        answers.put("/withdraw", "{\"code\":\"100025\",\"msg\":\"wait\"}");
        withdrawAndAwait(service, 1);
        // Item 1 was refused with 100025, yet its 3 beans are still gone from the balance of 10,
        // and its stored residue drops to 0.
        assertEquals(7, gameData.getAmount());
        assertEquals(0, new WithdrawServiceV3().getGameConfig().withdrawConfigs.get(0).residue);
        answers.put("/withdraw", "{\"code\":\"500\",\"msg\":\"busy\"}");
        withdrawAndAwait(service, 3);
        answers.remove("/withdraw");
        withdrawAndAwait(service, 3);
        // The 500 reply and the missing answer both report hasCheck false.
        assertEquals(List.of("1006 true", "1006 true", "1006 false", "1006 false"), results());
        assertEquals(4, sent("/withdraw").size());
    }

    @Test
    public void recordsArriveWithStatusesRemapped() {
        answers.put("/withdraw/list", "{\"code\":\"0\",\"data\":[{\"id\":4,\"status\":5},{\"id\":3,\"status\":11},"
                + "{\"id\":2,\"status\":3},{\"id\":1,\"status\":7}]}");
        WithdrawServiceV3 service = ServiceManager.getService(WithdrawServiceV3.class);
        service.getWithdrawRecord(5);
        await(() -> callbacks.size() == 1);
        answers.remove("/withdraw/list");
        service.getWithdrawRecord(1);
        await(() -> callbacks.size() == 2);
        // The id given to getWithdrawRecord is sent as maxId.
        assertEquals(5, sent("/withdraw/list").get(0).getIntValue("maxId"));
        // Statuses 5 and 11 arrive as 2 and status 3 as 6, while 7 is passed through unchanged. A
        // missing answer yields code 404 with "Client Error".
        assertEquals(List.of("withdraw_record {\"code\":\"0\",\"data\":[{\"id\":4,\"status\":2},{\"id\":3,\"status\":2},"
                        + "{\"id\":2,\"status\":6},{\"id\":1,\"status\":7}],\"timeStamp\":0}",
                "withdraw_record {\"code\":\"404\",\"msg\":\"Client Error\",\"timeStamp\":0}"), callbacks);
    }

    @Test
    public void redDotWhileAnItemCanBeWithdrawn() {
        answers.put("/withdraw/config/v3", CONFIG);
        WithdrawServiceV3 service = ServiceManager.getService(WithdrawServiceV3.class);
        // No red dot is shown before the config arrives.
        assertFalse(service.isWithdrawRedotShow());
        await(() -> !service.isExpired());
        // Item 2 costs 1 bean but has residue 0, so the cheapest withdrawable item is item 3 at 2
        // beans. A balance of 1 shows no dot and a balance of 2 does.
        gameData.onReward(7, 1);
        assertFalse(service.isWithdrawRedotShow());
        gameData.onReward(7, 1);
        assertTrue(service.isWithdrawRedotShow());
    }
}
