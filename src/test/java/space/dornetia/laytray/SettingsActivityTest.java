/*
 * Robolectric tests of SettingsActivity. They check the default preferences its XML stores, that
 * the two numeric fields reject an empty entry, and that the sample icon preview above the list
 * draws a filled square in mode 0 and a circle in mode 1.
 */
package space.dornetia.laytray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity.
     */
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @Test
    public void storesIconServiceKeysWithItsDefaultsAndTakesOnlyNumbers() {
        Map<String, Object> expected = new HashMap<>();
        expected.put("textSize", "48");
        expected.put("textFakeBold", true);
        expected.put("textMode", "0");
        expected.put("notificationImportance", "0");
        // Loading the preference XML stores each default, and getAll must hold exactly these four
        // keys.
        assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(settings).getAll());
        for (String parsed : new String[] {"textSize", "notificationImportance"}) {
            EditTextPreference preference = (EditTextPreference) settings.findPreference(parsed);
            EditText field = preference.getEditText();
            // Only the class bits are compared, so flags such as signed input do not affect the
            // check.
            assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
            field.setText(""); // the user clears the field and presses OK
            // The positive click followed by the dismiss runs the change listener; "" fails its
            // pattern of one to nine digits, so the field keeps its default.
            preference.onClick(null, DialogInterface.BUTTON_POSITIVE);
            preference.onDismiss(null);
            assertEquals(expected.get(parsed), preference.getText());
        }
    }

    @Test
    public void previewDrawsSampleIconInTheModeSet() {
        // The preview is the first child of the list's parent, laid out above the preference list.
        ViewGroup parent = (ViewGroup) settings.findViewById(android.R.id.list).getParent();
        IconBuilderPreview preview = (IconBuilderPreview) parent.getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        // At a size of 480, the point (240, 40) lies in the filled band above the letters.
        assertEquals(Color.WHITE, bitmap.getPixel(240, 40)); // the rounded square above the letters
        int cutOut = 0;
        for (int x = 0; x < 480; x++) {
            // Transparent pixels along row 380 show where the letters are cut out of the shape.
            if (bitmap.getPixel(x, 380) == Color.TRANSPARENT) cutOut++;
        }
        assertTrue(cutOut > 0);
        // In mode 0 the corner point (10, 10) is still white.
        assertEquals(Color.WHITE, bitmap.getPixel(10, 10));
        preview.setMode(1); // a circle leaves the corners empty
        bitmap.eraseColor(Color.TRANSPARENT);
        preview.draw(new Canvas(bitmap));
        // After eraseColor and a redraw in mode 1, the same corner is transparent because a circle
        // does not reach it.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 10));
    }
}
