/*
 * Tests the session lifecycle through the test app: starting with device metadata and location,
 * failed starts and their toasts, stopping and autostart, when logged actions reach the server,
 * achievements becoming unclaimed, purchases, opt-out, push tokens, and the advanced screen's IDs
 * and client reset. Results are checked both on screen and on the server, through device(), which
 * looks up what the server stores for KEY and the session's current device ID. startFromMainScreen
 * keeps the MainActivity controller in main so a test can go on reading or using that screen.
 */
package test.com.obvefen;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import test.com.obvefen.app.AdvancedActivity;
import test.com.obvefen.app.AppActivity;
import test.com.obvefen.app.FailureSimulatorActivity;
import test.com.obvefen.app.MainActivity;
import test.com.obvefen.stub.VendorServer;
import test.com.obvefen.unit.MockRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sessions, actions, the user and achievements, driven from the test app's screens.
 */
public class SessionTest extends SdkTestCase {

    private static final String KEY = "0d4c5e6f7a8b9c1d";

    private ActivityController<MainActivity> main;

    private MainActivity startFromMainScreen() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.startSessionButton).performClick();
        waitForState(ObveFen.State.STARTED_ONLINE);
        return main.get();
    }

    /**
     * Returns null when the server has no record of the device, which failedStartsShowTheirCode
     * relies on.
     */
    private VendorServer.DeviceState device() {
        return server.device(KEY, Session.getSession().getDeviceID());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** AppActivity's button for this action or label. */
    private static Button button(AppActivity app, String tag) {
        // Buttons carry their action or label as the view tag; matching on the tag finds a button
        // whose text changes with its count.
        LinearLayout buttons = (LinearLayout) app.findViewById(R.id.actionButtonsLayout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (tag.equals(buttons.getChildAt(i).getTag())) {
                return (Button) buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + tag);
    }

    @Test
    public void startSessionSendsDeviceMetadataAndLocation() throws Exception {
        // Location is granted, the GPS provider is enabled with a last known fix, and location
        // collection is switched on from the advanced screen before the session starts, so the
        // start can send the fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.33);
        here.setLongitude(-71.2);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        advanced.findViewById(R.id.collectLocation).performClick();

        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.startSessionButton).performClick();
        waitForState(ObveFen.State.STARTED_ONLINE);
        idle();

        assertEquals("STARTED_ONLINE", text(main.get(), R.id.sessionStateTextView));
        assertFalse(main.get().findViewById(R.id.startSessionButton).isEnabled());
        assertNotNull(Session.getSession().getSessionId());
        assertNotNull(obveFen.getUser());
        // The server stores metadata and coordinates as strings, so they are compared as text.
        assertEquals("02458", device().metadata.get("zip"));
        assertEquals("f", device().metadata.get("gender"));
        assertEquals("42.33", device().lat);
        assertEquals("-71.2", device().lng);
    }

    @Test
    public void failedStartsShowTheirCode() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView url = (TextView) main.get().findViewById(R.id.serverURLTextField);
        View start = main.get().findViewById(R.id.startSessionButton);

        int closedPort;
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, and a start that gets no HTTP reply is reported with code 0.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        url.setText("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort);
        start.performClick();
        waitFor("failure toast", toast("Session failed, code: 0"));
        assertEquals(ObveFen.State.STOPPED, obveFen.getSessionState());
        assertEquals("STOPPED", text(main.get(), R.id.sessionStateTextView));
        assertTrue(start.isEnabled());

        // A path the server doesn't serve makes the start fail with its HTTP status, 404.
        url.setText(server.url() + "/missing");
        start.performClick();
        waitFor("failure toast", toast("Session failed, code: 404"));

        url.setText(server.url());
        // With a set MockRequest round trip and the second failure row chosen, the start also ends
        // with code 0 and the server never records the device.
        MockRequest.roundtripTime = 10;
        FailureSimulatorActivity failures = Robolectric.buildActivity(FailureSimulatorActivity.class).setup().get();
        shadowOf((android.widget.ListView) failures.findViewById(R.id.failureListView)).performItemClick(1);
        start.performClick();
        waitFor("failure toast", toast("Session failed, code: 0"));
        assertNull(server.device(KEY, Session.getSession().getDeviceID()));

        // A malformed URL is rejected at once, so the toast is read without waiting and the state
        // stays STOPPED.
        url.setText("not a url");
        start.performClick();
        assertEquals("Session cannot start. URL is incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals(ObveFen.State.STOPPED, obveFen.getSessionState());
    }

    private static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    @Test
    public void stopSendsPendingEventsAndAutostartFollowsTheSetting() throws Exception {
        MainActivity screen = startFromMainScreen();
        // With autostart on, just building AppActivity after the stop starts a second session,
        // which is why the server counts two starts.
        obveFen.setSessionAutoStartEnabled(true);
        obveFen.stopSession();
        waitForState(ObveFen.State.STOPPED);
        Robolectric.buildActivity(AppActivity.class).setup();
        waitForState(ObveFen.State.STARTED_ONLINE);
        assertEquals(2, device().sessionsStarted);

        // The logged action is still pending when the stop button is clicked; the stop sends it,
        // and the wait is for the second session end.
        withText(screen, "Log Action").performClick();
        screen.findViewById(R.id.stopSessionButton).performClick();
        waitFor("the session's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device().sessionsEnded == 2;
            }
        });
        assertEquals(Integer.valueOf(1), device().events.get("text sent"));
        assertEquals("STOPPED", text(screen, R.id.sessionStateTextView));
        // After the stop button, a new AppActivity leaves the session stopped even though
        // autostart was enabled above.
        Robolectric.buildActivity(AppActivity.class).setup();
        assertEquals(ObveFen.State.STOPPED, obveFen.getSessionState());

        // Stopped while starting: the late reply's session is ended too.
        android.widget.ListView failures = (android.widget.ListView) Robolectric.buildActivity(FailureSimulatorActivity.class).setup().get()
                .findViewById(R.id.failureListView);
        // The sixth failure row holds the start in flight; the session is stopped meanwhile, and
        // clicking the first row lets the late reply through, after which that third session is
        // also ended on the server.
        shadowOf(failures).performItemClick(5);
        screen.findViewById(R.id.startSessionButton).performClick();
        idle();
        screen.findViewById(R.id.stopSessionButton).performClick();
        shadowOf(failures).performItemClick(0);
        waitFor("the late session's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device().sessionsStarted == 3 && device().sessionsEnded == 3;
            }
        });
        assertEquals("STOPPED", text(screen, R.id.sessionStateTextView));
    }

    @Test
    public void actionsWaitForPauseUnlessAnAchievementCountsThem() throws Exception {
        MainActivity screen = startFromMainScreen();
        withText(screen, "Log Action").performClick();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        // The share button's text holds the achievement name, the action and how many more times
        // it is needed.
        assertEquals("Social Butterfly\nshare, 3 N", button(app.get(), "share").getText().toString());

        // A share counted by an achievement is sent at once, and the earlier logged action reaches
        // the server along with it.
        button(app.get(), "share").performClick();
        waitFor("the share's reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button(app.get(), "share").getText().toString().equals("Social Butterfly\nshare, 2 S");
            }
        });
        assertEquals(Integer.valueOf(1), device().events.get("text sent"));

        // An action no achievement counts is not sent within 300 ms; it reaches the server only
        // when the activity pauses.
        button(app.get(), "Log 'Text Sent' Action").performClick();
        Thread.sleep(300);
        assertNull(device().events.get("Text Sent"));
        app.pause();
        waitFor("events sent on pause", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device().events.get("Text Sent") != null;
            }
        });
    }

    @Test
    public void achievementEarnedAfterItsCountBecomesUnclaimed() throws Exception {
        startFromMainScreen();
        final AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        app.findViewById(R.id.autopresentCheckbox).performClick();
        // Worked through: times 1, 2, 3 expect the endings "share, 2 S", "share, 1 S" and "share,
        // 0 E", and the achievement is unclaimed only after the third.
        for (int times = 1; times <= 3; times++) {
            assertNull(Session.getSession().getUnclaimedAchievement());
            button(app, "share").performClick();
            final String left = "share, " + (3 - times) + (times == 3 ? " E" : " S");
            waitFor(left, new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return button(app, "share").getText().toString().endsWith(left);
                }
            });
        }
        assertEquals("Social Butterfly", Session.getSession().getUnclaimedAchievement().getName());
    }

    @Test
    public void purchaseOptOutAndPushTokenReachTheServer() throws Exception {
        // Clicked before any session, the opt-out checkbox stays unchecked.
        CheckBox noUser = (CheckBox) Robolectric.buildActivity(AppActivity.class).setup().get().findViewById(R.id.optOutCheckbox);
        noUser.performClick();
        assertFalse(noUser.isChecked());
        startFromMainScreen();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        button(app.get(), "Log $1 In-App Purchase").performClick();
        final CheckBox optOut = (CheckBox) app.get().findViewById(R.id.optOutCheckbox);
        optOut.performClick();
        // The purchase, opt-out and token are sent on their own; the wait covers all three
        // reaching the device record.
        Session.getSession().updatePushNotificationToken("token-1");
        waitFor("the purchase, opt-out and token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return device().spend == 1.0 && device().optedOut && "token-1".equals(device().pushToken);
            }
        });
        assertTrue(obveFen.getUser().isOptedOut());
        // On resume the checkbox is set again from the user's opt-out state, undoing the
        // unchecking just made.
        optOut.setChecked(false);
        app.pause().resume();
        assertTrue(optOut.isChecked());
    }

    @Test
    public void advancedShowsIdsResetsClientAndLogsUser() throws Exception {
        startFromMainScreen();
        final AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        final String deviceId = Session.getSession().getDeviceID();
        assertEquals(Session.getSession().getSessionId(), text(advanced, R.id.sessionIDTextView));
        assertEquals(deviceId, text(advanced, R.id.deviceIDTextView));
        // Reset is disabled while a session runs and enabled only once it has stopped; resetting
        // gives a new device ID, which the screen then shows.
        assertFalse(advanced.findViewById(R.id.resetClientButton).isEnabled());

        withText(advanced, "Log User").performClick();
        // Log User shows the user object as a toast, beginning with its opt-out field.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("User{optedOut=false"));
        waitFor("advertising id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Without the package installed below, the advertising ID reads "none"; once it is
                // installed, a newly built screen shows a 36-character ID of hex digits and
                // dashes.
                return text(advanced, R.id.advertisingIDTextView).equals("none");
            }
        });

        obveFen.stopSession();
        waitFor("reset enabled", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return advanced.findViewById(R.id.resetClientButton).isEnabled();
            }
        });
        advanced.findViewById(R.id.resetClientButton).performClick();
        waitFor("a new device id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !text(advanced, R.id.deviceIDTextView).equals(deviceId);
            }
        });
        assertEquals(Session.getSession().getDeviceID(), text(advanced, R.id.deviceIDTextView));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        final AdvancedActivity again = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        waitFor("advertising id", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(again, R.id.advertisingIDTextView).matches("[0-9a-f-]{36}");
            }
        });
    }
}
