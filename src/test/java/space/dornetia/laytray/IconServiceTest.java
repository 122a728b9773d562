/*
 * Robolectric tests that drive IconService the way the system and the keyboard would. Setup seeds
 * the "layouts" preferences and the notification importance, finds the service through the
 * manifest's accessibility intent, creates it and connects it. Each test then feeds it keyboard
 * toast events and inspects the notification posted under id 0. Expected icons come from
 * IconService.textAsBitmap at size 48, scaled to whatever size the posted icon has.
 */
package space.dornetia.laytray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IconServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences layouts = app.getSharedPreferences("layouts", Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private ResolveInfo declared;
    private IconService service;

    /** Plays the system: the user chose an importance, then enabled the service the manifest declares. */
    @Before
    public void connect() throws Exception {
        // Seeds one known name, so a toast of "Русский" resolves to the icon text "RU".
        layouts.edit().putString("Русский", "RU").commit();
        // "3" is the value of NotificationManager.IMPORTANCE_DEFAULT, which
        // knownLanguagePostsItsIcon expects on the channel.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notificationImportance", "3").commit();
        // Takes the first service the package declares for the accessibility interface, so the
        // test fails here if the manifest declares none.
        declared = app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        // The class comes from the manifest's name, so a declaration that does not name an
        // IconService subclass throws ClassCastException at asSubclass.
        service = Robolectric.setupService(Class.forName(declared.serviceInfo.name).asSubclass(IconService.class));
        // setupService only creates the service, so the connect callback the system sends after
        // the user enables it is made by hand.
        service.onServiceConnected();
    }

    @Test
    public void declaredAsAccessibilityServiceWithItsConfig() throws Exception {
        // The config is read from the declared service's meta-data, so these checks break if the
        // accessibility XML changes.
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission);
        AccessibilityServiceInfo config = new AccessibilityServiceInfo(declared, app);
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, config.eventTypes);
        assertEquals("com.blackberry.keyboard", config.packageNames[0]);
        assertEquals(100, config.notificationTimeout);
    }

    /** Plays the keyboard: the toast it shows on a layout switch. */
    private void toast(CharSequence... text) {
        // A single event may carry several text items or none; the varargs pass them all through.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.blackberry.keyboard");
        event.getText().addAll(Arrays.asList(text));
        service.onAccessibilityEvent(event);
    }

    private Bitmap icon() {
        // Returns the bitmap of notification id 0 and throws a NullPointerException when nothing
        // was posted under that id.
        return shadowOf(notifications).getNotification(0).getSmallIcon().getBitmap();
    }

    /** The posted icon is the one textAsBitmap draws, as the notification system scales it to fit. */
    private void assertIcon(String text, int mode) {
        // Size 48, fake bold on and opaque white, as the service draws by default.
        Bitmap drawn = IconService.textAsBitmap(text, 48, true, mode, 0xffffffff);
        // createScaledBitmap uses filtering, so the comparison holds only when the posted icon
        // went through the same scaling.
        assertTrue(icon().sameAs(Bitmap.createScaledBitmap(drawn, icon().getWidth(), icon().getHeight(), true)));
    }

    @Test
    public void knownLanguagePostsItsIcon() {
        toast("Русский");
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Русский", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("laytray", notification.getChannelId());
        // The channel's importance comes from the "3" stored in setup.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("laytray").getImportance());
        assertIcon("RU", 0);
    }

    @Test
    public void unknownLanguageIsStoredAsQuestionMarks() {
        toast("Deutsch");
        // A name missing from "layouts" is written back with "??", so the user can edit it later.
        assertEquals("??", layouts.getString("Deutsch", null));
        assertIcon("??", 0);
    }

    @Test
    public void eventWithoutTextIsSkippedAndStyledTextIsRead() {
        // An event with an empty text list must post nothing, so getNotification(0) stays null.
        toast();
        assertNull(shadowOf(notifications).getNotification(0));
        // Styled text must be read by its characters, which yields the same "RU" icon as plain
        // text.
        toast(new SpannableString("Русский"));
        assertIcon("RU", 0);
    }

    @Test
    public void settingsChangeRedrawsLastLanguage() {
        toast("Русский");
        // In mode 0 the drawn icon is not 48 pixels high, which makes the later height check
        // meaningful.
        assertNotEquals(48, icon().getHeight());
        // Setting the list value writes the default preferences, and the service must react
        // without receiving another toast.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference("textMode")).setValue("1");
        assertIcon("RU", 1);
        assertEquals(48, icon().getHeight());
    }

    /** Modes 1 and 2 cut the text out of their shape, mode 3 draws it inside its outline. */
    @Test
    public void textAsBitmapModes() {
        // Mode 0 draws only the text, so at size 96 it is wider and taller than 48 pixels and has
        // some opaque pixels.
        Bitmap text = IconService.textAsBitmap("EN", 96, true, 0, 0xffffffff);
        assertTrue(text.getWidth() > 48 && text.getHeight() > 48 && opaque(text) > 0);
        for (int mode = 1; mode <= 3; mode++) {
            Bitmap icon = IconService.textAsBitmap("EN", 24, true, mode, 0xffffffff);
            // Empty text draws just the mode's shape, which serves as the baseline for comparing
            // pixel counts.
            int shape = opaque(IconService.textAsBitmap("", 24, true, mode, 0xffffffff));
            assertEquals(48, icon.getWidth());
            assertEquals(48, icon.getHeight());
            // Cut-out text removes pixels from the shape in modes 1 and 2, while text inside an
            // outline adds pixels in mode 3.
            assertTrue("mode " + mode, mode == 3 ? opaque(icon) > shape : opaque(icon) < shape);
        }
    }

    private static int opaque(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // The unsigned shift leaves only the alpha byte, so 0xff000000 gives 255 rather
                // than a negative number.
                if (bitmap.getPixel(x, y) >>> 24 != 0) count++;
            }
        }
        return count;
    }
}
