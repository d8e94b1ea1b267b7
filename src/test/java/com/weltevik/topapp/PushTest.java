package com.weltevik.topapp;

import static com.weltevik.topapp.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Rule
    public StandIn web = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private Intent push(String type) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Hello " + type).putExtra("type", type).putExtra("title", "Promo")
                .putExtra("redirect_type", "url").putExtra("redirect_to", "http://promo.example/");
    }

    /** Hands a push intent to GcmIntentService as the wakeful receiver does. */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void textPushReachesTheReceiverAndPostsANotification() throws Exception {
        String icon = web.picture("icons/promo.png", 40, 30);
        app.sendBroadcast(push("text").putExtra("icon", icon));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        handle(started);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Promo", shadowOf(notification).getContentTitle());
        assertEquals("Hello text", shadowOf(notification).getContentText());
        assertEquals(40, ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap().getWidth());
        assertEquals(Uri.parse("android.resource://com.weltevik.topapp/2131165185"), notification.sound);
        assertEquals("notification_tone", app.getResources().getResourceEntryName(0x7f070001));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BlankActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("url|http://promo.example/|Promo",
                tap.getStringExtra("redirect_type") + "|" + tap.getStringExtra("redirect_to") + "|" + tap.getStringExtra("title"));
    }

    @Test
    public void picturePushShowsTheFetchedPicture() throws Exception {
        handle(push("text"));
        handle(push("picture").putExtra("urlPic", web.picture("promos/big.png", 120, 60)).putExtra("redirect_to", "http://other.example/"));
        Notification notification = shadowOf(notifications).getNotification(2);
        assertEquals(120, shadowOf(notification).getBigPicture().getWidth());
        assertEquals("http://other.example/", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("redirect_to"));
        // the text notification still opens its own address
        Notification text = shadowOf(notifications).getNotification(1);
        assertEquals("http://promo.example/", shadowOf(text.contentIntent).getSavedIntent().getStringExtra("redirect_to"));
    }

    @Test
    public void popOutPushOpensThePopOutAndErrorsPostTheErrorNotification() throws Exception {
        handle(push("popout").putExtra("urlPic", "http://pictures.example/promos/big.png"));
        Intent popOut = shadowOf(app).getNextStartedActivity();
        assertEquals(PopOutActivity.class.getName(), popOut.getComponent().getClassName());
        assertEquals("http://pictures.example/promos/big.png|url|http://promo.example/|Promo", popOut.getStringExtra("photo") + "|"
                + popOut.getStringExtra("redirect_type") + "|" + popOut.getStringExtra("redirect_to") + "|" + popOut.getStringExtra("title"));

        for (String messageType : new String[]{"send_error", "deleted_messages"}) {
            handle(push("text").putExtra("message_type", messageType));
            Notification notification = shadowOf(notifications).getNotification(1);
            assertEquals("error", shadowOf(notification).getContentTitle());
            assertTrue(shadowOf(notification).getContentText().toString().startsWith(
                    messageType.equals("send_error") ? "Send error: " : "Deleted messages on server: "));
        }
    }

    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains(event));
    }

    @Test
    public void notificationTapOpensTheSmsOrTheAddress() {
        Intent sms = new Intent(app, BlankActivity.class).putExtra("redirect_type", "msg").putExtra("redirect_to", "2600").putExtra("title", "Promo");
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class, sms).setup().get();
        Intent compose = shadowOf(blank).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:2600", compose.getAction() + " " + compose.getData());
        assertTrue(logged("Click Notification"));
        assertTrue(blank.isFinishing());

        Intent url = new Intent(app, BlankActivity.class).putExtra("redirect_type", "url").putExtra("redirect_to", "http://promo.example/").putExtra("title", "Promo");
        Intent view = shadowOf(Robolectric.buildActivity(BlankActivity.class, url).setup().get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://promo.example/", view.getAction() + " " + view.getData());

        // an error notification names no address that an app can open
        shadowOf(app).checkActivities(true);
        Intent error = new Intent(app, BlankActivity.class).putExtra("redirect_type", "error").putExtra("redirect_to", "error").putExtra("title", "error");
        assertTrue(Robolectric.buildActivity(BlankActivity.class, error).setup().get().isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void popOutShowsThePromotionAndRedirectsOrCloses() throws Exception {
        Intent intent = new Intent(app, PopOutActivity.class).putExtra("photo", web.picture("promos/pop.png", 90, 70))
                .putExtra("redirect_type", "msg").putExtra("redirect_to", "2600").putExtra("title", "Promo");
        PopOutActivity popOut = Robolectric.buildActivity(PopOutActivity.class, intent).setup().get();
        ImageView picture = popOut.findViewById(R.id.promotional_image);
        until(() -> picture.getDrawable() != null);
        assertEquals(90, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

        picture.performClick();
        assertEquals("smsto:2600", shadowOf(popOut).getNextStartedActivity().getData().toString());
        assertTrue(logged("Click Popup") && popOut.isFinishing());

        PopOutActivity closed = Robolectric.buildActivity(PopOutActivity.class, intent.putExtra("redirect_type", "url")).setup().get();
        ImageView shown = closed.findViewById(R.id.promotional_image);
        until(() -> shown.getDrawable() != null);
        closed.closePopOut(null);
        assertTrue(logged("Close Popup") && closed.isFinishing());
        // the screen is still drawn while it closes
        closed.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void signUpReminderRepeatsUntilTheUserRegisters() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
        Notification reminder = shadowOf(notifications).getNotification(1);
        assertEquals("Signup now!", shadowOf(reminder).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        StandIn.prefs().edit().putBoolean("register", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(reminder);
    }
}
