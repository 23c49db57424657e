package com.obvodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.obvodex.stubs.StandInTag;
import com.obvodex.stubs.ValidatorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity with the stand-ins: an NFC intent for each tid of -Dtags=, then each code of -Dqr=
 * (comma-separated, from stubs/tags.txt). mvn -q test -Dtest=RunExample -Dtags=... -Dqr=...
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        ValidatorServer server = new ValidatorServer("stubs/tags.txt");
        server.start();
        // Must come before setup(), because onCreate calls nfc.init, which fails without this
        // feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        try {
            // Splitting an empty property gives one empty string, hence the isEmpty check.
            for (String tid : System.getProperty("tags", "").split(",")) {
                if (!tid.isEmpty()) {
                    System.out.println("tag " + tid + ":");
                    controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                            .putExtra(NfcAdapter.EXTRA_TAG, new StandInTag(StandInTag.line(tid)).tag));
                    waitForEnd(activity);
                }
            }
            for (String code : System.getProperty("qr", "").split(",")) {
                if (!code.isEmpty()) {
                    System.out.println("code " + code + ":");
                    activity.validate(code);
                    waitForEnd(activity);
                }
            }
        } finally {
            controller.pause().stop().destroy();
            server.stop();
        }
    }

    private static void waitForEnd(ExampleActivity activity) throws InterruptedException {
        int ends = activity.ends;
        // Runs up to 1000 rounds of 10 ms, about ten seconds; on timeout it returns silently and
        // the next item starts. Idling runs the tasks posted to the main looper, and the sleep
        // gives other threads time.
        for (int i = 0; i < 1000 && activity.ends == ends; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
