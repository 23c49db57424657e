/*
 * Checks that NAFNfc.init follows the package manager's NFC feature. It also checks that
 * foreground dispatch is enabled and disabled on the default adapter for the activity passed to
 * init.
 */
package com.obvodex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NAFNfcTest {

    @Test
    public void foregroundDispatchNeedsNfc() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        NAFNfc nfc = new NAFNfc();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        // The same NAFNfc is reused, so a failed init does not block a later one.
        assertFalse(nfc.init(activity));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertTrue(nfc.init(activity));
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
        nfc.enableForegroundDispatch();
        // The shadow records which activity each call named.
        assertSame(activity, adapter.getEnabledActivity());
        nfc.disableForegroundDispatch();
        assertSame(activity, adapter.getDisabledActivity());
    }
}
