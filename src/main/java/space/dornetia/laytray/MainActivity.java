/*
 * Main screen that lists each language-to-code pair in the "layouts" preferences as an editable
 * row. It writes the rows back when the floating button is pressed. onCreate loads the file,
 * registers as its listener and fills the list. From then on, every commit to the file rebuilds
 * the rows through updateLayouts, whether it comes from this activity or from IconService
 * recording a new language. With no entries, populateLayouts seeds defaults and the resulting
 * change notification draws them. The screen also checks that IconService is enabled and sends the
 * user to the accessibility settings if it is not.
 */
package space.dornetia.laytray;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public String TAG = "layiconActivity";

    /**
     * Holds one row per shown entry; saveLayouts reads the rows back from it by child position.
     */
    LinearLayout layoutLister;
    SharedPreferences layouts;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        layoutLister = findViewById(R.id.scrollLinearLayout);
        layouts = getSharedPreferences("layouts", MODE_PRIVATE);
        // Registered before the first fill, so the rows seeded by populateLayouts show. Later
        // changes, such as IconService adding a "??" entry, rebuild the list while the activity lives.
        layouts.registerOnSharedPreferenceChangeListener(this);
        updateLayouts();
        FloatingActionButton floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(this);
        // No icons appear without the accessibility service, so the user is sent straight to the
        // system page to turn it on.
        if (!isAccessibilitySettingsOn(getApplicationContext())) {
            Toast.makeText(this, R.string.toast_enableme, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops rebuilds for an activity that no longer has live views.
        layouts.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Rebuilds the list from scratch, so unsaved edits in the rows are replaced by the stored
     * values. Row order follows the map's iteration, not the previous screen order.
     */
    protected void updateLayouts() {
        layoutLister.removeAllViewsInLayout();
        Log.d(TAG, "Updating Layouts:");
        Map<String,?> map = layouts.getAll();
        if (map != null) {
            Log.d(TAG, "listing map:");
            int i = 0;
            for (Map.Entry<String, ?> e : map.entrySet()) {
                Log.d("map values", e.getKey() + ": " + e.getValue().toString());
                // i counts every entry, including the hidden "EMPT" one, so a file holding only
                // that key is not reseeded.
                i++;
                // "EMPT" holds the service's fallback for the time before any toast and is kept
                // off screen.
                if (!"EMPT".equals(e.getKey())) {
                    addLine(layoutLister, e.getKey(), e.getValue().toString());
                }
            }
            if (i == 0) {
                // populateLayouts commits, which fires onSharedPreferenceChanged and runs this
                // method again to show the seeded rows.
                populateLayouts();
            }
        } else {
            populateLayouts();
        }
    }

    protected void populateLayouts() {
        //construct new
        Log.d("map values", "Shared Prefs are empty");
        SharedPreferences.Editor editor = layouts.edit();
        // clear() removes leftovers so the file holds exactly the defaults, including the "EMPT"
        // fallback IconService reads before any toast.
        editor.clear();
        editor.putString("Русский","RU");
        editor.putString("Буквы (АБВ)","EN");
        editor.putString("EMPT","??");
        editor.commit();
    }

    /**
     * Adds a row with placeholder name and code.
     */
    protected void addLine(LinearLayout layoutLister) {
        addLine(layoutLister, "Name", "ICO");
    }

    /**
     * saveLayouts expects the name TextView as child 0 and the code EditText as child 1, so the
     * order of the addView calls below must stay.
     */
    protected void addLine(LinearLayout layoutLister, String key, String value) {
        LinearLayout line = new LinearLayout(getApplicationContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView nameText = new TextView(getApplicationContext());
        nameText.setText(key);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) { nameText.setTextColor(Color.BLACK); }
        line.addView(nameText);

        EditText iconText = new EditText(getApplicationContext());
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) { iconText.setTextColor(Color.BLACK); }
        iconText.setText(value);
        line.addView(iconText);

        Space space = new Space(getApplicationContext());
        // The weighted spacer takes the row's spare width and pushes the remove button to the far
        // end.
        space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2));
        line.addView(space);

        final Button removeButton = new Button(getApplicationContext());
        removeButton.setText("➖");
        removeButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Removing a row changes only the screen. The entry stays stored until the next save
        // clears the file and writes the remaining rows.
        removeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The row and the list are found by walking up from the button, so the handler
                // acts on whichever row holds it.
                LinearLayout line = (LinearLayout)removeButton.getParent(); //this line
                LinearLayout layoutLister = (LinearLayout)line.getParent(); //linear layout
                line.removeAllViewsInLayout(); //remove nameText, iconText, removeButton, and space
                layoutLister.removeView(line); //remove line
            }
        });
        line.addView(removeButton);
        layoutLister.addView(line);
    }

    /**
     * Replaces the whole "layouts" file with the rows on screen. The commit fires
     * onSharedPreferenceChanged, which rebuilds the list from what was stored.
     */
    protected void saveLayouts(LinearLayout layoutLister) {
        int count = layoutLister.getChildCount();
        Log.d(TAG, String.format("%d layouts to save", count));
        // With no rows nothing is written, so removing every row and saving leaves the stored
        // entries as they were.
        if (count != 0) {
            SharedPreferences.Editor editor = layouts.edit();
            // The "EMPT" entry has no row, so clearing first means it is not written back.
            editor.clear();
            for (int i = 0; i < count; i++) {
                LinearLayout line = (LinearLayout) layoutLister.getChildAt(i);
                TextView nameText = (TextView) line.getChildAt(0);
                EditText iconText = (EditText) line.getChildAt(1);
                String key = nameText.getText().toString();
                String value = iconText.getText().toString();
                // A row with an empty name is skipped entirely.
                if (!key.isEmpty()) {
                    if (!value.isEmpty()) {
                        editor.putString(key, value);
                    } else { // If the textEdits contain no text treat them as question marks
                        editor.putString(key, "??");
                    }
                }
            }
            editor.commit();
        }
    }

    /**
     * Returns true only when the global accessibility switch is on and this app's IconService
     * appears in the enabled-services list.
     */
    private boolean isAccessibilitySettingsOn(Context mContext) {
        int accessibilityEnabled = 0;
        // Builds the component name as package/class, for example
        // space.dornetia.laytray/space.dornetia.laytray.IconService, the form compared with each
        // list entry.
        final String service = getPackageName() + "/" + IconService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(TAG, "Accessibility service enabled");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // The setting is a colon-separated list of component names, each compared
                // case-insensitively. A null list counts as not enabled.
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    Log.v(TAG, "-------------- > accessibilityService :: " + accessibilityService + " " + service);
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "Accessibility is disabled");
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Only the floating button saves; clicks on other views are ignored.
        if(view.getId()==R.id.floatingActionButton) {
            saveLayouts(layoutLister);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Runs for commits from anywhere in the app, including this activity's own saves and
        // seeding and the service's new "??" entries. Each one rebuilds every row.
        layouts = getSharedPreferences("layouts", MODE_PRIVATE);
        updateLayouts();
    }
}
