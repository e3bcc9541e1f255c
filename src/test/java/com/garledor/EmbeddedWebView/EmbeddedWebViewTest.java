/*
 * Robolectric tests for the embedded web view plugin: showing a page, injecting a script, sliding
 * the view, back navigation, closing, load and SSL errors, and two booking-analytics flows. A
 * local HTTP server on a free port serves /analytics for the configured app domain and queues each
 * posted JSON body with its Content-Type added. The background POSTs can then be awaited with a
 * timeout. A WebView shadow records every URL loaded, javascript: ones included. The tests drive
 * page events by calling the plugin's WebViewClient directly.
 */
package com.garledor.EmbeddedWebView;

import static com.garledor.PluginHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garledor.PluginHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmbeddedWebViewTest.RecordingWebView.class)
public class EmbeddedWebViewTest {

    /** Keeps every URL that main code loads, the injected javascript: ones included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each shadow, and so each WebView, keeps its own list. Index 0 is the page URL, and later
         * entries are what the plugin loads into the same view.
         */
        final List<String> urls = new ArrayList<>();

        @Override
        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            urls.add(url);
            // Passing the call on keeps the stock shadow behaviour, such as getLastLoadedUrl,
            // working.
            super.loadUrl(url, headers);
        }
    }

    /**
     * The server thread fills this queue and the test thread polls it with timeouts, so a blocking
     * queue carries the posts between threads.
     */
    private final BlockingQueue<JSONObject> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String appDomain;
    private Activity activity;
    private EmbeddedWebView plugin;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build appDomain.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/analytics", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                // The Content-Type header is folded into the stored body so a test can assert it.
                // A body that cannot be parsed is queued as an empty object, so a waiting poll
                // still returns.
                posts.add(new JSONObject(body).put("content_type", exchange.getRequestHeaders().getFirst("Content-Type")));
            } catch (Exception e) {
                posts.add(new JSONObject());
            }
            // A length of -1 means no response body; the sender reads only the status code.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        appDomain = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = PluginHost.startActivity();
        plugin = (EmbeddedWebView) PluginHost.open(EmbeddedWebView.class.getName(), activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<PluginResult> show(String config) throws Exception {
        // Wraps one config object in the argument array the action expects.
        return call(plugin, "showNativeWebView", new JSONArray().put(new JSONObject(config)));
    }

    private String reply(String action) throws Exception {
        return call(plugin, action, new JSONArray()).get(0).getMessage();
    }

    private WebViewClient client() {
        // Reads the client from the plugin's current WebView, which is replaced each time show
        // runs.
        return shadowOf(plugin.wb).getWebViewClient();
    }

    @Test
    public void showInjectsTheSnippetMovesGoesBackAndCloses() throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Closing with nothing shown replies nothing, and the view then reports not opened.
        assertTrue(call(plugin, "closeNativeWebView", new JSONArray()).isEmpty());
        assertEquals("false", reply("isNativeWebViewOpened"));

        List<PluginResult> results = show("{'webview_url':'https://example.com/menu','webview_snippet_url':'https://cdn.example.com/s.js'}");
        WebView wb = plugin.wb;
        // The WebView is added straight into the activity's content frame.
        assertSame(content, wb.getParent());
        assertEquals("https://example.com/menu", shadowOf(wb).getLastLoadedUrl());
        client().onPageFinished(wb, "https://example.com/menu");
        client().onPageFinished(wb, "https://example.com/other");
        // Only the first finished page replies page_laoded; the second finish on another URL adds
        // no result.
        assertEquals(1, results.size());
        assertEquals("page_laoded", results.get(0).getMessage());
        // Index 1 is what follows the page URL at index 0. It must be a javascript: URL that sets
        // the new script element's src to the configured snippet address.
        String injected = ((RecordingWebView) Shadow.extract(wb)).urls.get(1);
        assertTrue(injected, injected.startsWith("javascript: ") && injected.contains("newJssnip.src = \"https://cdn.example.com/s.js\""));
        assertEquals("true", reply("isNativeWebViewOpened"));

        call(plugin, "moveNativeWebViewToRight", new JSONArray());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Moving right slides the view 274 dp, converted with the display density and then
        // truncated. The looper is idled for a second so the animation can finish.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 274, activity.getResources().getDisplayMetrics());
        assertEquals((int) px, wb.getTranslationX(), 0.01);
        call(plugin, "moveNativeWebViewToLeft", new JSONArray());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, wb.getTranslationX(), 0.01);

        // View has no public getter for its key listener, so the plugin's listener is read from
        // View's private listener info.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(wb, "mListenerInfo"), "mOnKeyListener");
        // With no history the back key is not consumed, so it is left to the activity.
        assertFalse(keys.onKey(wb, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(wb).setCanGoBack(true);
        // When history exists, the action goes back once.
        assertEquals("Back in the history", reply("androidHistoryBack"));
        assertEquals(1, shadowOf(wb).getGoBackInvocations());
        assertTrue(keys.onKey(wb, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(wb, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        // With history, both the down and the up event are consumed, but only one of them goes
        // back, since the count rises from 1 to just 2.
        assertEquals(2, shadowOf(wb).getGoBackInvocations());

        assertTrue(call(plugin, "closeNativeWebView", new JSONArray()).isEmpty());
        // Closing detaches the view from the content frame.
        assertNull(wb.getParent());
        assertEquals("false", reply("isNativeWebViewOpened"));

        results = show("{'webview_url':'https://example.com/menu'}");
        client().onPageFinished(plugin.wb, "https://example.com/menu");
        assertEquals("page_laoded", results.get(0).getMessage());
        WebView first = plugin.wb;
        show("{'webview_url':'https://example.com/other'}");
        // Showing again while a view is open detaches the old WebView, and the new one becomes the
        // last child of content.
        assertNull(first.getParent());
        assertEquals(1, content.getChildCount() - content.indexOfChild(plugin.wb));
    }

    @Test
    public void aLoadErrorRemovesTheViewAndAnSslErrorCancelsTheLoad() throws Exception {
        List<PluginResult> results = show("{'webview_url':'https://example.com/'}");
        WebView wb = plugin.wb;
        // A load error removes the view and ends the show call with an ERROR result.
        client().onReceivedError(wb, -2, "host lookup", "https://example.com/");
        assertNull(wb.getParent());
        assertEquals(PluginResult.Status.ERROR, results.get(0).getStatus());
        assertEquals("Erorr while loading the page", results.get(0).getMessage());

        show("{'webview_url':'https://example.com/'}");
        final List<String> answers = new ArrayList<>();
        // The handler records which answer the plugin gives to the SSL error.
        client().onReceivedSslError(plugin.wb, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // If a dialog appeared, its positive button is pressed. Either way the only answer
        // expected is cancel, so the load never goes ahead.
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void anOpenTableConfirmationPostsTheNamedUrlParameters() throws Exception {
        // In OpenTable mode, analytics_keys holds the path marker of the confirmation page and
        // analytics_keys_value lists the query parameters to report.
        show("{'webview_url':'https://example.com/','website_platform':'opentable','track_analytics':true,"
                + "'analytics_keys':['confirmation'],'analytics_keys_value':['rid','covers','token'],"
                + "'analytics_app_id':'42','analytics_app_domain':'" + appDomain + "'}");
        // A URL without the confirmation marker posts nothing.
        client().onPageFinished(plugin.wb, "https://example.com/book/view?rid=7&covers=2");
        // The expected post keeps token as a=b, so a parameter is split only at its first '='. The
        // unlisted other parameter is left out.
        client().onPageFinished(plugin.wb, "https://example.com/book/confirmation?rid=7&covers=2&token=a=b&other=x");

        // The POST runs on a thread of its own, so the test waits up to five seconds for it.
        JSONObject post = posts.poll(5, TimeUnit.SECONDS);
        assertEquals("42", post.getString("id"));
        assertEquals("android_smartphone", post.getString("platform"));
        assertEquals("booking_confirmed_opentable", post.getString("event"));
        assertEquals("7", post.getString("rid"));
        assertEquals("2", post.getString("covers"));
        assertEquals("a=b", post.getString("token"));
        assertFalse(post.has("other"));
        assertEquals("application/json", post.getString("content_type"));
        // Exactly one post is sent; the earlier page sent none.
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aBookATableConfirmationPostsThePartySizeOnceUntilClosed() throws Exception {
        // In Book a Table mode, analytics_keys holds objects naming the confirmation resource URL
        // and the javascript: URL to load once that resource is seen.
        String config = "{'webview_url':'https://example.com/','website_platform':'bookatable','track_analytics':true,"
                + "'analytics_keys':[{'bookatable_confirmation_url_android':'https://example.com/done',"
                + "'bookatable_confirmation_parameter_android':'javascript:RetrieveValue.getCoversNumber(covers)'}],"
                + "'analytics_app_id':'42','analytics_app_domain':'" + appDomain + "'}";
        show(config);
        List<String> urls = ((RecordingWebView) Shadow.extract(plugin.wb)).urls;
        client().onLoadResource(plugin.wb, "https://example.com/style.css");
        // A resource other than the confirmation URL loads nothing more.
        assertEquals(1, urls.size());
        client().onLoadResource(plugin.wb, "https://example.com/done");
        assertEquals("javascript:RetrieveValue.getCoversNumber(covers)", urls.get(1));

        // The plugin exposes a JavaScript bridge named RetrieveValue. The test calls it directly,
        // as the page script would.
        EmbeddedWebView.bookATableJavaScript page = (EmbeddedWebView.bookATableJavaScript) shadowOf(plugin.wb).getJavascriptInterface("RetrieveValue");
        page.getCoversNumber("4 people");
        // '4 people' posts a PartySize of 4. The second identical call posts nothing, so one post
        // is sent per shown view.
        page.getCoversNumber("4 people");
        JSONObject post = posts.poll(5, TimeUnit.SECONDS);
        assertEquals("booking_confirmed_bookatable", post.getString("event"));
        assertEquals("4", post.getString("PartySize"));
        assertEquals("42", post.getString("id"));
        assertNull(posts.poll(500, TimeUnit.MILLISECONDS));

        // Closing and showing again resets that limit, so the bare '2' posts a new PartySize of 2.
        call(plugin, "closeNativeWebView", new JSONArray());
        show(config);
        ((EmbeddedWebView.bookATableJavaScript) shadowOf(plugin.wb).getJavascriptInterface("RetrieveValue")).getCoversNumber("2");
        assertEquals("2", posts.poll(5, TimeUnit.SECONDS).getString("PartySize"));
    }
}
