/*
 * Runs the sample in one JUnit test: the activity's own onCreate inits, and the test builds the
 * InterstitialActivity from the intent the SDK starts. It then prints the server's recorded lists
 * and both screens' texts, closes the ad and stops the server.
 */
package org.example.demo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.igaworks.adbrix.line.view.InterstitialActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.example.crosspromo.stubs.AdPlatformStandIn;
import org.example.crosspromo.stubs.AdvertisingIdServiceStandIn;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts ExampleActivity under Robolectric, which plays the device, against the stand-ins of
 * stubs/, lets it start the interstitial that the SDK asks for, and prints what happens. It asserts
 * nothing: Robolectric runs only through JUnit, so this is a JUnit class with a main.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    public static void main(String[] args) {
        // JUnitCore runs run() under the runner that @RunWith names; failure traces print first,
        // and the exit code is 0 only on success.
        Result result = new JUnitCore().run(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AdPlatformStandIn standIn = AdPlatformStandIn.start();
        AdvertisingIdServiceStandIn.register(RuntimeEnvironment.getApplication(), "3f2c9a1e-adid-0001");

        // setup runs onCreate, which calls InitCrossPromotion; OnInitSuccess then asks for the
        // interstitial, whose intent the wait below picks up from this activity's shadow.
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        Intent[] asked = new Intent[1];
        waitFor(() -> (asked[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
        System.out.println("the SDK starts " + asked[0].getComponent().getClassName());
        // Robolectric records a started activity without launching it, so the run builds it with
        // that intent, as openAd does.
        ActivityController<InterstitialActivity> ad = Robolectric.buildActivity(InterstitialActivity.class, asked[0]).setup();
        waitFor(() -> standIn.events.size() == 1);

        System.out.println("ad platform stand-in, ad hosts asked: " + standIn.adHosts);
        System.out.println("ad platform stand-in, ad requests: " + standIn.adRequests);
        System.out.println("ad platform stand-in, impressions: " + standIn.impressions);
        System.out.println("ad platform stand-in, events: " + standIn.events);
        ViewGroup screen = (ViewGroup) ad.get().findViewById(android.R.id.content);
        System.out.println("interstitial texts: " + texts(screen));
        System.out.println("offer rows' texts: " + texts(app.get().findViewById(android.R.id.content)));

        // Same position as in InterstitialActivityTest: the content's first child, then its first
        // child, then that frame's second child, which is the close button.
        View close = ((ViewGroup) ((ViewGroup) screen.getChildAt(0)).getChildAt(0)).getChildAt(1);
        close.performClick();
        // Destroying the activity and idling the main looper lets the close callback print before
        // the server stops.
        ad.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        standIn.stop();
    }

    /**
     * Depth first, parent before children, so the texts come in view-tree order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike StandInTest.await, this never fails: after 10000 ms it just returns and the run
        // goes on. idleFor also advances the main looper's clock by 20 ms per round, so delayed
        // tasks become due.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
