/*
 * Checks that the main menu opens the settings screen, that values saved there are shown when it
 * opens again, and that its home item finishes it; saveSettings is also how MainActivityTest
 * points the app at a server.
 */
package com.example.liz.navyproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    /** Fills in and saves the settings screen, as a user does; MainActivity reads what it saves. */
    static void saveSettings(String port, String user, String password, String path) {
        // A new settings activity on each call; its four fields take port, user, password and
        // depot path, in that order.
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ((EditText) settings.findViewById(R.id.editText)).setText(port);
        ((EditText) settings.findViewById(R.id.editText2)).setText(user);
        ((EditText) settings.findViewById(R.id.editText3)).setText(password);
        ((EditText) settings.findViewById(R.id.editText4)).setText(path);
        settings.findViewById(R.id.fab_pref_save).performClick();
        // If the save click does not toast "Saving...", the caller's test fails here.
        assertEquals("Saving...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpenFromTheMenuKeepWhatIsSavedAndCloseFromHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Robolectric only records the started intent, so the screen is built by hand from it at
        // the next step.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), opened.getComponent().getClassName());

        // Saved through a separate instance before "again" is built, so the fields checked below
        // must come from what was stored.
        saveSettings("localhost:1666", "liz", "secret", "//depot/navy-project");

        PreferenceActivity again = Robolectric.buildActivity(PreferenceActivity.class, opened).setup().get();
        assertEquals("localhost:1666", ((EditText) again.findViewById(R.id.editText)).getText().toString());
        assertEquals("liz", ((EditText) again.findViewById(R.id.editText2)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.editText3)).getText().toString());
        assertEquals("//depot/navy-project", ((EditText) again.findViewById(R.id.editText4)).getText().toString());

        shadowOf(again).clickMenuItem(R.id.home_settings);
        // Choosing home is expected to finish the settings activity.
        assertTrue(again.isFinishing());
    }
}
