/*
 * Builds the wallpaper's settings menu. On creation it lists the app's assets, shows one section
 * button for each kind of asset it finds, always shows the double-tap button, moves some buttons
 * into a second row and loads a banner ad. Each button opens SettingsFragmentActivity with a
 * "FRAGMENT" extra naming the section. When an interstitial unit id other than "0" is set and
 * adPending is false, a loaded interstitial is shown first. Two WebViews show HTML that
 * FetchContentTask downloads in the background and onPostExecute passes to loadWebViews on the UI
 * thread. Links tapped in either view, other than appsListUrl, are handed to other apps.
 */
package com.renvalia.bunniescutelivewallpaper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warning for the setJavaScriptEnabled(true) calls made on both WebViews in
 * onCreate.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SettingsActivity extends Activity {
    /**
     * A minimal HTML page. A WebViewClient loads it in place of a page whose main frame failed to
     * load. doInBackground also assigns it to both HTML fields when the fetched result is null.
     */
    private String emptyPageHtml =
            "<!DOCTYPE html>" +
            "<html>" +
                "<head></head>" +
                "<body></body>" +
            "</html>";
    /**
     * Looked up in onCreate and null until then. The WebViewClient callbacks call this field
     * rather than their view parameter, so the field must be assigned before any page loads.
     */
    private WebView carouselWebView = null;
    /**
     * Same lifecycle as carouselWebView. It is filled from appsListHtml by loadWebViews.
     */
    private WebView appsListWebView = null;
    /**
     * Written by FetchContentTask on its background thread and read by loadWebViews on the UI
     * thread after onPostExecute. If the fetch or parse throws before this is set, it stays "" and
     * the carousel view gets empty content.
     */
    private String carouselHtml = "";
    /**
     * Handled like carouselHtml, from the "apps_list" part of the response. It is assigned after
     * the carousel, so a response without "apps_list" still fills carouselHtml but leaves this at
     * "".
     */
    private String appsListHtml = "";
    /**
     * Full request address built in onCreate. FetchContentTask sends its GET request here, and
     * both WebViewClients let their view load this one URL itself instead of sending it to another
     * app.
     */
    private String appsListUrl;
    /**
     * Every click handler skips the interstitial while this is true. A handler sets it to false
     * right after showing an ad. It is public, so code outside this class can read and write it.
     */
    public boolean adPending;
    /**
     * Created only when the interstitial unit id is not "0". Each click handler checks that same
     * id before touching this field, so it is never used while unset.
     */
    private InterstitialAd interstitialAd;
    /**
     * Collects the section buttons in the order their checks run in onCreate: grounds, clock,
     * objects, decorations, layers, animations, sounds, then double-tap last. A button's index in
     * this list decides whether it stays in the first row.
     */
    private ArrayList<LinearLayout> visibleButtons = null;

    /**
     * Substrings matched against the asset names returned by CryptoUtils.decrypt. If any asset
     * name contains any of these keywords, the decorations button is shown. Because this is a
     * plain substring test, a name such as "my_random_x" matches "random".
     */
    public static String[] decorationKeywords = {
            "drops_on_glass",
            "misted_glass",
            "frozen_glass",
            "crash_glass",
            "bullet_holes",
            "overlay",
            "rain",
            "snowfall",
            "spark",
            "firework",
            "stamp",
            "fog",
            "web",
            "random"
    };

    /**
     * Scrolls the settings list back to the top every time the activity comes to the foreground,
     * including the return from a SettingsFragmentActivity it started.
     */
    @Override
    protected void onResume() {
        final ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.fullScroll(View.FOCUS_UP);
        super.onResume();
    }

    /**
     * Sets up the whole screen in one pass. It loads the interstitial, builds the request URL,
     * shows and wires buttons from the asset list, arranges rows, loads the banner, configures
     * both WebViews and may start the content fetch. The button checks must finish before the row
     * loop, because that loop reads visibleButtons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);

        // A unit id of "0" turns interstitials off. This final local is captured by every click
        // handler below, which test it again before touching interstitialAd.
        final String interstitialId = getResources().getString(R.string.interstitialAd);
        if (!interstitialId.equals("0")) {
            // The first ad is requested right away, so isLoaded can already be true when the user
            // first taps a button.
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(interstitialId);
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }

        // EncodingHelper decodes the stored base address, and the package name is appended so the
        // request names this app. The same full string is later compared exactly against URLs in
        // shouldOverrideUrlLoading.
        appsListUrl = new String(EncodingHelper.getInstance().decode(
                "aHR0cDovL2FwaS5taXN0ZXJkcm9pZC5uZXQv" +
                        "P3NvdXJjZT1zZXR0aW5ncyZjYXJvdXNlbCZhcHBzX2xpc3Qmc" +
                        "GFja2FnZT0="));
        appsListUrl += getPackageName();

        // Section buttons from the layout. This method only ever sets them to VISIBLE, so a button
        // whose assets are absent keeps whatever visibility the layout gives it.
        LinearLayout soundsButton =
                findViewById(R.id.sounds_button);
        LinearLayout groundsButton =
                findViewById(R.id.grounds_button);
        LinearLayout animationsButton =
                findViewById(R.id.animations_button);
        LinearLayout decorationsButton =
                findViewById(R.id.decorations_button);
        LinearLayout objectsButton =
                findViewById(R.id.objects_button);
        LinearLayout layersButton =
                findViewById(R.id.layers_button);
        LinearLayout doubletapButton =
                findViewById(R.id.doubletap_button);
        LinearLayout clockButton =
                findViewById(R.id.clock_button);

        // Filled by the asset checks below, each adding at most one button, and finally by the
        // double-tap button.
        visibleButtons = new ArrayList<LinearLayout>();

        // getAssets().list("") returns the names of entries in the root of the assets folder. Each
        // name is passed through CryptoUtils.decrypt before the substring tests.
        String[] list = null;
        try {
            list = getAssets().list("");
        } catch (IOException e) {e.printStackTrace();}

        // Shared bound for the eight scans below. Each scan walks the whole list again and
        // decrypts every name afresh.
        final int length = list.length;

        // Each section button is shown only if a matching asset exists
        for (int i = 0; i < length; i++) {
            // Grounds scan. It stops at the first asset whose name passes the test.
            String fileName = CryptoUtils.decrypt(list[i]);

            // This is the only test that uses startsWith. For example, "ground_sky.png" matches,
            // but "my_ground_sky.png" does not.
            if (fileName.startsWith("ground_")) {
                groundsButton.setVisibility(View.VISIBLE);
                visibleButtons.add(groundsButton);
                // The handler has three paths. With ads on, adPending false and an ad loaded, it
                // shows the ad and opens the section from the ad callbacks. With ads on but
                // nothing loaded, it opens the section at once. With ads off or adPending true, it
                // also opens the section at once.
                groundsButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adPending && !interstitialId.equals("0")) {
                                    if (interstitialAd.isLoaded()) {
                                        // The section is not opened here. It opens from onAdClosed
                                        // or onAdFailedToLoad on the listener set next.
                                        interstitialAd.show();
                                        interstitialAd.setAdListener(
                                                new AdListener() {
                                                    @Override
                                                    public void onAdClosed() {
                                                        // The ad that was just shown is used up, so a fresh
                                                        // request is made on close. A later tap can then
                                                        // find isLoaded true again.
                                                        AdRequest adRequest =
                                                                new AdRequest.Builder().build();
                                                        interstitialAd.loadAd(adRequest);
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        // The "FRAGMENT" extra tells
                                                        // SettingsFragmentActivity which section to display.
                                                        // Here that is BACKGROUNDS.
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.BACKGROUNDS);
                                                        startActivity(intent);
                                                        super.onAdClosed();
                                                    }
                                                    @Override
                                                    public void onAdFailedToLoad(int errorCode) {
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.BACKGROUNDS);
                                                        startActivity(intent);
                                                        super.onAdFailedToLoad(errorCode);
                                                    }
                                                }
                                                );
                                        // Reset right after show(). A flag set elsewhere only
                                        // suppresses ads until the next tap that shows one.
                                        adPending = false;
                                    } else {
                                        Intent intent = new Intent(
                                                SettingsActivity.this,
                                                SettingsFragmentActivity.class);
                                        intent.putExtra("FRAGMENT",
                                                SettingsFragmentActivity.
                                                        SettingsSection.BACKGROUNDS);
                                        // No ad is ready, so the section opens at once and the tap
                                        // is not delayed.
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent = new Intent(
                                            SettingsActivity.this,
                                            SettingsFragmentActivity.class);
                                    intent.putExtra("FRAGMENT",
                                            SettingsFragmentActivity.
                                                    SettingsSection.BACKGROUNDS);
                                    startActivity(intent);
                                }
                            }
                        }
                );
                // One match is enough. Stopping here also keeps the button from being added to
                // visibleButtons or wired more than once.
                break;
            }
        }

        for (int i = 0; i < length; i++) {
            String fileName = CryptoUtils.decrypt(list[i]);

            // Clock scan. Any decrypted asset name containing "_clock" shows the clock button, for
            // example "face_clock.png".
            if (fileName.contains("_clock")) {
                clockButton.setVisibility(View.VISIBLE);
                visibleButtons.add(clockButton);
                // Uses the same ad-then-open pattern as the grounds button, but opens the CLOCK
                // section.
                clockButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adPending && !interstitialId.equals("0")) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                        interstitialAd.setAdListener(
                                                new AdListener() {
                                                    @Override
                                                    public void onAdClosed() {
                                                        AdRequest adRequest =
                                                                new AdRequest.Builder().build();
                                                        // A fresh interstitial is requested after close so
                                                        // the next tap on any button can show one.
                                                        interstitialAd.loadAd(adRequest);
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.CLOCK);
                                                        startActivity(intent);
                                                        super.onAdClosed();
                                                    }
                                                    @Override
                                                    public void onAdFailedToLoad(int errorCode) {
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.CLOCK);
                                                        startActivity(intent);
                                                        super.onAdFailedToLoad(errorCode);
                                                    }
                                                }
                                                );
                                        // Same reset as in the grounds handler.
                                        adPending = false;
                                    } else {
                                        Intent intent = new Intent(SettingsActivity.this,
                                                SettingsFragmentActivity.class);
                                        intent.putExtra("FRAGMENT",
                                                SettingsFragmentActivity.SettingsSection.CLOCK);
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent = new Intent(SettingsActivity.this,
                                            SettingsFragmentActivity.class);
                                    intent.putExtra("FRAGMENT",
                                            SettingsFragmentActivity.SettingsSection.CLOCK);
                                    startActivity(intent);
                                }
                            }
                        }
                );
                // Stops after the first clock asset so the button is added and wired once.
                break;
            }
        }

        for (int i = 0; i < length; i++) {
            String fileName = CryptoUtils.decrypt(list[i]);

            // Objects scan. Any name containing "_object" shows the objects button.
            if (fileName.contains("_object")) {
                objectsButton.setVisibility(View.VISIBLE);
                visibleButtons.add(objectsButton);
                // Objects open the LAYERS section, not a section of their own. The "asset" extra
                // with value "object" is what sets this button apart from the layers button.
                objectsButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adPending && !interstitialId.equals("0")) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                        interstitialAd.setAdListener(
                                                new AdListener() {
                                                    @Override
                                                    public void onAdClosed() {
                                                        AdRequest adRequest =
                                                                new AdRequest.Builder().build();
                                                        interstitialAd.loadAd(adRequest);
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.LAYERS);
                                                        // Every path of this handler adds the same "asset"
                                                        // extra, so the section sees it whether or not an ad
                                                        // was shown.
                                                        intent.putExtra("asset", "object");
                                                        startActivity(intent);
                                                        super.onAdClosed();
                                                    }
                                                    @Override
                                                    public void onAdFailedToLoad(int errorCode) {
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.LAYERS);
                                                        intent.putExtra("asset", "object");
                                                        startActivity(intent);
                                                        super.onAdFailedToLoad(errorCode);
                                                    }
                                                }
                                                );
                                        // Same reset as in the other handlers.
                                        adPending = false;
                                    } else {
                                        Intent intent = new Intent(SettingsActivity.this,
                                                SettingsFragmentActivity.class);
                                        intent.putExtra("FRAGMENT",
                                                SettingsFragmentActivity.SettingsSection.LAYERS);
                                        intent.putExtra("asset", "object");
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent = new Intent(SettingsActivity.this,
                                            SettingsFragmentActivity.class);
                                    intent.putExtra("FRAGMENT",
                                            SettingsFragmentActivity.SettingsSection.LAYERS);
                                    intent.putExtra("asset", "object");
                                    startActivity(intent);
                                }
                            }
                        }
                );
                // First match only, so the button is added once.
                break;
            }
        }

        // Decorations are shown once any asset matches one of the keywords
        boolean exit = false;
        // The inner break only leaves the keyword loop, so the exit flag keeps later assets from
        // adding the button again. For example, with assets "a_rain.png" and "b_fog.png",
        // "a_rain.png" matches "rain" and sets exit. "b_fog.png" is then skipped, and the button
        // is added once.
        for (int i = 0; i < length; i++) {
            String fileName = CryptoUtils.decrypt(list[i]);

            if (!exit) {
                // Keywords are tried in array order against one name. The first keyword found in
                // that name triggers the button.
                for (String key : decorationKeywords) {
                    if (fileName.contains(key)) {
                        exit = true;
                        decorationsButton.setVisibility(View.VISIBLE);
                        visibleButtons.add(decorationsButton);
                        // Uses the same ad-then-open pattern, opening the DECORATIONS section with
                        // no extra.
                        decorationsButton.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!adPending && !interstitialId.equals("0")) {
                                            if (interstitialAd.isLoaded()) {
                                                interstitialAd.show();
                                                interstitialAd.setAdListener(
                                                        new AdListener() {
                                                            @Override
                                                            public void onAdClosed() {
                                                                AdRequest adRequest =
                                                                        new AdRequest.Builder().build();
                                                                interstitialAd.loadAd(adRequest);
                                                                Intent intent = new Intent(
                                                                        SettingsActivity.this,
                                                                        SettingsFragmentActivity.class);
                                                                intent.putExtra("FRAGMENT",
                                                                        SettingsFragmentActivity.
                                                                                SettingsSection.DECORATIONS);
                                                                startActivity(intent);
                                                                super.onAdClosed();
                                                            }
                                                            @Override
                                                            public void onAdFailedToLoad(int errorCode) {
                                                                Intent intent = new Intent(
                                                                        SettingsActivity.this,
                                                                        SettingsFragmentActivity.class);
                                                                intent.putExtra("FRAGMENT",
                                                                        SettingsFragmentActivity.
                                                                                SettingsSection.DECORATIONS);
                                                                startActivity(intent);
                                                                super.onAdFailedToLoad(errorCode);
                                                            }
                                                        }
                                                        );
                                                // Same reset as in the other handlers.
                                                adPending = false;
                                            } else {
                                                Intent intent = new Intent(SettingsActivity.this,
                                                        SettingsFragmentActivity.class);
                                                intent.putExtra("FRAGMENT",
                                                        SettingsFragmentActivity.SettingsSection.DECORATIONS);
                                                startActivity(intent);
                                            }
                                        } else {
                                            Intent intent = new Intent(SettingsActivity.this,
                                                    SettingsFragmentActivity.class);
                                            intent.putExtra("FRAGMENT",
                                                    SettingsFragmentActivity.SettingsSection.DECORATIONS);
                                            startActivity(intent);
                                        }
                                    }
                                }
                        );
                        // Leaves only the keyword loop. The outer loop goes on to the end but does
                        // nothing more once exit is true.
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < length; i++) {
            String fileName = CryptoUtils.decrypt(list[i]);

            // Layers scan. Any name containing "_layer" shows the layers button.
            if (fileName.contains("_layer")) {
                layersButton.setVisibility(View.VISIBLE);
                visibleButtons.add(layersButton);
                // Opens the LAYERS section like the objects button, but with "asset" set to
                // "layer".
                layersButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adPending && !interstitialId.equals("0")) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                        interstitialAd.setAdListener(
                                                new AdListener() {
                                                    @Override
                                                    public void onAdClosed() {
                                                        AdRequest adRequest =
                                                                new AdRequest.Builder().build();
                                                        interstitialAd.loadAd(adRequest);
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.LAYERS);
                                                        intent.putExtra("asset", "layer");
                                                        startActivity(intent);
                                                        super.onAdClosed();
                                                    }
                                                    @Override
                                                    public void onAdFailedToLoad(int errorCode) {
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.LAYERS);
                                                        intent.putExtra("asset", "layer");
                                                        startActivity(intent);
                                                        super.onAdFailedToLoad(errorCode);
                                                    }
                                                }
                                                );
                                        // Same reset as in the other handlers.
                                        adPending = false;
                                    } else {
                                        Intent intent = new Intent(SettingsActivity.this,
                                                SettingsFragmentActivity.class);
                                        intent.putExtra("FRAGMENT",
                                                SettingsFragmentActivity.SettingsSection.LAYERS);
                                        intent.putExtra("asset", "layer");
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent = new Intent(SettingsActivity.this,
                                            SettingsFragmentActivity.class);
                                    intent.putExtra("FRAGMENT",
                                            SettingsFragmentActivity.SettingsSection.LAYERS);
                                    intent.putExtra("asset", "layer");
                                    startActivity(intent);
                                }
                            }
                        }
                );
                // First match only, so the button is added once.
                break;
            }
        }

        for (int i = 0; i < length; i++) {
            String fileName = CryptoUtils.decrypt(list[i]);

            // Both substrings must appear. For example, "sprite_cat_tr_01.png" matches, but
            // "sprite_cat_01.png" does not.
            if (fileName.contains("sprite_")
                    && fileName.contains("_tr_")) {
                animationsButton.setVisibility(View.VISIBLE);
                visibleButtons.add(animationsButton);
                // Uses the same ad-then-open pattern, opening the ANIMATIONS section.
                animationsButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adPending && !interstitialId.equals("0")) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                        interstitialAd.setAdListener(
                                                new AdListener() {
                                                    @Override
                                                    public void onAdClosed() {
                                                        AdRequest adRequest =
                                                                new AdRequest.Builder().build();
                                                        interstitialAd.loadAd(adRequest);
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.ANIMATIONS);
                                                        startActivity(intent);
                                                        super.onAdClosed();
                                                    }
                                                    @Override
                                                    public void onAdFailedToLoad(int errorCode) {
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.ANIMATIONS);
                                                        startActivity(intent);
                                                        super.onAdFailedToLoad(errorCode);
                                                    }
                                                }
                                                );
                                        // Same reset as in the other handlers.
                                        adPending = false;
                                    } else {
                                        Intent intent = new Intent(SettingsActivity.this,
                                                SettingsFragmentActivity.class);
                                        intent.putExtra("FRAGMENT",
                                                SettingsFragmentActivity.SettingsSection.ANIMATIONS);
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent = new Intent(SettingsActivity.this,
                                            SettingsFragmentActivity.class);
                                    intent.putExtra("FRAGMENT",
                                            SettingsFragmentActivity.SettingsSection.ANIMATIONS);
                                    startActivity(intent);
                                }
                            }
                        }
                );
                // First match only, so the button is added once.
                break;
            }
        }

        for (int i = 0; i < length; i++) {
            String fileName = CryptoUtils.decrypt(list[i]);

            // Either form counts. Both "rain_sound.ogg" and "sound_rain.ogg" match.
            if (fileName.contains("_sound")
                    || fileName.contains("sound_")) {
                soundsButton.setVisibility(View.VISIBLE);
                visibleButtons.add(soundsButton);
                // Uses the same ad-then-open pattern, opening the SOUND section.
                soundsButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!adPending && !interstitialId.equals("0")) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                        interstitialAd.setAdListener(
                                                new AdListener() {
                                                    @Override
                                                    public void onAdClosed() {
                                                        AdRequest adRequest =
                                                                new AdRequest.Builder().build();
                                                        interstitialAd.loadAd(adRequest);
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.SOUND);
                                                        startActivity(intent);
                                                        super.onAdClosed();
                                                    }
                                                    @Override
                                                    public void onAdFailedToLoad(int errorCode) {
                                                        Intent intent = new Intent(
                                                                SettingsActivity.this,
                                                                SettingsFragmentActivity.class);
                                                        intent.putExtra("FRAGMENT",
                                                                SettingsFragmentActivity.
                                                                        SettingsSection.SOUND);
                                                        startActivity(intent);
                                                        super.onAdFailedToLoad(errorCode);
                                                    }
                                                }
                                                );
                                        // Same reset as in the other handlers.
                                        adPending = false;
                                    } else {
                                        Intent intent = new Intent(SettingsActivity.this,
                                                SettingsFragmentActivity.class);
                                        intent.putExtra("FRAGMENT",
                                                SettingsFragmentActivity.SettingsSection.SOUND);
                                        startActivity(intent);
                                    }
                                } else {
                                    Intent intent = new Intent(SettingsActivity.this,
                                            SettingsFragmentActivity.class);
                                    intent.putExtra("FRAGMENT",
                                            SettingsFragmentActivity.SettingsSection.SOUND);
                                    startActivity(intent);
                                }
                            }
                        }
                );
                // First match only, so the button is added once.
                break;
            }
        }

        // The double-tap button does not depend on any asset. It is wired on every launch with the
        // same ad-then-open pattern, opening DOUBLETAP.
        doubletapButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adPending && !interstitialId.equals("0")) {
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                                interstitialAd.setAdListener(
                                        new AdListener() {
                                            @Override
                                            public void onAdClosed() {
                                                AdRequest adRequest =
                                                        new AdRequest.Builder().build();
                                                interstitialAd.loadAd(adRequest);
                                                Intent intent = new Intent(
                                                        SettingsActivity.this,
                                                        SettingsFragmentActivity.class);
                                                intent.putExtra("FRAGMENT",
                                                        SettingsFragmentActivity.
                                                                SettingsSection.DOUBLETAP);
                                                startActivity(intent);
                                                super.onAdClosed();
                                            }
                                            @Override
                                            public void onAdFailedToLoad(int errorCode) {
                                                Intent intent = new Intent(
                                                        SettingsActivity.this,
                                                        SettingsFragmentActivity.class);
                                                intent.putExtra("FRAGMENT",
                                                        SettingsFragmentActivity.
                                                                SettingsSection.DOUBLETAP);
                                                startActivity(intent);
                                                super.onAdFailedToLoad(errorCode);
                                            }
                                        }
                                        );
                                // Same reset as in the other handlers.
                                adPending = false;
                            } else {
                                Intent intent = new Intent(SettingsActivity.this,
                                        SettingsFragmentActivity.class);
                                intent.putExtra("FRAGMENT",
                                        SettingsFragmentActivity.SettingsSection.DOUBLETAP);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(SettingsActivity.this,
                                    SettingsFragmentActivity.class);
                            intent.putExtra("FRAGMENT",
                                    SettingsFragmentActivity.SettingsSection.DOUBLETAP);
                            startActivity(intent);
                        }
                    }
                }
        );
        // Forced visible and added last, so it always holds the final index in visibleButtons.
        doubletapButton.setVisibility(View.VISIBLE);
        visibleButtons.add(doubletapButton);

        // The two rows come from the layout. The loop below assumes every visible button starts as
        // a child of firstRow.
        LinearLayout firstRow = findViewById(R.id.firstRow);
        LinearLayout secondRow = findViewById(R.id.secondRow);

        // Buttons past the third move to the second row, except the last one
        for (int i = 3; i < visibleButtons.size() - 1; i++) {
            // The view is removed from firstRow before being added to secondRow, because addView
            // throws an IllegalStateException for a child that still has a parent.
            firstRow.removeView(visibleButtons.get(i));
            secondRow.addView(visibleButtons.get(i));

            // Asks both rows and the moved button to refresh their drawable state after the move.
            firstRow.refreshDrawableState();
            secondRow.refreshDrawableState();
            visibleButtons.get(i).refreshDrawableState();
        }

        // A banner ad is requested only when a banner unit id other than "0" is set.
        loadBannerAd();

        carouselWebView =
                findViewById(R.id.carouselWebView);
        appsListWebView =
                findViewById(R.id.appsListWebView);

        // JavaScript is enabled, along with the wide viewport and overview mode, so the page lays
        // out at its own width and is zoomed out to fit the view.
        carouselWebView.getSettings().setJavaScriptEnabled(true);
        carouselWebView.getSettings().setLoadWithOverviewMode(true);
        carouselWebView.getSettings().setUseWideViewPort(true);
        // The black background is what shows before content arrives, and it is all that shows if
        // no fetch runs.
        carouselWebView.setBackgroundColor(Color.BLACK);
        carouselWebView.setInitialScale(1);
        carouselWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (url.equals(appsListUrl))
                    return false;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                // If no installed app handles the link, the exception is only logged and the
                // carousel stays on its current page.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // The API 24 and later variant. It follows the same rule, comparing the request URL's
            // string form with appsListUrl.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);
                if (request.getUrl().toString().equals(appsListUrl))
                    return false;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Asks for a new layout pass once the page is loaded, so the view is measured
                // again for its new content.
                carouselWebView.requestLayout();
            }

            @Override
            public void onPageStarted(WebView view,
                                      String url,
                                      Bitmap favicon) {
                // Does nothing beyond the default.
                super.onPageStarted(view, url, favicon);
            }

            // The pre-API 23 error callback. It replaces the failed page with emptyPageHtml, so
            // the view shows a blank document instead of the WebView's error page.
            @Override
            public void onReceivedError(WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                carouselWebView.loadData(emptyPageHtml,
                        "text/html", "utf-8");
            }
            // On API 23 and later, only main-frame failures are forwarded to the four-argument
            // handler. That way both API levels share one path to the blank page.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // A failed image or script leaves the page as it is
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(),
                        error.getDescription().toString(),
                        request.getUrl().toString());
            }
        });

        // The apps list gets the same settings and the same client logic as the carousel, but its
        // callbacks act on appsListWebView.
        appsListWebView.getSettings().setJavaScriptEnabled(true);
        appsListWebView.getSettings().setLoadWithOverviewMode(true);
        appsListWebView.getSettings().setUseWideViewPort(true);
        appsListWebView.setBackgroundColor(Color.BLACK);
        appsListWebView.setInitialScale(1);
        appsListWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                if (url.equals(appsListUrl))
                    return false;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                // A missing handler is only logged, and the list stays as it is.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // The API 24 and later variant of the same rule.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);
                if (request.getUrl().toString().equals(appsListUrl))
                    return false;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Measures the list view again once its page has finished loading.
                appsListWebView.requestLayout();
            }
            @Override
            public void onPageStarted(WebView view,
                                      String url,
                                      Bitmap favicon) {
                // Does nothing beyond the default.
                super.onPageStarted(view, url, favicon);
            }
            // Blanks the apps list with emptyPageHtml when its main page fails on platforms before
            // API 23.
            @Override
            public void onReceivedError(WebView view,
                                        int errorCode,
                                        String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                appsListWebView.loadData(emptyPageHtml,
                        "text/html", "utf-8");
            }
            // Forwards only main-frame failures to the four-argument handler, as in the carousel
            // client.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                // A failed image or script leaves the page as it is
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(),
                        error.getDescription().toString(),
                        request.getUrl().toString());
            }
        });

        // The fetch runs only when WallpaperScene.isOnWifi returns true. Otherwise loadWebViews is
        // never called, and both views show only their black background.
        if (WallpaperScene.isOnWifi(SettingsActivity.this))
            new FetchContentTask().execute();
    }

    /**
     * An inner class, so it reads appsListUrl and writes carouselHtml and appsListHtml on the
     * activity that started it. Its background work runs off the UI thread, and its result is
     * applied on the UI thread in onPostExecute.
     */
    private class FetchContentTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The connection is kept in a local. Only the input stream is tracked for closing in
            // the finally block.
            HttpURLConnection httpURLConnection;
            BufferedInputStream inputStream = null;
            try {
                URL url = new URL(appsListUrl);
                httpURLConnection =
                        (HttpURLConnection)url.openConnection();
                // A plain GET to appsListUrl. getInputStream throws an IOException on connection
                // failure, which the catch below logs.
                httpURLConnection.setRequestMethod("GET");
                inputStream = new BufferedInputStream(
                        httpURLConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Each line is appended with '\n', so line breaks in the body survive the
                // line-by-line read.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                String result = stringBuilder.toString();
                if (result != null) {
                    // Both sections arrive encoded in the "data" field
                    JSONObject jsonObject = new JSONObject(result);
                    // Expects the JSON shape {"carousel":{"data":...},"apps_list":{"data":...}}. A
                    // missing key or non-JSON body throws a JSONException, which is only logged.
                    // Fields already assigned keep their new values, and the rest keep their old
                    // ones.
                    String data = jsonObject
                            .getJSONObject("carousel").getString("data");
                    // EncodingHelper decodes the "data" string, and the result is turned into the
                    // carousel's HTML.
                    carouselHtml = new String(EncodingHelper.getInstance().decode(data));
                    data = jsonObject
                            .getJSONObject("apps_list").getString("data");
                    // Decoded the same way for the apps list. This runs only after the carousel
                    // part parsed without error.
                    appsListHtml = new String(EncodingHelper.getInstance().decode(data));
                } else {
                    carouselHtml = emptyPageHtml;
                    appsListHtml = emptyPageHtml;
                }
            } catch (IOException e) {e.printStackTrace();}
            catch (JSONException e) {e.printStackTrace();}
            finally {
                // The stream is null when the URL or connection step threw before it was made, so
                // closing is skipped in that case.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {e.printStackTrace();}
                }
            }
            // The task's result type is Void, so the output goes through the two fields instead of
            // a return value.
            return null;
        }
        /**
         * Runs on the UI thread after doInBackground returns, even after a caught exception.
         * WebView loading must happen on that thread.
         */
        @Override
        protected void onPostExecute(Void result) {
            loadWebViews();
            super.onPostExecute(result);
        }
    }

    /**
     * loadDataWithBaseURL takes the HTML string as given rather than as a data-URL body. The null
     * base URL and null history URL mean no page address is supplied. An empty field gives an
     * empty document.
     */
    private void loadWebViews() {
        carouselWebView.loadDataWithBaseURL(null, carouselHtml,
                "text/html", "utf-8", null);
        appsListWebView.loadDataWithBaseURL(null, appsListHtml,
                "text/html", "utf-8", null);
    }

    /**
     * Reads the banner unit id and, unless it is "0", requests an ad for the layout's AdView. It
     * returns true when a request was made and false when banners are off.
     */
    protected boolean loadBannerAd() {
        String bannerId = getResources().getString(R.string.bannerAd);
        if (!bannerId.equals("0")) {
            AdView adView = findViewById(R.id.adViewBanner);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            return true;
        } else
            return false;
    }

}
