/*
 * Checks that AndroidGPS takes the last known GPS location in init, and later a newer one pushed
 * through Robolectric's shadow location manager.
 */
package com.obvodex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidGPSTest {

    @Test
    public void keepsTheLastKnownThenTheNewestLocation() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // Must be set before init, which reads it only once.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(31.25, 121.5));
        AndroidGPS.init(app);
        // A delta of 0 works because the values are copied unchanged.
        assertEquals(31.25, AndroidGPS.latitude, 0);
        assertEquals(121.5, AndroidGPS.longitude, 0);

        shadowOf(manager).simulateLocation(location(22.5, 114.0));
        // Updates are delivered on the main looper, so it must run before the fields change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22.5, AndroidGPS.latitude, 0);
        assertEquals(114.0, AndroidGPS.longitude, 0);
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
