/*
 * Launches MainActivity through setup and then reads the queue of started services in order.
 * Launch must request fine location and start only ChangeWallpaperService, because the
 * notification switch defaults to off. Two clicks on the switch must then send NotificationService
 * a start intent first with stop false and then with stop true.
 */
package my.app.malover100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsWallpaperAndSwitchStartsOrStopsNotifications() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(ChangeWallpaperService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // getNextStartedService removes the intent it returns, so null here shows that launch
        // started no second service.
        assertNull(app.getNextStartedService());

        // Row 0 is the notification switch, and each click flips its stored value and calls
        // onPreferenceChange.
        shadowOf(activity.getListView()).performItemClick(0);
        Intent on = app.getNextStartedService();
        assertEquals(NotificationService.class.getName(), on.getComponent().getClassName());
        // The default of true makes this fail if the "stop" extra is missing.
        assertFalse(on.getBooleanExtra("stop", true));

        shadowOf(activity.getListView()).performItemClick(0);
        assertTrue(app.getNextStartedService().getBooleanExtra("stop", false));
    }
}
