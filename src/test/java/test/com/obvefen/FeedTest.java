/*
 * Tests feed messages, receipts, rewards, colours and push registration against the stub server,
 * hosted in AppActivity. open must run first, since feedView, portalUrl and sentIds all use the
 * host it stores. feed fetches and parses the server's feed. feedView records listener callbacks
 * in calls. Sent event IDs are checked only after sentIds pauses the host.
 */
package test.com.obvefen;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import com.obvefen.api.ObveFen;
import com.obvefen.api.mmc.data.*;
import com.obvefen.api.mmc.ui.*;
import com.obvefen.core.Color;
import com.obvefen.core.Session;
import com.obvefen.core.mmc.*;
import com.obvefen.json.JSONObject;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import test.com.obvefen.app.AppActivity;
import test.com.obvefen.stub.VendorServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feed messages, receipts, rewards, colours and push registration, hosted in AppActivity.
 */
public class FeedTest extends SdkTestCase {

    /**
     * The app key the stub server knows. It is used for the session, the feed URL and device
     * lookups.
     */
    private static final String KEY = "0d4c5e6f7a8b9c1d";
    private ActivityController<AppActivity> host;
    /**
     * Listener callbacks in arrival order, compared as a list string such as "[presented, tapped,
     * dismissed]".
     */
    private final List<String> calls = new ArrayList<>();

    /** Opens AppActivity (with a session if asked); returns its root view group. */
    private FrameLayout open(boolean session) throws Exception {
        host = Robolectric.buildActivity(AppActivity.class).setup();
        if (session) {
            obveFen.startSession(host.get(), KEY);
            waitForState(ObveFen.State.STARTED_ONLINE);
        }
        return host.get().findViewById(R.id.rootFrameLayout);
    }

    private List<MessageData> feed() throws Exception {
        URL url = new URL(server.url() + "/apps/" + KEY + "/feed");
        // Each messages element is itself a JSON string, parsed a second time by the SDK's
        // JSONObject.
        JSONArray a = new org.json.JSONObject(new String(url.openStream().readAllBytes(), "UTF-8")).getJSONArray("messages");
        List<MessageData> feed = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            feed.add(new MessageData(JSONObject.create(a.getString(i))));
        }
        return feed;
    }

    private MessageFeedView feedView(ViewGroup group, MessageData message) {
        MessageFeedView v = new MessageFeedView(host.get());
        v.setFeedMessageListener(new MessageView.MessageViewListener() {
            public void onPresented(MessageView view) { calls.add("presented"); }
            public void onTapped(MessageView view) { calls.add("tapped"); }
            public void onDismissed(MessageView view) { calls.add("dismissed"); }
        });
        v.setFeedMessageViewGroup(group);
        v.setFeedMessageData(message);
        return v;
    }

    /** Waits, moving the main looper's clock on (Volley hands out images 100 ms late). */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Every poll advances the clock 100 ms, so a delayed delivery lands between checks instead
        // of never arriving.
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** The shown texts of a view tree, each followed by '|'. */
    private static String texts(View v) {
        // Views that are GONE or INVISIBLE are skipped, so the string holds only what a user sees.
        // For example, "Your rewards|See how close you are|".
        String s = v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private String portalUrl() {
        WebView w = presentedWebView(host.get());
        // Returns null when no portal web view is presented.
        return w == null ? null : shadowOf(w).getLastLoadedUrl();
    }

    private VendorServer.DeviceState device() {
        return server.device(KEY, Session.getSession().getDeviceID());
    }

    /** Pauses the host, which sends the events; the ids the server recorded. */
    private Map<String, List<String>> sentIds(String event) throws Exception {
        host.pause();
        // Waits for the named event only; other events sent in the same batch are read from the
        // same map.
        waitFor(event, () -> device().eventIds.containsKey(event));
        return device().eventIds;
    }

    @Test
    public void receiptFromJson() throws Exception {
        open(true);
        String details = server.url() + "/faq";
        // The JSON uses single quotes, which the parser accepts. creative_id comes back as the
        // message ID and event_meta_data as the payloads.
        Receipt r = new Receipt(JSONObject.create("{'id':'r1','name':'Mug','campaign_id':'c1','creative_id':'m1','show_url':'" + details
                + "','state':'approved','timestamp':'t','image':'i','created_at':'c','updated_at':'u','reason':'ok','event_meta_data':{'n':7}}"));
        assertEquals("r1 Mug c1 m1 " + details + " APPROVED t i c u ok 7", String.join(" ", r.getID(), r.getName(), r.getCampaignID(),
                r.getMessageID(), r.getDetailsURL(), "" + r.getStatus(), r.getTimestamp(), r.getImageURL(), r.getCreatedTime(),
                r.getUpdatedTime(), r.getReason(), "" + r.getPayloads().getInt("n")));
        String statuses = "";
        // Lower-case words map as follows: valid to APPROVED, new to PENDING, invalid to REJECTED.
        // Capitalised Approved and a null state both fall back to PENDING.
        for (String word : new String[] {"valid", "pending", "new", "rejected", "invalid", "Approved", null}) {
            statuses += new Receipt(JSONObject.create().put("state", word)).getStatus() + " ";
        }
        assertEquals("APPROVED PENDING PENDING REJECTED REJECTED PENDING PENDING ", statuses);
        // A receipt without show_url has no details page. One with it opens that URL in the
        // portal.
        assertFalse(new Receipt(JSONObject.create()).presentDetailsPage());
        assertTrue(r.presentDetailsPage());
        assertEquals(details, portalUrl());
        // The three notifications reach the server together, each under its own event name with ID
        // r1.
        r.notifyTapped();
        r.notifySeen();
        r.notifyPresented();
        Map<String, List<String>> ids = sentIds("present_receipt");
        assertEquals("[r1][r1][r1]", "" + ids.get("click_receipt") + ids.get("seen_receipt") + ids.get("present_receipt"));
    }

    @Test
    public void rewardFromJson() {
        Reward w = new Reward(JSONObject.create("{'id':'w1','name':'Mug','points':250,'image':'i','type':'item',"
                + "'expires_at':'2027-01-31','url':'u','tier':'gold'}"));
        // Every field is read back as given, with points as the number 250.
        assertEquals("w1 Mug 250 i item 2027-01-31 u gold", String.join(" ", w.getId(), w.getName(), "" + w.getPointValue(),
                w.getImageURL(), w.getType(), w.getValidUntil(), w.getUrl(), w.getTier()));
    }

    @Test
    public void colors() {
        // A six-digit hex colour gains full alpha FF. Text that fails to parse gives white.
        assertEquals(0xFF0AA0FF, Color.parseColor("#0AA0FF"));
        assertEquals(Color.WHITE, Color.parseColor("blueish"));
        assertEquals(Color.WHITE, Color.parseColor(""));
        Color.setReceiptBackgroundColor("#000001");
        Color.setReceiptTitleColor("#000002");
        Color.setReceiptDescriptionColor("#000003");
        Color.setReceiptButtonTextColor("#000004");
        Color.setReceiptButtonBackgroundColor("#000005");
        assertEquals("#000001 #000002 #000003 #000004 #000005", String.join(" ", Color.receiptBackgroundColor,
                Color.receiptTitleColor, Color.receiptDescriptionColor, Color.receiptButtonTextColor, Color.receiptButtonBackgroundColor));
        // Color keeps these values in static fields that outlive the test, so they are set back
        // here.
        Color.setReceiptBackgroundColor("#FFFFFF");
        Color.setReceiptTitleColor("#4A4A4A");
        Color.setReceiptDescriptionColor("#4A4A4A");
        Color.setReceiptButtonTextColor("#FFFFFF");
        Color.setReceiptButtonBackgroundColor("#0AA0FF");
    }

    @Test
    public void feedViewShowsAMessageAndOpensItsAction() throws Exception {
        FrameLayout root = open(true);
        List<MessageData> feed = feed();
        MessageFeedView v = feedView(root, feed.get(1));
        // Setting data fills the texts before present. Message 1 has no image, so its image view
        // is GONE.
        assertEquals("Your rewards|See how close you are|", texts(v));
        assertEquals(View.GONE, v.messageImageView.getVisibility());
        v.setFeedMessageData(feed.get(0));
        v.present();
        assertSame(root, v.getParent());
        assertEquals("Double points|This weekend only|Earn twice the points on every action.|", texts(v));
        // Both images arrive through the image loader after a delay, hence the polling await.
        await("images", () -> v.iconImageView.getDrawable() != null && v.messageImageView.getDrawable() != null);
        // The tap reports tapped then dismissed, removes the view, opens the action URL in the
        // portal and records click_message for m1.
        v.performClick();
        assertEquals("[presented, tapped, dismissed]", calls.toString());
        assertNull(v.getParent());
        assertEquals(server.url() + "/offers", portalUrl());
        assertEquals("[m1]", "" + sentIds("click_message").get("click_message"));
    }

    @Test
    public void feedViewWithoutActionPresentedTwiceAndTimedOut() throws Exception {
        FrameLayout root = open(false);
        // An image_url of the text 'null' leaves the image view GONE.
        MessageFeedView first = feedView(root, new MessageData(JSONObject.create("{'id':'x','image_url':'null'}")));
        MessageFeedView second = feedView(root, feed().get(2));
        // Three present calls yield two presented callbacks. The tap on a message without an
        // action opens nothing and records nothing.
        first.present();
        first.present();
        second.present();
        assertEquals(View.GONE, first.messageImageView.getVisibility());
        first.performClick();
        assertNull(presentedWebView(host.get()));
        assertEquals("[presented, presented]", calls.toString());
        first.dismiss(false);
        assertNull(first.getParent());
        // second leaves its parent by itself after a timeout, which the moving clock lets elapse.
        await("the timed dismissal", () -> second.getParent() == null);
        assertEquals("[presented, presented, dismissed, dismissed]", calls.toString());
    }

    @Test
    public void messageListShowsAndOpensMessages() throws Exception {
        FrameLayout root = open(true);
        List<MessageData> feed = feed();
        ListView list = new ListView(host.get());
        // A 5000-pixel height lets every row be laid out as a child.
        root.addView(list, -1, 5000);
        MessageListAdapter adapter = new MessageListAdapter(host.get(), feed);
        list.setAdapter(adapter);
        idle();
        assertEquals("Double points|This weekend only|Earn twice the points on every action.|Your rewards|See how close you are|"
                + "Questions?|Read the FAQ|How points and achievements work.|", texts(list));
        // Child 1 is the second message. Its tap opens /portal, and the server records one action
        // for m2.
        list.getChildAt(1).performClick();
        await("the portal", () -> (server.url() + "/portal").equals(portalUrl()));
        assertEquals("[m2:2]", device().messageActions.toString());
        // updateData replaces the rows, leaving only the FAQ message.
        adapter.updateData(feed.subList(2, 3));
        idle();
        assertEquals("Questions?|Read the FAQ|How points and achievements work.|", texts(list));
        assertEquals("[m2]", "" + sentIds("click_message").get("click_message"));
    }

    @Test
    public void imageViewTakesTheImagesAspect() throws Exception {
        FrameLayout root = open(false);
        LinearLayout box = new LinearLayout(host.get());
        root.addView(box);
        MessageImageView image = new MessageImageView(host.get());
        // The width fills the box (-1) and the height wraps (-2). Once the image loads, the view
        // sets its height from the image's aspect; equal sides show m3.png is square.
        box.addView(image, -1, -2);
        image.setImageUrl(server.url() + "/images/m3.png", MessageUtil.getInstance(host.get()).getImageLoader());
        await("the image", () -> image.getDrawable() != null);
        idle();
        assertTrue(image.getWidth() > 16);
        assertEquals(image.getWidth(), image.getHeight());
    }

    @Test
    public void gcmRegistrationSendsTheToken() throws Exception {
        open(true);
        var app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // A package with the Play services name is installed on the shadow package manager before
        // registering.
        shadowOf(app.getPackageManager()).installPackage(gms);
        var preferences = app.getSharedPreferences("deviceIDFile", 0);
        // Two GCMHelper classes are exercised: the imported one and
        // com.obvefen.core.message.GCMHelper. Both update the token the server holds for this
        // device.
        GCMHelper.setSenderId("s1");
        GCMHelper.registerInBackground();
        waitFor("token 1", () -> GCMHelper.getID(app).equals(device().pushToken));
        // The token carries the sender ID as prefix, and sentTokenToServer is stored as true.
        assertTrue(device().pushToken.startsWith("s1:") && preferences.getBoolean("sentTokenToServer", false));
        com.obvefen.core.message.GCMHelper.setSenderId("s2");
        com.obvefen.core.message.GCMHelper.registerInBackground();
        waitFor("token 2", () -> device().pushToken.startsWith("s2:")
                && device().pushToken.equals(com.obvefen.core.message.GCMHelper.getID(app)));
        // Registering with an empty sender ID ends with sentTokenToServer false.
        com.obvefen.core.message.GCMHelper.setSenderId("");
        com.obvefen.core.message.GCMHelper.registerInBackground();
        waitFor("not sent", () -> !preferences.getBoolean("sentTokenToServer", true));
    }
}
