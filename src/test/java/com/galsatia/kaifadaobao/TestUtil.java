package com.galsatia.kaifadaobao;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.galsatia.kaifadaobao.activity.FirstActivity;
import com.galsatia.kaifadaobao.activity.MainActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.StubServer;

/**
 * Points the app at the stubs/ server and waits for its answers on the main looper
 */
public class TestUtil {

    private static String address;

    public static void startServer() throws Exception {
        if (address == null) {
            address = new StubServer(new File("stubs/server/data.json")).start();
        }
        System.setProperty("kaifadaobao.server", address);
    }

    /** Starts the app at its launcher and follows it into the main screen. */
    public static MainActivity startMain() throws Exception {
        startServer();
        final FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        waitFor(() -> first.isFinishing());
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        waitFor(() -> ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount() > 2);
        return main;
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
