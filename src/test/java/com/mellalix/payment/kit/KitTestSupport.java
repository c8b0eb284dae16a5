package com.mellalix.payment.kit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.squareup.picasso.PicassoProvider;

import datamodels.StaticDataModel;
import gateway.GatewayStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the merchant app and the WebView for the tests: starts the gateway stand-in, points the
 * kit's base URLs at it, starts the screens the kit starts and hands their results back up.
 */
public abstract class KitTestSupport {
    protected GatewayStandIn gateway;
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startGateway() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        gateway = GatewayStandIn.startWithExampleSessions();
        StaticDataModel.REST_BASE_URL_TEST = gateway.baseUrl();
        StaticDataModel.REST_BASE_URL = gateway.baseUrl();
    }

    /** Ends the countdown timers of every screen a test made: they would tick on into the next test. */
    @After
    public void stopGatewayAndTimers() throws Exception {
        gateway.stop();
        for (Activity screen : controllers.keySet()) {
            for (Timer timer : timers(screen))
                timer.cancel();
        }
    }

    /** The screen's countdown timers as they stand now. */
    protected static List<Timer> timers(Activity screen) throws IllegalAccessException {
        List<Timer> timers = new ArrayList<>();
        for (Class<?> type = screen.getClass(); type != Activity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == Timer.class && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    if (field.get(screen) != null)
                        timers.add((Timer) field.get(screen));
                }
            }
        }
        return timers;
    }

    /** Fails unless each timer has been cancelled: a cancelled Timer takes no task. */
    protected static void assertEnded(String what, List<Timer> timers) {
        for (Timer timer : timers) {
            try {
                timer.schedule(new java.util.TimerTask() {
                    public void run() {
                    }
                }, 60000);
            } catch (IllegalStateException cancelled) {
                continue;
            }
            timer.cancel();
            throw new AssertionError(what + ": a timer still runs");
        }
    }

    /** The screen created and shown for the intent, as the system starts it. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The system closes the screen: paused, stopped and destroyed. */
    protected void destroy(Activity screen) {
        controllers.get(screen).pause().stop().destroy();
    }

    protected JSONObject session() {
        return gateway.session(GatewayStandIn.EXAMPLE_ACCESS_KEY);
    }

    protected PWECouponsActivity checkout;
    protected PWEPaymentOptionActivity options;

    /** Starts the example session without coupons, so the payment options open at once. */
    protected PWEPaymentOptionActivity openOptions() throws Exception {
        session().put("coupons", new JSONArray());
        checkout = startCheckout(GatewayStandIn.EXAMPLE_ACCESS_KEY);
        options = next(checkout, PWEPaymentOptionActivity.class);
        return options;
    }

    /** Opens the example session's payment option (payOptions order: saved card 0, debit 1, credit 2, …). */
    protected <T extends Activity> T open(int option, Class<T> type) throws Exception {
        openOptions();
        ((GridView) options.findViewById(R.id.list_payment_option)).performItemClick(null, option, 0);
        return next(options, type);
    }

    protected static void type(Activity screen, int id, String text) {
        EditText edit = (EditText) screen.findViewById(id);
        edit.setText("");
        for (char c : text.toCharArray())
            edit.append(String.valueOf(c));
    }

    /** The screen's list laid out, so that its rows exist. */
    protected static RecyclerView layOut(Activity screen, int listId) {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** The merchant app's start: the checkout for the access key in test mode, its session loaded. */
    protected PWECouponsActivity startCheckout(String accessKey) {
        Intent start = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PWECouponsActivity.class)
                .putExtra("access_key", accessKey).putExtra("pay_mode", "test");
        StaticDataModel.txnSessionStartFlag = 0;
        final PWECouponsActivity checkout = start(PWECouponsActivity.class, start);
        waitUntil(() -> StaticDataModel.txnSessionStartFlag == 1 && checkout.remaining_time_update_flag == 1 || checkout.isFinishing());
        return checkout;
    }

    /** The screen the parent has just started for result, created and shown. */
    protected <T extends Activity> T next(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("nothing started", started);
        assertTrue(started.intent.getComponent().getClassName(), started.intent.getComponent().getClassName().equals(type.getName()));
        T child = start(type, started.intent);
        shadowOf(getMainLooper()).idle();
        parents.put(child, parent);
        requests.put(child, started);
        return child;
    }

    /** The error screen the screen has opened (started without a result), created and shown. */
    protected PWEErrorActivity errorScreen(Activity screen) {
        Intent started;
        do {
            started = shadowOf(screen).getNextStartedActivity();
            assertNotNull("no error screen", started);
        } while (!started.getComponent().getClassName().equals(PWEErrorActivity.class.getName()));
        return start(PWEErrorActivity.class, started);
    }

    /** Hands the finished screen's result to the screen under it, and on while each finishes; the last one's result. */
    protected Intent merchantResult(Activity screen) {
        shadowOf(getMainLooper()).idle();
        while (parents.containsKey(screen) && screen.isFinishing()) {
            Activity parent = parents.get(screen);
            shadowOf(parent).receiveResult(requests.get(screen).intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            screen = parent;
        }
        return shadowOf(screen).getResultIntent();
    }

    protected static int resultCode(Activity screen) {
        return shadowOf(screen).getResultCode();
    }

    /** The WebView's part: posts the page's form to its action and gives the gateway's answer to PwePayStatus. */
    protected JSONObject submitPaymentPage(PWEProcessPaymentActivity page) throws Exception {
        WebView webView = (WebView) page.findViewById(R.id.webview_process_payment);
        // As a WebView reads a data URL: Base64 decoded, or else cut at the first '#'.
        org.robolectric.shadows.ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        String html = "base64".equals(loaded.encoding) ? new String(android.util.Base64.decode(loaded.data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8) : loaded.data.split("#", 2)[0];
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        StringBuilder form = new StringBuilder();
        Matcher input = Pattern.compile("name ?='([^']+)' value='([^']*)'").matcher(html);
        while (input.find()) {
            form.append(form.length() == 0 ? "" : "&").append(input.group(1)).append('=')
                    .append(URLEncoder.encode(input.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(action.group(1)).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(body);
        }
        String pageText = body.toString("UTF-8");
        webView.loadUrl(action.group(1));
        String json = pageText.substring(pageText.indexOf("JSON.stringify(") + 15, pageText.lastIndexOf("));</script>"));
        ((PWEProcessPaymentActivity.PWEPaymentStatus) shadowOf(webView).getJavascriptInterface("PwePayStatus")).onResponse(json);
        shadowOf(getMainLooper()).idle();
        return new JSONObject(json);
    }

    protected static void waitUntil(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(getMainLooper()).idle();
    }
}
