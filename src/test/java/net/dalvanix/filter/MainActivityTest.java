/*
 * Checks MainActivity's first screens, with no portal started. It covers which UiScreen the
 * activity opens on given the profile preferences, the profile form's check and save, a join link
 * that arrives before any profile, and the PIN dialog's empty-field check. Where a test needs a
 * state, it writes the preferences before setupActivity, because the screen is chosen when the
 * activity is created.
 */
package net.dalvanix.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.tunnel.DisableMode;
import app.tunnel.UiScreen;

/** MainActivity as a user meets it: the start screen, the profile form and the PIN dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the app's preferences file by name in mode 0, which is MODE_PRIVATE.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    @Test
    public void startsOnTheWizardWithoutAProfile() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(UiScreen.WIZARD, activity.screen);
        assertEquals(View.VISIBLE, activity.binding.wizardScreen.getVisibility());
        assertEquals(View.GONE, activity.binding.panelScreen.getVisibility());
    }

    @Test
    public void startsOnSetupWhileSetupIsNotDoneAndOnThePanelAfter() {
        // done and a name without setup_done give SETUP. Adding setup_done and creating a new
        // activity gives PANEL, so the screen follows the stored flags at creation.
        prefs("profile").edit().putBoolean("done", true).putString("name", "Tab").commit();
        assertEquals(UiScreen.SETUP, Robolectric.setupActivity(MainActivity.class).screen);
        prefs("profile").edit().putBoolean("setup_done", true).commit();
        assertEquals(UiScreen.PANEL, Robolectric.setupActivity(MainActivity.class).screen);
    }

    @Test
    public void anEmptyNameShowsTheFieldErrorAndSavesNothing() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A name of only spaces counts as empty: the field error shows, done stays false and the
        // screen stays on the wizard.
        activity.binding.nameInput.setText("  ");
        activity.binding.saveButton.performClick();
        assertEquals(activity.getString(R.string.name_required), activity.binding.nameLayout.getError().toString());
        assertFalse(prefs("profile").getBoolean("done", false));
        assertEquals(UiScreen.WIZARD, activity.screen);
    }

    @Test
    public void theProfileIsSavedAndSetupFollows() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Outer spaces are trimmed before saving, so the stored name is Dana's tablet.
        activity.binding.nameInput.setText(" Dana's tablet ");
        // The tablet radio is stored as kind tablet, and the checkbox as allow_uninstall true.
        activity.binding.kindGroup.check(R.id.kind_tablet);
        activity.binding.allowUninstallCheck.setChecked(true);
        activity.binding.saveButton.performClick();
        SharedPreferences profile = prefs("profile");
        assertTrue(profile.getBoolean("done", false));
        assertEquals("Dana's tablet", profile.getString("name", null));
        assertEquals("tablet", profile.getString("kind", null));
        assertTrue(profile.getBoolean("allow_uninstall", false));
        assertEquals(UiScreen.SETUP, activity.screen);
        assertEquals(View.VISIBLE, activity.binding.setupScreen.getVisibility());
    }

    @Test
    public void aJoinLinkBeforeTheProfileIsKeptForLater() {
        // Loopback must be an allowed host for the link to parse. Storing it under pending_link
        // therefore shows a valid link kept for later, not a rejected one.
        System.setProperty("filter.portal.hosts", "127.0.0.1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.handleLinkUrl("filterapp://enroll?portal=http://127.0.0.1:8080&code=abc");
        assertEquals("filterapp://enroll?portal=http://127.0.0.1:8080&code=abc", prefs("profile").getString("pending_link", null));
        assertEquals(UiScreen.WIZARD, activity.screen);
    }

    @Test
    public void thePinDialogShowsTheFieldErrorForAnEmptyCode() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The PIN dialog opens even with no enrollment stored.
        activity.showActionDialog(DisableMode.DISABLE);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Submitting with nothing typed sets pin_empty on the field and leaves the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        com.google.android.material.textfield.TextInputLayout layout = dialog.findViewById(R.id.pin_layout);
        assertEquals(activity.getString(R.string.pin_empty), layout.getError().toString());
        assertTrue(dialog.isShowing());
    }
}
