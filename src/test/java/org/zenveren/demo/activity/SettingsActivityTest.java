/*
 * Robolectric tests that change settings through the settings screen's own rows and dialogs, then
 * read the stored values back through Settings. tap clicks a preference's row, which flips a
 * checkbox or opens a dialog. type uses tap to open a number's dialog, fill it and confirm it.
 */
package org.zenveren.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zenveren.demo.AppDriver;
import org.zenveren.demo.MapPage;
import org.zenveren.demo.R;
import org.zenveren.demo.Settings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapPage.class)
public class SettingsActivityTest {
    @Rule
    public AppDriver app = new AppDriver();

    /** Taps the screen's row of the preference with that key, as the user does. */
    private static void tap(SettingsActivity screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter rows = root.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row of the root adapter is a Preference, and rows can have no key, so equals
            // is called on the wanted key to avoid a null dereference.
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                // The loop index is the adapter position that onItemClick resolves back to this
                // preference, so the click goes the same way a user's tap does.
                root.onItemClick(null, null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Taps a number setting, types the text into its dialog and presses OK. */
    private static void type(SettingsActivity screen, String key, String text) {
        tap(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        // The dialog that tap just opened is the latest one, and the text has to be in its field
        // before OK is pressed so that it gets stored.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close, so callers read the value only after OK has been handled.
        AppDriver.waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void editsTheSettingsThatTheAppReads() {
        OpenLayersMapActivity map = app.login();
        shadowOf(map).clickMenuItem(R.id.action_settings);
        SettingsActivity screen = AppDriver.start(SettingsActivity.class, AppDriver.nextStarted(map));
        Settings before = Settings.getSettings(screen);
        assertFalse(before.isLogLocation());
        assertTrue(before.isAutoZoomEnabled());

        tap(screen, Settings.KEY_LOG_LOCATION);
        tap(screen, Settings.KEY_AUTO_ZOOM);
        tap(screen, Settings.KEY_EMBOSS_PHOTO);
        type(screen, Settings.KEY_LOG_LOCATION_INTERVAL, "15");
        type(screen, Settings.KEY_MAX_IMAGE_DIMENSION, "800");

        // Reading through the map's context rather than the settings screen shows that the edits
        // reach the activity that uses them.
        Settings settings = Settings.getSettings(map);
        assertTrue(settings.isLogLocation());
        assertFalse(settings.isAutoZoomEnabled());
        assertTrue(settings.isEmbossPhoto());
        // Batch upload was never tapped, so it stays off; only the tapped keys change.
        assertFalse(settings.isBatchUploadEnabled());
        assertEquals(15, settings.getLogLocationInterval());
        assertEquals(800, settings.getMaxImageDimension());
    }

    @Test
    public void aClearedNumberFallsBackToItsDefault() {
        SettingsActivity screen = AppDriver.start(SettingsActivity.class);
        type(screen, Settings.KEY_EDIT_RADIUS, "20");
        assertEquals(20, Settings.getSettings(screen).getEditRadius());
        type(screen, Settings.KEY_EDIT_RADIUS, "");
        // After the field is cleared, the radius reads back as 50 rather than 0 or the earlier 20.
        assertEquals(50, Settings.getSettings(screen).getEditRadius());
    }
}
