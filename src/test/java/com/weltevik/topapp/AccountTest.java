/*
 * Drives the account screens under Robolectric against the web rule. It covers log-in, forgotten
 * password, sign-up, profile editing, the wallet, log-out, cleanup when a screen is destroyed, and
 * a server that is silent, down or answers with HTML. Tests fill views with type, press buttons or
 * call click handlers directly with a null View, then wait with until for the Volley answers.
 * Results are read as the next started activity, the stored preferences through prefs(), and the
 * last alert through alert(). alert() gives the title, a bar, then the message, so an untitled
 * alert starts with a bar.
 */
package com.weltevik.topapp;

import static com.weltevik.topapp.StandIn.alert;
import static com.weltevik.topapp.StandIn.prefs;
import static com.weltevik.topapp.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltevik.topapp.server.WebServerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit makes a new test instance, and so a new rule, for each test method.
     */
    @Rule
    public StandIn web = new StandIn();

    /**
     * The id must name an EditText, or the cast fails.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits until the activity starts another and gives the class name of that one. */
    private static String nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued while polling; getNextStartedActivity then removes it, so
        // each call consumes one started activity.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static SplashActivity logIn(String email, String password) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs every main-looper task due within the next two seconds, so anything SplashActivity
        // posts with a delay has happened before the form is filled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        type(splash, R.id.email, email);
        type(splash, R.id.password, password);
        splash.findViewById(R.id.login).performClick();
        return splash;
    }

    @Test
    public void logInStoresTheProfileAndOpensHome() throws Exception {
        web.register("ana@example.com", "secret");
        web.plainHttpClosed();
        // The wrong password must end in an untitled alert before the right one is tried.
        logIn("ana@example.com", "wrong");
        assertEquals("|Invalid email or password.", alert());

        SplashActivity splash = logIn("ana@example.com", "secret");
        assertEquals(HomeActivityv2.class.getName(), nextStarted(splash));
        assertTrue(prefs().getBoolean("login", false));
        assertEquals("name of ana@example.com", prefs().getString("name", null));
        assertEquals("1", prefs().getString("userID", null));

        // a log-in before the push registration has finished (or after it failed) goes through too
        prefs().edit().clear().commit();
        // An executor that drops every runnable keeps each AsyncTask from running, so the log-in
        // below must succeed without any of them finishing.
        ShadowPausedAsyncTask.overrideExecutor(registration -> { });
        assertEquals(HomeActivityv2.class.getName(), nextStarted(logIn("ana@example.com", "secret")));
    }


    @Test
    public void forgotPasswordMailsKnownAddressesOnly() throws Exception {
        web.register("ana@example.com", "secret");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.forgot).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted(splash));

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Spaces around a known address must not stop the mail; an unknown address and an empty
        // one both get the invalid-address alert.
        type(forgot, R.id.email_address, " ana@example.com ");
        forgot.sendEmail(null);
        assertEquals("|Successfully sent. Please check your email!", alert());
        type(forgot, R.id.email_address, "bob@example.com");
        forgot.sendEmail(null);
        assertEquals("|Email address is invalid.", alert());
        type(forgot, R.id.email_address, "");
        forgot.sendEmail(null);
        assertEquals("|Email address is invalid.", alert());
    }

    /**
     * Built without extras, so editMode is false and submit sends a new registration.
     */
    private MainActivity fillSignUp(String email) {
        MainActivity form = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(form, R.id.name, "Ana");
        type(form, R.id.age, "30");
        type(form, R.id.gender, "Female");
        type(form, R.id.province, "Cebu");
        type(form, R.id.municipality, "Moalboal");
        type(form, R.id.mobile_num, "0917");
        type(form, R.id.email, email);
        type(form, R.id.password, "secret");
        return form;
    }

    @Test
    public void signUpStoresTheProfileAndShowsTheCredits() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.register).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(splash));

        MainActivity form = fillSignUp("ana@example.com");
        form.submit(null);
        until(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // saveProfile sets both flags on any successful answer.
        assertTrue(prefs().getBoolean("login", false) && prefs().getBoolean("register", false));
        assertEquals("Moalboal", prefs().getString("municipality", null));
        // The userID stored at sign-up must match the user_id the server gives on log-in with the
        // same credentials.
        assertEquals(web.server.answer("login.php", Map.of("email", "ana@example.com", "password", "secret")).get("user_id"),
                prefs().getString("userID", null));

        // Built from the intent that MainActivity started, so its points extra reaches
        // StartActivity.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
        assertEquals(WebServerStandIn.SIGNUP_POINTS + " TopApp credits", ((TextView) start.findViewById(R.id.point_desc)).getText().toString());
        start.next(null);
        assertEquals(HomeActivity.class.getName(), nextStarted(start));

        // A second sign-up with the same address must be answered with EMAIL_EXISTS, which
        // MainActivity shows with an empty title, hence the leading bar.
        fillSignUp("ana@example.com").submit(null);
        assertEquals("|Email address is already registered.", alert());
    }

    @Test
    public void editProfileComesFilledAndSavesTheChanges() throws Exception {
        StandIn.storeLogIn(web.register("ana@example.com", "secret"));
        // Reflection calls updateProfile(View) on each of the three classes in the same way.
        for (Class<? extends Activity> screen : List.of(HomeActivityv2.class, HomeActivity.class, TemporaryActivity.class)) {
            Activity home = Robolectric.buildActivity(screen).setup().get();
            screen.getMethod("updateProfile", View.class).invoke(home, (View) null);
            // The intent is read without waiting, so the start must happen within the call itself.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("editMode", false));
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("editMode", true);
        MainActivity edit = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The fields come from the stored profile, whose values have the form field name, " of ",
        // then the address.
        assertEquals("province of ana@example.com", ((EditText) edit.findViewById(R.id.province)).getText().toString());

        type(edit, R.id.name, "Ana Maria");
        // The password view is not filled in edit mode, so an empty password is posted.
        edit.submit(null);
        assertEquals(HomeActivityv2.class.getName(), nextStarted(edit));
        assertEquals("Ana Maria", prefs().getString("name", null));
        // the empty password kept the old one
        assertEquals("Ana Maria", web.server.answer("login.php", Map.of("email", "ana@example.com", "password", "secret")).get("name"));
    }

    @Test
    public void walletShowsTheCreditsAndRefreshes() throws Exception {
        StandIn.storeLogIn(web.register("ana@example.com", "secret"));
        web.plainHttpClosed();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView credits = home.findViewById(R.id.total_credits);
        String points = String.valueOf(WebServerStandIn.SIGNUP_POINTS);
        until(() -> points.equals(credits.getText().toString()));
        // Clearing the text first shows that the value seen after refresh comes from a new answer.
        credits.setText("");
        home.refresh(null);
        until(() -> points.equals(credits.getText().toString()));
    }

    @Test
    public void logOutClearsTheProfileOnEachHomeScreen() throws Exception {
        Map<String, String> profile = web.register("ana@example.com", "secret");
        web.plainHttpClosed();
        for (Class<? extends Activity> screen : List.of(HomeActivityv2.class, HomeActivity.class, TemporaryActivity.class)) {
            // Stored again for each screen because the previous log-out cleared the preferences.
            StandIn.storeLogIn(profile);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // Clearing the log first leaves only what the log-out itself writes for the check
            // below.
            ShadowLog.clear();
            screen.getMethod("logout", View.class).invoke(activity, (View) null);
            // The screen's name is the assertion message, so a failure shows which screen broke.
            assertEquals(screen.getSimpleName(), SplashActivity.class.getName(), nextStarted(activity));
            assertFalse(prefs().contains("login"));
            assertFalse(prefs().contains("email"));
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("ana@example.com")));
        }
    }

    /** The dispatcher threads of the request queues that are running. */
    private static long volleyThreads() {
        // Volley's dispatchers are Thread subclasses in Volley's own package, so the class name
        // picks them out of all live threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void leavingAHomeScreenCancelsItsLogOutAndStopsItsQueue() throws Exception {
        Map<String, String> profile = web.register("ana@example.com", "secret");
        // With the server stopped every request fails, so it is the log-out's error answer that
        // must not reach the gone screen.
        web.server.stop();
        for (Class<? extends Activity> screen : List.of(HomeActivityv2.class, HomeActivity.class, TemporaryActivity.class)) {
            StandIn.storeLogIn(profile);
            // Counted before the screen exists, so the count excludes that screen's own
            // dispatchers.
            long before = volleyThreads();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup().pause().stop();
            // Forgets the dialogs of earlier screens, so the null check below sees only this one.
            ShadowAlertDialog.reset();
            // the failed log-out comes back after the screen is gone
            screen.getMethod("logout", View.class).invoke(controller.get(), (View) null);
            controller.destroy();
            // The count falls back to its earlier value only once this screen's queue has been
            // stopped.
            until(() -> volleyThreads() == before);
            // Runs whatever was posted to the main thread, so an error delivered despite the
            // cancel would show its alert now.
            ShadowLooper.idleMainLooper();
            assertNull(screen.getSimpleName(), ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void aServerThatNeverAnswersEndsInAConnectionError() throws Exception {
        StandIn.storeLogIn(web.register("ana@example.com", "secret"));
        // Port 0 takes a free port; connections queue in a backlog of 50 but are never answered,
        // so requests sent to it end only by timing out.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            HomeActivity wallet = Robolectric.buildActivity(HomeActivity.class).setup().get();
            assertEquals("Connection Error|No Internet connection available.", alert());
            // After the error the credits still read 0.
            assertEquals("0", ((TextView) wallet.findViewById(R.id.total_credits)).getText().toString());

            Robolectric.buildActivity(HomeActivityv2.class).setup().get().logout(null);
            assertEquals("Connection Error|No Internet connection available.", alert());
        }
    }

    @Test
    public void logInReportsAServerDownAndAnAnswerThatIsNotJson() throws Exception {
        // Nothing listens now, so the log-in request fails to connect and shows the connection
        // alert.
        web.server.stop();
        logIn("ana@example.com", "secret");
        assertEquals("Connection Error|No Internet connection available.", alert());

        // Port 0 picks a free port, and a backlog of 0 lets the system choose the queue length.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> {
            byte[] page = "<html>Internal Server Error</html>".getBytes();
            // A 200 status lets the request succeed at the HTTP level, so only the HTML body can
            // cause the Server Error alert.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        broken.start();
        WebServerStandIn.TlsTunnel tunnel = new WebServerStandIn.TlsTunnel(broken.getAddress().getPort());
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
        try {
            logIn("ana@example.com", "secret");
            assertEquals("Server Error|Please try again.", alert());
        } finally {
            broken.stop(0);
            tunnel.stop();
        }
    }
}
