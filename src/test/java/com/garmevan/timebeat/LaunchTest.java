/*
 * Launches MainActivity as the launcher does and checks that the bridge has both plugins, loads
 * its app address and serves, for that address's root, the page that uses the Alarm plugin.
 */
package com.garmevan.timebeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;

public class LaunchTest extends AppHostBase {

    @Test
    public void launcherStartsTheBridgeWithThePageAndBothPlugins() throws Exception {
        Bridge bridge = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get().getBridge();
        assertNotNull(bridge.getPlugin("Background"));
        assertNotNull(bridge.getPlugin("Alarm"));

        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        // The WebView is pointed at the bridge's own app address, which the local server answers.
        assertEquals(bridge.getAppUrl(), url);
        // The page the WebView then gets for that address (its root path), as the bridge's local server serves it.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                // A dynamic proxy implements WebResourceRequest: getUrl gives the root path,
                // getMethod GET, no headers, and every other method returns true.
                case "getUrl" -> Uri.parse(url).buildUpon().path("/").build();
                case "getMethod" -> "GET";
                case "getRequestHeaders" -> new HashMap<String, String>();
                default -> true;
            });
        // The local server resolves the root path to the bundled page.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(request);
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("<title>TimeBeat</title>"));
        // The served HTML refers to the Alarm plugin through window.Capacitor.Plugins.
        assertTrue(html.contains("window.Capacitor.Plugins.Alarm"));
    }
}
