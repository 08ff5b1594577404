/*
 * Base for services that fetch one config from the game server, keep it in memory and save it as
 * JSON in DataCenter under the concrete class's name. A new instance reads the saved copy back in
 * its field initialisers. checkConfigUpdate then posts the subclass's action with its params when
 * isExpired says so; on success it stamps the config, stores it and calls onUpdateConfigSuccess.
 * Each request runs on a new thread and its outcome is posted to the main looper, so every
 * RequestHandler method runs on the main thread.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A service with a config of type T from the game server. The config is saved in DataCenter and
 * read back when the service is made.
 */
public abstract class BaseService<T extends BaseRespBean> {

    /**
     * Exactly one method is called per request: success when the answer's code is "0", server
     * error for any other code, and fail for a non-200 status or any exception, which gets code
     * -1.
     */
    public interface RequestHandler<R> {
        void onPostRequestSuccess(String action, R item, String extendMsg);

        void onPostRequestFail(String action, int code, String msg);

        /** response is the raw answer, so a caller can read more of it. */
        void onPostRequestServerError(String response, String code, String msg);
    }

    /**
     * Bound to the main looper so callbacks leave the request thread; under Robolectric they run
     * only when the looper is idled.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The type argument of the direct superclass, e.g. InitConfig for InitConfigService, so a
     * concrete service must extend BaseService<X> directly or the ParameterizedType cast fails. It
     * is declared before config because initialisers run in text order and config's parse needs
     * it.
     */
    private final Type configType = typeArgument(getClass().getGenericSuperclass());
    /**
     * Reading here needs XSBusi.init to have set the context first, so services can only be made
     * after init.
     */
    protected T config = JSON.parseObject(DataCenter.getString(getClass().getName(), null), configType);
    /**
     * True from the moment a fetch is posted until its handler runs.
     */
    private boolean updating;

    protected abstract String getRequestAction();

    protected Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    /**
     * By default a fetch is needed only while no config is held, so a saved copy skips the
     * request.
     */
    protected boolean isExpired() {
        return config == null;
    }

    /**
     * When true, a check made while a fetch is in flight is dropped; by default overlapping checks
     * each send a request.
     */
    protected boolean isUpdateBlocked() {
        return false;
    }

    /**
     * An override that does not call restoreConfig leaves the new config unsaved.
     */
    protected void onUpdateConfigSuccess() {
        restoreConfig();
    }

    public void checkConfigUpdate() {
        // Returns without a request when the config is still fresh, or when updates are blocked
        // and one is already running.
        if (!isExpired() || (isUpdateBlocked() && updating)) {
            return;
        }
        updating = true;
        post(getRequestAction(), getRequestParams(), configType, new RequestHandler<T>() {
            @Override
            public void onPostRequestSuccess(String action, T item, String extendMsg) {
                updating = false;
                // item is already of type T, because post parsed the body with configType.
                config = item;
                // Stamped before saving, so the stored copy carries its fetch time, which isToday
                // can test.
                config.timeStamp = System.currentTimeMillis();
                onUpdateConfigSuccess();
            }

            @Override
            public void onPostRequestFail(String action, int code, String msg) {
                updating = false;
                XSSDKDebug.onError("ERROR_CONFIG_" + action + "_" + code);
            }

            @Override
            public void onPostRequestServerError(String response, String code, String msg) {
                updating = false;
                // This callback gets no action, so the name comes from getRequestAction; the code
                // is the server's code string.
                XSSDKDebug.onError("ERROR_CONFIG_" + getRequestAction() + "_" + code);
            }
        });
    }

    protected void restoreConfig() {
        DataCenter.putString(getClass().getName(), JSON.toJSONString(config));
    }

    protected void reportConfigError() {
        XSSDKDebug.onError("ERROR_CONFIG_NOT_READY_" + getRequestAction());
    }

    /**
     * Compares year and day of year in the default time zone, so a stamp from 23:59 yesterday is
     * not today.
     */
    protected boolean isToday(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /** The answer is parsed into the handler's type argument. */
    protected <R> void postRequest(String action, Map<String, Object> params, RequestHandler<R> handler) {
        // Reads R from the handler's first implemented interface, so the handler must be an
        // anonymous class written as new RequestHandler<SomeBean>() { ... }; e.g.
        // RequestHandler<WithdrawBeanV3> parses into WithdrawBeanV3. R must extend BaseRespBean,
        // since post casts the parsed answer to it.
        post(action, params, typeArgument(handler.getClass().getGenericInterfaces()[0]), handler);
    }

    private <R> void post(String action, Map<String, Object> params, Type type, RequestHandler<R> handler) {
        // One thread per request keeps the network off the main thread.
        new Thread(() -> {
            try {
                URL url = new URL(XSBusi.server.replaceAll("/+$", "") + "/" + action.replaceAll("^/+", ""));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    // The params map goes as a JSON object body; an empty map sends {}.
                    out.write(JSON.toJSONString(params).getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Any status other than 200 is a fail with that status, e.g. 404 for a path the
                // server does not know, and the body is not read.
                if (status != HttpURLConnection.HTTP_OK) {
                    String message = connection.getResponseMessage();
                    mainHandler.post(() -> handler.onPostRequestFail(action, status, message));
                    return;
                }
                String body = read(connection.getInputStream());
                // A body that parses to null makes resp.code throw, which ends in the catch as a
                // fail with code -1.
                R item = JSON.parseObject(body, type);
                BaseRespBean resp = (BaseRespBean) item;
                // Read here on the request thread; the main-thread callback only compares it.
                String code = resp.code;
                mainHandler.post(() -> {
                    if ("0".equals(code)) {
                        handler.onPostRequestSuccess(action, item, body);
                    } else {
                        handler.onPostRequestServerError(body, code, resp.msg);
                    }
                });
            } catch (Exception e) {
                // Connection, parse and cast errors all end here, reported as code -1 with the
                // exception's text.
                mainHandler.post(() -> handler.onPostRequestFail(action, -1, e.toString()));
            }
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Collects every chunk until end of stream and decodes once at the end, so a UTF-8
            // character split across two 4096-byte reads stays whole.
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * First type argument of a parameterized type; any other Type fails the cast.
     */
    private static Type typeArgument(Type type) {
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }
}
