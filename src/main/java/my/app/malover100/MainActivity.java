/*
 * Shows the preference screen, asks for fine location when it isn't granted, and starts the
 * wallpaper service and, if "notification_preference" is already on, the notification service.
 * Later flips of that switch reach NotificationService through onPreferenceChange as a start
 * intent with a "stop" extra.
 */
package my.app.malover100;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Launcher: shows the settings NotificationService reads, asks for fine location and starts the
 * services.
 */
public class MainActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("notification_preference").setOnPreferenceChangeListener(this);

        // requestPermissions returns at once, so the service starts below run whether or not the
        // user has answered yet.
        if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }

        // The static flag skips sending a second start command to a wallpaper service that is
        // already running.
        if(!ChangeWallpaperService.isRunning) startService(new Intent(this, ChangeWallpaperService.class));

        // This is the same key the listener watches, and its default of false leaves notifications
        // off on a first launch.
        if(getPreferenceScreen().getSharedPreferences().getBoolean("notification_preference", false)) {
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Switching off sends "stop", the service's only way out of the foreground state.
        startService(new Intent(this, NotificationService.class).putExtra("stop", !(Boolean) newValue));
        // Returning true lets the preference store the new value.
        return true;
    }
}
