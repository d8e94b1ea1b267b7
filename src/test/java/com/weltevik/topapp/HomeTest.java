/*
 * Checks the logged-in screens under Robolectric with native graphics, so bitmaps hold real
 * pixels. It covers HomeActivityv2's section sizes, font, profile text, rounded or placeholder
 * picture and menu toggle, and the TopApp Zone button that opens the installed app or its store
 * page. It also covers the HomeActivity wallet and TemporaryActivity's web view. Before each test
 * a fresh account is registered with the web rule and stored as logged in. installTopAppZone makes
 * the package manager report the other app as installed.
 */
package com.weltevik.topapp;

import static com.weltevik.topapp.StandIn.alert;
import static com.weltevik.topapp.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Package name of the other app, whose presence decides between launching it and opening its
     * store page.
     */
    private static final String TOP_APP_ZONE = "com.torque.topappzone";

    @Rule
    public StandIn web = new StandIn();

    private Map<String, String> profile;

    @Before
    public void logIn() {
        profile = web.register("ana@example.com", "secret");
        StandIn.storeLogIn(profile);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void installTopAppZone() {
        PackageInfo app = new PackageInfo();
        app.packageName = TOP_APP_ZONE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    @Test
    public void homeShowsSizedSectionsTheProfileAndTheMenu() throws Exception {
        // A 200 by 150 picture is served at a path built from the user id, for the screen to
        // fetch.
        web.picture("android/profile/" + profile.get("user_id") + ".png", 200, 150);
        HomeActivityv2 home = Robolectric.buildActivity(HomeActivityv2.class).setup().get();
        int width = home.getResources().getDisplayMetrics().widthPixels;
        // The first section's height is the width divided by this ratio: for a width of 320 that
        // is 320 / 0.644 ≈ 496.9, cut to 496.
        assertEquals((int) (width / 0.6440071556350626), home.findViewById(R.id.firstSection).getLayoutParams().height);
        for (int section : new int[]{R.id.secondSection, R.id.thirdSection, R.id.forthSection, R.id.fifthSection, R.id.sixthSection}) {
            assertEquals(width, home.findViewById(section).getLayoutParams().width);
            // Each later section spans the full width and is width / 1.125 high, which is 284 for
            // a width of 320.
            assertEquals((int) (width / 1.125), home.findViewById(section).getLayoutParams().height);
        }
        // A typeface other than the default shows that the custom font was applied.
        assertNotEquals(Typeface.DEFAULT, ((TextView) home.findViewById(R.id.welcomeText)).getTypeface());
        // The values follow the pattern field name, " of ", address; province and municipality
        // share one view, joined by a comma.
        assertEquals("name of ana@example.com|gender of ana@example.com|province of ana@example.com, municipality of ana@example.com|mobile_num of ana@example.com|ana@example.com",
                String.join("|", text(home, R.id.name_age), text(home, R.id.gender), text(home, R.id.location), text(home, R.id.mobile_number), text(home, R.id.email_address)));

        ImageView picture = home.findViewById(R.id.profile_pic);
        until(() -> picture.getDrawable() != null);
        Bitmap rounded = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The 200 by 150 source is shown as a bitmap 180 pixels wide.
        assertEquals(180, rounded.getWidth());
        // Shifting right by 24 keeps the alpha byte: the corner must be fully transparent and the
        // centre fully opaque, as a rounded picture leaves them.
        assertEquals(0, rounded.getPixel(0, 0) >>> 24);
        assertEquals(0xFF, rounded.getPixel(90, 90) >>> 24);

        View menu = home.findViewById(R.id.overlay);
        // showMenu toggles: the first call shows the menu and its dark backdrop, and the second
        // hides both again.
        home.showMenu(null);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.bg_black).getVisibility());
        home.showMenu(null);
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bg_black).getVisibility());
    }

    @Test
    public void homeShowsThePlaceholderWhenThereIsNoProfilePicture() throws Exception {
        HomeActivityv2 home = Robolectric.buildActivity(HomeActivityv2.class).setup().get();
        // No picture was served, so the singleton's profilePic becomes NO_DATA and a placeholder
        // 96 pixels wide is shown.
        until(() -> "NO_DATA".equals(TopAppSigleton.getInstance(home).profilePic));
        assertEquals(96, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.profile_pic)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void topAppZoneOpensTheAppOrItsStorePage() {
        HomeActivityv2 home = Robolectric.buildActivity(HomeActivityv2.class).setup().get();
        View button = home.findViewById(R.id.btnTopAppZone);
        // A single ACTION_UP at (1, 1) is enough to reach the button's touch handling.
        MotionEvent release = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0);

        button.dispatchTouchEvent(release);
        // Without the app installed, the first choice is the store's market link.
        assertEquals(Uri.parse("market://details?id=" + TOP_APP_ZONE), shadowOf(home).getNextStartedActivity().getData());

        // no store app answers: the web page
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + TOP_APP_ZONE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(page, browser);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent;
        // only the web page has a resolver, so the screen must fall back to it.
        shadowOf(home.getApplication()).checkActivities(true);
        home.topappzoneTouched(null);
        assertEquals(page.getData(), shadowOf(home).getNextStartedActivity().getData());
        // Turned off again so that the later starts are not checked.
        shadowOf(home.getApplication()).checkActivities(false);

        installTopAppZone();
        button.dispatchTouchEvent(release);
        // Once installed, both the touch and the direct call start the app through its
        // TestActivity action.
        assertEquals(TOP_APP_ZONE + ".TestActivity", shadowOf(home).getNextStartedActivity().getAction());
        home.topappzoneTouched(null);
        assertEquals(TOP_APP_ZONE + ".TestActivity", shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void walletShowsTheProfileAndTheWayToTopAppZone() throws Exception {
        HomeActivity wallet = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits for the credits so that the wallet's request has answered before the texts are
        // read.
        until(() -> !text(wallet, R.id.total_credits).isEmpty());
        assertEquals("name of ana@example.com , age of ana@example.com", text(wallet, R.id.name_age));
        assertTrue(text(wallet, R.id.your_wallet_desc).startsWith("Use your TopApp e-wallet")
                || text(wallet, R.id.your_wallet_desc).startsWith("Download apps from TopApp Zone"));
        // the screen here is below 500 pixels wide
        int width = wallet.getResources().getDisplayMetrics().widthPixels;
        // 0.3 of the width, which is 96 for a width of 320; the title text is 13 pixels.
        assertEquals((int) (width * 0.3), wallet.findViewById(R.id.back_coin).getLayoutParams().width);
        assertEquals(13f, ((TextView) wallet.findViewById(R.id.your_wallet_title)).getTextSize(), 0.01f);

        wallet.proceedToTopAppZone(null);
        // Without the app the wallet only shows an alert; after installTopAppZone it launches the
        // app.
        assertEquals("Top App Zone|Please install the Top App Zone!", alert());
        installTopAppZone();
        wallet.proceedToTopAppZone(null);
        assertEquals(TOP_APP_ZONE + ".TestActivity", shadowOf(wallet).getNextStartedActivity().getAction());
    }

    @Test
    public void portalLoadsInItsWebViewWithAProgressBar() {
        TemporaryActivity portal = Robolectric.buildActivity(TemporaryActivity.class).setup().get();
        WebView page = portal.findViewById(R.id.redirect);
        ProgressBar progress = portal.findViewById(R.id.pb_loading);
        ShadowWebView shadow = shadowOf(page);
        // The portal page is loaded on creation, with JavaScript enabled.
        assertEquals("http://portal.example", shadow.getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());

        // The clients are called directly because Robolectric's WebView loads no pages itself.
        shadow.getWebViewClient().onPageStarted(page, "http://portal.example", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(page, 40);
        // The bar follows onProgressChanged and is hidden once the page finishes.
        assertEquals(40, progress.getProgress());
        shadow.getWebViewClient().onPageFinished(page, "http://portal.example");
        assertEquals(View.GONE, progress.getVisibility());

        // Returning true means the screen handles the link itself, loading it in the same WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "http://portal.example/games"));
        assertEquals("http://portal.example/games", shadow.getLastLoadedUrl());
        // The profile line uses the same "name , age" format as the wallet.
        assertEquals("name of ana@example.com , age of ana@example.com", text(portal, R.id.name_age));
    }
}
