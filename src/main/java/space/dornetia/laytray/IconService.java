/*
 * Accessibility service that watches toasts from one keyboard package and treats the toast text as
 * a language name. It shows that language's short code as a drawn status-bar icon.
 * onServiceConnected must run first: it sets the event filter, loads the "layouts" map from
 * language to code and the default options, and prepares the notification channel. Each toast goes
 * through onAccessibilityEvent to updateNotification, which looks up the code, renders it with
 * textAsBitmap and reposts the ongoing notification. Any options change redraws the last language,
 * so lastToast is the state the two paths share.
 */
package space.dornetia.laytray;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Icon;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

public class IconService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {
    public String TAG = "layicon";

    private final AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();

    SharedPreferences layouts;
    SharedPreferences options;
    /**
     * Last language name seen. It starts as "EMPT", so an options change before any toast redraws
     * the fallback entry that MainActivity seeds under that key.
     */
    String lastToast;
    NotificationManager iconManager;
    NotificationChannel iconChannel;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        Log.d(TAG,"Icon service started");
        // Only notification-state events from the one keyboard package reach onAccessibilityEvent.
        // The 100 ms timeout limits how often events of this type are delivered.
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        serviceInfo.packageNames = new String[] { "com.blackberry.keyboard" };
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        serviceInfo.notificationTimeout = 100;
        setServiceInfo(serviceInfo);
        layouts = getSharedPreferences("layouts", MODE_PRIVATE);
        options = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        lastToast = "EMPT";
        // The service listens only to the options, so its own writes to the layouts file do not
        // call back into it.
        options.registerOnSharedPreferenceChangeListener(this);
        iconManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Importance is parsed from a string option; the default "0" is IMPORTANCE_NONE. A
            // value that is not a whole number makes parseInt throw.
            iconChannel = new NotificationChannel(
                    "laytray", "LayTray", Integer.parseInt(options.getString("notificationImportance", "0"))
            );
            iconChannel.setShowBadge(false);
            iconChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        }
    }

    protected void updateNotification(String newLanguage) {

        // Lookup is keyed by the toast text; an unknown language returns the "EMPT" default.
        String newLayName = layouts.getString(newLanguage, "EMPT");
        if (newLayName == "EMPT") {
            // An unknown language is saved with "??" so it shows up in MainActivity's list for the
            // user to fill in. The commit fires that activity's listener.
            SharedPreferences.Editor editor = layouts.edit();
            editor.putString(newLanguage,"??");
            editor.commit();
            newLayName = "??";
        }
        // Options are stored as strings, hence parseInt. textSize defaults to 48, the full height
        // of the 48-pixel shapes, and textMode 0 picks the plain-text bitmap.
        Bitmap bitmap = textAsBitmap(newLayName,
                Integer.parseInt(options.getString("textSize", "48")),
                options.getBoolean("textFakeBold", true),
                Integer.parseInt(options.getString("textMode", "0")),
                Color.WHITE);
        Icon icon = Icon.createWithBitmap(bitmap);

        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Importance is re-read and the channel re-registered on every update, so the current
            // option reaches the system each time.
            iconChannel.setImportance(Integer.parseInt(options.getString("notificationImportance", "0")));
            iconManager.createNotificationChannel(iconChannel);
            notification = new Notification.Builder(this, "laytray")
                    .setSmallIcon(icon)
                    .setContentTitle(newLanguage)
                    .setOngoing(true)
                    .build();
        } else {
            // Before API 26 there are no channels, so the same option is applied as the
            // notification priority, and visibility is set on the notification itself.
            notification = new Notification.Builder(this)
                    .setSmallIcon(icon)
                    .setContentTitle(newLanguage)
                    .setOngoing(true)
                    .setPriority(Integer.parseInt(options.getString("notificationImportance", "0")))
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .build();
        }
        // Reusing id 0 replaces the previous icon instead of stacking one notification per toast.
        iconManager.notify(0, notification);
    }

    /**
     * Modes 1 to 3 draw on a fixed 48 by 48 bitmap; any other mode sizes the bitmap to fit the
     * text.
     */
    public static Bitmap textAsBitmap(String text, float textSize, boolean textFakeBold, int mode, int textColor) {
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With SRC_OUT, a pixel is written only where the bitmap is still clear, and opaque pixels
        // under the drawing are cleared. This is how modes 1 and 2 cut the text out of the shape.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        mPaint.setTextSize(textSize);
        mPaint.setFakeBoldText(textFakeBold);
        mPaint.setColor(textColor);
        switch (mode) {
            case 1: {
                Bitmap imgSrc = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imgSrc);
                float radius = 48 / 2f;
                canvas.drawCircle(radius, radius, radius, mPaint);
                // setColor(TRANSPARENT) also resets the alpha set just before it, so the text is
                // fully clear. Under SRC_OUT that empties the shape's pixels beneath the text.
                mPaint.setAlpha(0xFF);
                mPaint.setColor(Color.TRANSPARENT);
                mPaint.setTextSize(textSize);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Centres the text vertically: with ascent -36 and descent 10, the baseline is 24
                // - (10 - 36) / 2 = 37, so the glyph box spans 1 to 47 with its middle at 24.
                canvas.drawText(text, radius, radius - (mPaint.descent()+ mPaint.ascent()) / 2f, mPaint);
                return imgSrc;
            }
            case 2: {
                Bitmap imgSrc = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imgSrc);
                RectF edge = new RectF(0,0,48,48);
                canvas.drawRoundRect(edge, 5, 5, mPaint);
                mPaint.setAlpha(0xFF);
                mPaint.setColor(Color.TRANSPARENT);
                mPaint.setTextSize(textSize);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Same centring as the circle, on the square's middle.
                canvas.drawText(text, 48 / 2f, 48 / 2f - (mPaint.descent()+ mPaint.ascent()) / 2f, mPaint);
                return imgSrc;
            }
            case 3: {
                Bitmap imgSrc = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imgSrc);
                RectF edge = new RectF(0,0,48,48);
                canvas.drawRoundRect(edge, 5, 5, mPaint);
                mPaint.setAlpha(0xFF);
                mPaint.setColor(Color.TRANSPARENT);
                // Clearing the inset square from 2 to 46 leaves only a 2-pixel rounded border.
                RectF fill = new RectF(2,2,46,46);
                canvas.drawRoundRect(fill, 5, 5, mPaint);
                // The text is drawn in textColor onto the now-clear interior, where SRC_OUT paints
                // it normally, giving solid text inside an outline.
                mPaint.setColor(textColor);
                mPaint.setTextSize(textSize);
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, 48 / 2f, 48 / 2f - (mPaint.descent()+ mPaint.ascent()) / 2f, mPaint);
                return imgSrc;
            }
            default: {
                mPaint.setTextAlign(Paint.Align.LEFT);
                float baseline = -mPaint.ascent(); // ascent() is negative
                // The bitmap fits the text: a width of 55.3 with ascent -44.5 and descent 11.7
                // gives 55 by 56 pixels.
                int width = (int) (mPaint.measureText(text) + 0.5f); // round
                int height = (int) (baseline + mPaint.descent() + 0.5f);
                Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(image);
                // The baseline at the ascent height puts the tallest glyphs on the bitmap's top
                // row.
                canvas.drawText(text, 0, baseline, mPaint);
                return image;
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(TAG, event.toString());
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            Log.d(TAG, "Caught a Toast: ");
            Log.d(TAG, (String)event.getPackageName());
            // The first text item of the toast, plain or styled, is used as the language key; an
            // event without text names no layout.
            if (event.getText().isEmpty()) { return; }
            lastToast = event.getText().get(0).toString();
            Log.d(TAG, lastToast);
            updateNotification(lastToast);
        } else {
            Log.d(TAG, "Caution! This service had been tampered with!");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Re-reads the options and redraws lastToast, so a change to size, mode, bold or
        // importance shows at once instead of waiting for the next toast.
        options = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        updateNotification(lastToast);
    }

    @Override
    public void onInterrupt() {

    }
}
