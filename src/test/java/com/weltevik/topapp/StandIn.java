package com.weltevik.topapp;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.weltevik.topapp.server.WebServerStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the web server stand-in and its TLS tunnel for a test and points the app's requests at them. */
public class StandIn extends ExternalResource {

    File pictures;
    WebServerStandIn server;
    WebServerStandIn.TlsTunnel tunnel;

    @Override
    protected void before() throws Throwable {
        pictures = java.nio.file.Files.createTempDirectory("stand-in-pictures").toFile();
        server = new WebServerStandIn(0, pictures);
        server.start();
        tunnel = new WebServerStandIn.TlsTunnel(server.getPort());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getPort()));
    }

    @Override
    protected void after() {
        server.stop();
        tunnel.stop();
        System.setProperty("http.proxyPort", "9");
        System.setProperty("https.proxyPort", "9");
    }

    /** Leaves the stand-in only its TLS tunnel: what the app sends in plain HTTP reaches nothing. */
    void plainHttpClosed() {
        System.setProperty("http.proxyPort", "9");
    }

    /** Puts a picture of that size on the stand-in, at that path, and gives its address. */
    String picture(String path, int width, int height) throws java.io.IOException {
        File file = new File(pictures, path);
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return "http://pictures.example/" + path;
    }

    /** Signs a user up on the stand-in and returns its answer. */
    Map<String, String> register(String email, String password) {
        Map<String, String> form = new HashMap<>();
        for (String key : new String[]{"name", "age", "gender", "province", "municipality", "mobile_num"}) {
            form.put(key, key + " of " + email);
        }
        form.put("email", email);
        form.put("password", password);
        return server.answer("register.php", form);
    }

    /** Stores a log-in in the "TOPAPP" preferences as SplashActivity.login does. */
    static void storeLogIn(Map<String, String> profile) {
        SharedPreferences.Editor editor = prefs().edit()
                .putBoolean("login", true).putBoolean("register", true).putString("userID", profile.get("user_id"))
                .putString("gcm_device_id", "gcm-1");
        for (String key : new String[]{"name", "age", "gender", "province", "municipality", "mobile_num", "email", "vendor_id", "device_id"}) {
            editor.putString(key, profile.get(key));
        }
        editor.commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("TOPAPP", 0);
    }

    /** Runs the main looper until the answer from the network has done what it does. */
    static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits for an alert and gives its title and message. */
    static String alert() throws InterruptedException {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        ShadowAlertDialog.reset();
        return org.robolectric.Shadows.shadowOf(dialog).getTitle() + "|" + message.getText().toString().trim();
    }
}
