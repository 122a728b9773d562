/*
 * Robolectric tests of MainActivity, launched through the manifest's launcher intent. The main
 * screen lists one row per entry of the "layouts" preferences: child 0 holds the name, child 1 the
 * icon text and child 3 removes the row. The tests edit rows and save them with the floating
 * button, change the preferences from outside the activity, and check the accessibility-settings
 * prompt and the options menu.
 */
package space.dornetia.laytray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences layouts = app.getSharedPreferences("layouts", Context.MODE_PRIVATE);

    /** Starts the app as the launcher does, through the manifest's MAIN/LAUNCHER activity. */
    private MainActivity launch() throws Exception {
        // Resolves the activity from the manifest, so a test fails if the MAIN/LAUNCHER entry
        // stops pointing at a MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup runs create, start and resume, so every launch-time side effect, including the
        // toast and the settings intent, has happened on return.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** The rows on screen, name to icon text. */
    private static Map<String, String> rows(MainActivity activity) {
        // Map.equals ignores order, so assertions on this map check the set of name and icon
        // pairs, not the order of the rows.
        Map<String, String> rows = new LinkedHashMap<>();
        LinearLayout lister = activity.findViewById(R.id.scrollLinearLayout);
        for (int i = 0; i < lister.getChildCount(); i++) {
            LinearLayout line = (LinearLayout) lister.getChildAt(i);
            rows.put(((TextView) line.getChildAt(0)).getText().toString(), ((TextView) line.getChildAt(1)).getText().toString());
        }
        return rows;
    }

    private static LinearLayout row(MainActivity activity, String name) {
        LinearLayout lister = activity.findViewById(R.id.scrollLinearLayout);
        // The loop has no bound; it ends only when it finds a row whose name matches.
        for (int i = 0; ; i++) {
            LinearLayout line = (LinearLayout) lister.getChildAt(i);
            if (((TextView) line.getChildAt(0)).getText().toString().equals(name)) return line;
        }
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void firstLaunchShowsSeededRowsButNotEmpt() throws Exception {
        MainActivity activity = launch();
        assertEquals(map("Русский", "RU", "Буквы (АБВ)", "EN"), rows(activity));
        // The "EMPT" entry is seeded with "??" but gets no row.
        assertEquals("??", layouts.getString("EMPT", null));
    }

    @Test
    public void saveStoresRowsWithEmptyIconTextAsQuestionMarks() throws Exception {
        MainActivity activity = launch();
        ((TextView) row(activity, "Русский").getChildAt(1)).setText("РУ");
        ((TextView) row(activity, "Буквы (АБВ)").getChildAt(1)).setText("");
        activity.findViewById(R.id.floatingActionButton).performClick();
        // getAll must equal exactly these two pairs, so saving replaces the whole stored set; an
        // empty icon text becomes "??", and the seeded "EMPT" entry is gone.
        assertEquals(map("Русский", "РУ", "Буквы (АБВ)", "??"), layouts.getAll());
    }

    @Test
    public void removedRowIsDroppedOnSaveAndNoRowsWriteNothing() throws Exception {
        MainActivity activity = launch();
        // Child 3 of a row is its remove control.
        row(activity, "Русский").getChildAt(3).performClick();
        assertEquals(map("Буквы (АБВ)", "EN"), rows(activity));
        activity.findViewById(R.id.floatingActionButton).performClick();
        assertEquals(map("Буквы (АБВ)", "EN"), layouts.getAll());

        row(activity, "Буквы (АБВ)").getChildAt(3).performClick();
        activity.findViewById(R.id.floatingActionButton).performClick();
        // Saving with no rows left must not clear the store, so the previous save stays.
        assertEquals(map("Буквы (АБВ)", "EN"), layouts.getAll());
    }

    @Test
    public void outsideChangeRebuildsRows() throws Exception {
        MainActivity activity = launch();
        // Committed while the activity is running, with no relaunch; the rows must follow the
        // preference change.
        layouts.edit().putString("Deutsch", "??").commit();
        assertEquals(map("Русский", "RU", "Буквы (АБВ)", "EN", "Deutsch", "??"), rows(activity));
    }

    @Test
    public void disabledServiceSendsUserToAccessibilitySettings() throws Exception {
        MainActivity activity = launch();
        // Robolectric starts with no accessibility service enabled, so launching shows the toast
        // and opens the accessibility settings.
        assertEquals(app.getString(R.string.toast_enableme), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void enabledServiceNeitherToastsNorOpensSettings() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The list is colon-separated component names; the service is the second entry, so a check
        // that reads only the first entry would fail.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "other.app/other.app.Service:space.dornetia.laytray/space.dornetia.laytray.IconService");
        MainActivity activity = launch();
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuStartsSettingsAndAbout() throws Exception {
        MainActivity activity = launch();
        // Takes the accessibility settings intent queued at launch, so the next reads return the
        // menu's intents.
        shadowOf(activity).getNextStartedActivity(); // the accessibility settings
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu.findItem(R.id.about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ViewGroup content = shown.findViewById(android.R.id.content);
        // The about screen shows its text in the first child of the content view.
        assertEquals(app.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
    }
}
