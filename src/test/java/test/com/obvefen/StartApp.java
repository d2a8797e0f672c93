package test.com.obvefen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import test.com.obvefen.app.AppConfig;
import test.com.obvefen.app.MainActivity;
import test.com.obvefen.stub.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the stand-in server on loopback, the app's server set to Custom at
 * its URL, then the launcher screen; saves target/main-screen.png and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        VendorServer server = VendorServer.start();
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setServerType(3);
        config.setServerUrl(server.url());

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twenty rounds of a 50 ms sleep followed by idling the main looper give work finishing on
        // other threads about one second to post back and be run before the screen is captured.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(main.getMainLooper()).idle();
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Stand-in server: " + server.url());
        System.out.println("Screen " + main.getTitle() + " (" + png.getAbsolutePath() + "):");
        print(screen);
        server.stop();
    }

    /**
     * Walks the tree depth-first over visible views only, so a hidden group skips its whole
     * subtree. Spinner is tested before ViewGroup because a Spinner is a ViewGroup: otherwise its
     * item views would be printed instead of the selected item. Views that are neither text nor
     * groups print nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // getResourceEntryName throws for NO_ID, so views without an id get no prefix.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
        if (view instanceof Spinner) {
            System.out.println("  " + id + ((Spinner) view).getSelectedItem());
        } else if (view instanceof TextView) {
            System.out.println("  " + id + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
