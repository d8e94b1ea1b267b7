package com.weltevik.topapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLogInFormAfterItsTimer() throws Exception {
        Activity splash = Launcher.launch(Duration.ofMillis(500));
        assertTrue(splash instanceof SplashActivity);
        assertEquals(View.GONE, splash.findViewById(R.id.ll_login).getVisibility());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_login).getVisibility());
    }

    @Test
    public void launcherOpensHomeWhenALogInIsStored() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("TOPAPP", 0).edit().putBoolean("login", true).commit();
        Activity splash = Launcher.launch(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivityv2.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
