/*
 * Base for SDK tests under Robolectric. Before each test it starts a MockWebServer, empties
 * ServiceManager's instance map, installs a recording bridge and runs XSBusi.init against the
 * server, then waits until the init config is in. Requests are recorded as path plus body, so sent
 * can return parsed bodies per path, and logs reads Robolectric's captured log lines by tag. SDK
 * answers arrive on other threads and are posted to the main looper, so tests wait with await,
 * which sleeps briefly and idles the looper until a condition holds.
 */
package com.valrera.android.xsbusi.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.BridgeHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the SDK with XSBusi.init against a local server that answers each path with the JSON
 * set in answers, or 404; the init config gives key level 5. The bridge records each callback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected final MockWebServer server = new MockWebServer();
    protected final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    protected final List<String> callbacks = new ArrayList<>();
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Recorded as path, one space, then body; sent splits them apart again.
                requests.add(request.getPath() + " " + request.getBody().readUtf8());
                String answer = answers.get(request.getPath());
                // Paths without an answer get 404, which BaseService reports as a fail with that
                // code.
                return answer == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(answer);
            }
        });
        server.start();
        // services is private and static, so it is cleared by reflection; otherwise instances,
        // with their config and state, would carry over from earlier tests.
        Field services = ServiceManager.class.getDeclaredField("services");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        BridgeHelper.setBridge((type, json) -> callbacks.add(type + " " + json));
        // Set before init, since init requests it at once.
        answers.put("/init/config", "{\"code\":\"0\",\"data\":{\"keyLevel\":5}}");
        activity = Robolectric.setupActivity(Activity.class);
        XSBusi.init(activity, server.url("/").toString());
        // Blocks until the fetched config is held; the key level 5 is what
        // levelReportSendsKeyEventFromKeyLevel relies on.
        await(() -> ServiceManager.getService(InitConfigService.class).getKeyLevel() == 5);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** The bodies sent to path, in the order they came. */
    protected List<JSONObject> sent(String path) {
        // Matching on path plus a space keeps "/red/beans" from also matching a longer path that
        // starts with it; substring drops that prefix before parsing.
        return requests.stream().filter(r -> r.startsWith(path + " "))
                .map(r -> JSON.parseObject(r.substring(path.length() + 1))).collect(Collectors.toList());
    }

    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until done, for at most 5 s. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        // Checks the condition first, so a condition that already holds returns without sleeping.
        // The 10 ms sleep gives request threads time to post their answers, and idle then runs
        // whatever is due on the main looper, those answers included.
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
