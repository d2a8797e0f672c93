/*
 * Runs the feed path end to end against a stub server. An activity's session comes online, the
 * feed is fetched over HTTP and its first message parsed, and the message is shown in a
 * MessageFeedView in the activity's root layout. A tap then opens the portal. It extends no test
 * base, so it starts and stops the server itself, uses SdkTestCase's static waits, and prints the
 * shown texts and the tapped URL.
 */
package test.com.obvefen;

import android.app.Activity;
import android.view.ViewGroup;

import com.obvefen.api.ext.ObveFen;
import com.obvefen.api.mmc.data.MessageData;
import com.obvefen.api.mmc.ui.MessageFeedView;
import com.obvefen.core.Config;
import com.obvefen.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import test.com.obvefen.app.AppActivity;
import test.com.obvefen.stub.VendorServer;

/**
 * The README's feed example (mvn -q test -Dtest=FeedExample): an activity starts a session, reads
 * the feed from the stand-in server, shows its first message in a MessageFeedView and taps it.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedExample {

    @Test
    public void showFirstFeedMessage() throws Exception {
        VendorServer server = VendorServer.start();
        // The SDK is pointed at the stub server before any session starts, so every request goes
        // there.
        Config.getInstance().setServerType(Config.ServerType.CUSTOM, server.url());
        String appKey = "0dcd311e61ae41f1";

        // The host activity starts a session.
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ObveFen obveFen = ObveFen.getInstance();
        obveFen.startSession(activity, appKey);
        SdkTestCase.waitFor("the session", () -> obveFen.getSessionState() == ObveFen.State.STARTED_ONLINE);

        // The feed's first message.
        String feed = new String(new URL(server.url() + "/apps/" + appKey + "/feed").openStream().readAllBytes(),
                StandardCharsets.UTF_8);
        // The messages array holds each message as a JSON string. Element 0 is read as a string
        // and parsed again by the SDK's JSONObject.
        MessageData message = new MessageData(
                JSONObject.create(new org.json.JSONObject(feed).getJSONArray("messages").getString(0)));

        // Its banner in the activity's layout.
        MessageFeedView view = new MessageFeedView(activity);
        // The group is set before present, which adds the view to it.
        view.setFeedMessageViewGroup((ViewGroup) activity.findViewById(R.id.rootFrameLayout));
        view.setFeedMessageData(message);
        view.present();
        System.out.println("Header:      " + view.headerTextView.getText());
        System.out.println("Sub header:  " + view.subHeaderTextView.getText());
        System.out.println("Description: " + view.descriptionTextView.getText());

        // A tap opens the portal at the message's action URL.
        view.performClick();
        // Polls because the portal appears after the tap is handled, not during performClick.
        SdkTestCase.waitFor("the portal", () -> SdkTestCase.presentedWebView(activity) != null);
        System.out.println("A tap opens: " + SdkTestCase.presentedWebView(activity).getUrl());

        // Stops the session and the server so neither outlives the test.
        obveFen.stopSession();
        server.stop();
    }
}
