package test.com.obvefen;

import android.widget.TextView;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import test.com.obvefen.app.MainActivity;
import test.com.obvefen.stub.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Sessions, actions, the user and achievements, driven from the test app's screens.
 */
public class SessionTest extends SdkTestCase {

    @Test
    public void startSessionFromMainScreen() throws Exception {
        obveFen.setSessionAutoStartEnabled(false); // else an earlier test's key starts one, without metadata
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(test.com.obvefen.R.id.startSessionButton).performClick();
        waitForState(ObveFen.State.STARTED_ONLINE);
        idle();
        assertEquals("STARTED_ONLINE", ((TextView) main.findViewById(test.com.obvefen.R.id.sessionStateTextView)).getText().toString());
        assertNotNull(Session.getSession().getSessionId());
        assertNotNull(obveFen.getUser());
        VendorServer.DeviceState device = server.device("0d4c5e6f7a8b9c1d", Session.getSession().getDeviceID());
        assertEquals("02458", device.metadata.get("zip"));
        assertEquals(1, device.sessionsStarted);
    }
}
