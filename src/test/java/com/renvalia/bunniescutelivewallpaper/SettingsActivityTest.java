/*
 * Drives SettingsActivity under Robolectric in two network states. Off Wi-Fi it checks the banner,
 * the two rows of four section buttons and the intent each button starts, and that the carousel
 * loads nothing. On Wi-Fi it runs ContentServer in a child JVM and routes HTTP through it with
 * proxy properties. It then waits for both web views to load and checks link handling and the
 * error page. The proxy properties are process-wide, so they are cleared in the finally block
 * along with the child process.
 */
package com.renvalia.bunniescutelivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void sectionButtonsOpenTheirSectionsThroughTheAdGate() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(activity.findViewById(R.id.adViewBanner) instanceof AdView);
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.firstRow)).getChildCount());
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.secondRow)).getChildCount());

        int[] buttons = {R.id.grounds_button, R.id.clock_button, R.id.objects_button, R.id.decorations_button,
                R.id.layers_button, R.id.animations_button, R.id.sounds_button, R.id.doubletap_button};
        // Parallel to buttons by index. The objects and layers buttons both open LAYERS and differ
        // only in the asset extra in the next array.
        SettingsFragmentActivity.SettingsSection[] sections = {
                SettingsFragmentActivity.SettingsSection.BACKGROUNDS, SettingsFragmentActivity.SettingsSection.CLOCK,
                SettingsFragmentActivity.SettingsSection.LAYERS, SettingsFragmentActivity.SettingsSection.DECORATIONS,
                SettingsFragmentActivity.SettingsSection.LAYERS, SettingsFragmentActivity.SettingsSection.ANIMATIONS,
                SettingsFragmentActivity.SettingsSection.SOUND, SettingsFragmentActivity.SettingsSection.DOUBLETAP};
        String[] assets = {null, null, "object", null, "layer", null, null, null};
        for (int i = 0; i < buttons.length; i++) {
            View button = activity.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            // Read right after each click, so a click that started nothing fails here on a null
            // intent instead of being blamed on a later button.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SettingsFragmentActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(sections[i], intent.getSerializableExtra("FRAGMENT"));
            assertEquals(assets[i], intent.getStringExtra("asset"));
        }

        // Off Wi-Fi nothing is fetched
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first runs work already posted to the main thread, so a null here means no page
        // reached the carousel.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.carouselWebView)).getLastLoadDataWithBaseURL());
    }

    @Test
    public void onWifiThePagesComeFromTheContentServer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The socket is closed at once so the child
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs ContentServer as a single-file source program in a second JVM taken from this one's
        // java.home, with the port as its only argument.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java", "" + port)
                .redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, which it does after start(). With
            // stderr merged, a startup error line also ends the wait.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // ContentServer answers every GET with the same JSON whatever the host, so sending all
            // HTTP through it as a proxy needs no change to the app's URL.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // An active network with Wi-Fi transport is the state in which this test expects the
            // activity to fetch.
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

            SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
            WebView carousel = activity.findViewById(R.id.carouselWebView);
            WebView appsList = activity.findViewById(R.id.appsListWebView);
            // Polls up to 200 times 50 ms, about 10 s, idling the main looper so loaded pages
            // reach the web views. Only the apps list ends the loop.
            for (int i = 0; i < 200 && shadowOf(appsList).getLastLoadDataWithBaseURL() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // ContentServer sends each page Base64-encoded, so finding plain text here means the
            // activity decoded the data before loading it.
            String page = shadowOf(carousel).getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("Carousel for " + activity.getPackageName()));
            assertTrue(shadowOf(appsList).getLastLoadDataWithBaseURL().data.contains("Apps list for " + activity.getPackageName()));

            // A tapped link opens the browser
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
            assertTrue(link.find());
            WebViewClient client = shadowOf(carousel).getWebViewClient();
            assertTrue(client.shouldOverrideUrlLoading(carousel, link.group(1)));
            Intent browser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(link.group(1)), browser.getData());

            // A failed load shows the empty page
            client.onReceivedError(carousel, WebViewClient.ERROR_HOST_LOOKUP, "failed", link.group(1));
            // The error page comes through loadData, not loadDataWithBaseURL, so this other getter
            // is read.
            ShadowWebView.LoadData empty = shadowOf(carousel).getLastLoadData();
            assertTrue(empty.data.contains("<body></body>"));
        } finally {
            // Cleared so later tests in this JVM do not send HTTP to a server that is about to be
            // destroyed.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.destroy();
        }
    }
}
