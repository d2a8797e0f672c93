/*
 * Base class for the Robolectric tests. Before each test it starts a new VendorServer and points
 * both the test app's AppConfig and the SDK's Config at that server as a custom server. After each
 * test it stops the session, dismisses any presentation, runs the main thread's queued work, and
 * only then clears listeners, settings and static test hooks and stops the server. Helpers wait by
 * idling the main looper and polling a condition against the wall clock, and find views by their
 * exact text or the presented WebView by walking the decor view depth first.
 */
package test.com.obvefen;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvefen.api.ObveFen;
import com.obvefen.core.Config;
import com.obvefen.net.http.Client;
import com.obvefen.store.PersistentStore;
import com.obvefen.ui.HTML5InlineVideoJSInterface;
import com.obvefen.ui.ObveFenViewContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import test.com.obvefen.app.AppConfig;
import test.com.obvefen.stub.VendorServer;
import test.com.obvefen.unit.MockRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in server, with the test app set to its Custom URL, and puts
 * the SDK's process-wide settings back afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected VendorServer server;
    /**
     * The shared SDK singleton; it outlives each test, which is why resetSdk puts each of its
     * settings back.
     */
    protected final com.obvefen.api.ext.ObveFen obveFen = com.obvefen.api.ext.ObveFen.getInstance();

    @Before
    public void startServer() throws Exception {
        server = VendorServer.start();
        // Both the app's stored settings and the SDK's Config are pointed at the server, so starts
        // from the app's screens and direct SDK calls reach the same one; the URL is read per test
        // because each server is new.
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setServerType(Config.ServerType.CUSTOM.ordinal());
        config.setServerUrl(server.url());
        Config.getInstance().setServerType(Config.ServerType.CUSTOM, server.url());
        // The SDK keeps the last session's key for the process: off, no earlier test's key restarts a session.
        obveFen.setSessionAutoStartEnabled(false);
    }

    @After
    public void resetSdk() throws Exception {
        // Stopping and dismissing come first and idle() runs their queued work before listeners
        // are cleared and the server goes away.
        obveFen.stopSession();
        obveFen.dismissActivity();
        idle();
        obveFen.setSessionListener(null);
        obveFen.setActivityListener(null);
        obveFen.setFragmentFrameLayoutId(-1);
        obveFen.setExpandedPresentationMode(false);
        obveFen.setHardwareAccelerationDisabled(false);
        obveFen.setCollectionLocation(false);
        // These test hooks are static and would otherwise carry simulated failures, delays or a
        // test video URL into the next test.
        MockRequest.reset();
        Client.setTestRequestClass(null);
        PersistentStore.setDbShouldFail(false);
        ObveFenViewContainer.setFailureMode(ObveFenViewContainer.ActivityControllerTestFailureMode.NONE);
        HTML5InlineVideoJSInterface.setTestVideoUrl(null);
        server.stop();
    }

    /**
     * Runs what waits on the main thread.
     */
    protected static void idle() {
        // Runs the main looper's work that is due now, including tasks that this work posts in
        // turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to 10 s for the condition, running the main thread's work meanwhile.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline is used because replies arrive on real background threads. Each
        // pass idles first, so a condition met by already queued work passes with no sleep; the
        // deadline is checked only after a failed check, and the 20 ms sleep gives those threads
        // time to finish.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected void waitForState(final ObveFen.State state) throws Exception {
        waitFor(state.toString(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return obveFen.getSessionState() == state;
            }
        });
    }

    /**
     * The view showing this text, as a user finds a button.
     */
    protected static View withText(Activity activity, String text) {
        // The search is depth first over the whole window and returns the first view in child
        // order whose text matches exactly.
        View found = withText(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, found != null);
        return found;
    }

    private static View withText(View view, String text) {
        // TextView also covers Button and CheckBox, so buttons and checkboxes are found by their
        // labels.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The presented web view in the activity, or null.
     */
    protected static WebView presentedWebView(Activity activity) {
        return findWebView(activity.getWindow().getDecorView());
    }

    private static WebView findWebView(View view) {
        // Only the first container found is looked at, and its first child is taken as the web
        // view; an empty container gives null because getChildAt returns null for an index out of
        // range.
        if (view instanceof ObveFenViewContainer) {
            return (WebView) ((ObveFenViewContainer) view).getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
