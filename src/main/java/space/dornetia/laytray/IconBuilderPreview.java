/*
 * Custom view that draws a 480 by 480 preview of the tray badge with the sample text "EN". The
 * badge is a white circle, a rounded square, or the text alone. Constructors reset the four
 * drawing fields through initValues, the setters change them, and onDraw reads them on each pass.
 * The setters do not redraw, so new values show on the next onDraw.
 */
package space.dornetia.laytray;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class IconBuilderPreview extends View {
    /**
     * Shape choice: 1 draws a circle, 2 a rounded square, and any other value draws the text
     * alone.
     */
    int mode;
    int textSize;
    boolean fakeBold;
    int textColor;
    public IconBuilderPreview(Context context) {
        super(context);
        initValues();
    }
    public IconBuilderPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initValues();
    }
    public IconBuilderPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initValues();
    }
    public IconBuilderPreview(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initValues();
    }
    /**
     * Every constructor calls this, so all inflation paths start with the same mode, colour, text
     * size and bold setting; the setters change them afterwards.
     */
    public void initValues() {
        mode = 2;
        textSize = 480;
        fakeBold = true;
        textColor = Color.WHITE;
    }
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.setLayoutParams(new LinearLayout.LayoutParams(480,480));
        // Side length of the shapes, matching the 480 by 480 layout params set just above.
        float size = 480;

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Under SRC_OUT, drawing onto pixels that are already opaque, such as the shape drawn
        // first, clears them. So the black text erases the shape beneath it rather than painting
        // over it.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        mPaint.setTextSize(textSize);
        mPaint.setFakeBoldText(fakeBold);
        mPaint.setColor(textColor);

        switch (mode) {
            default:
                mPaint.setTextAlign(Paint.Align.LEFT);
                float baseline = -mPaint.ascent(); // ascent() is negative
                // The baseline sits at the ascent height, so the tallest glyphs start at the
                // view's top edge.
                canvas.drawText("EN", 0, baseline, mPaint);
                break;
            case 1:
                float radius = size / 2f;
                canvas.drawCircle(radius, radius, radius, mPaint);
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(textSize);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // With textSize 480, the baseline falls at 240 + 240 = 480, the bottom edge, and
                // the glyphs rise from there.
                canvas.drawText("EN", radius, radius + textSize / 2f, mPaint);
                break;
            case 2:
                RectF edge = new RectF(0,0,size,size);
                canvas.drawRoundRect(edge, 5, 5, mPaint);
                mPaint.setColor(Color.BLACK);
                mPaint.setTextSize(textSize);
                mPaint.setTextAlign(Paint.Align.CENTER);
                // This uses the same baseline rule as the circle, measured from the square's
                // centre.
                canvas.drawText("EN", size / 2f, size / 2f + textSize / 2f, mPaint);
        }
    }
    public int getMode() {
        return mode;
    }
    public int getTextSize() {
        return textSize;
    }
    public boolean isFakeBold() {
        return fakeBold;
    }
    public int getTextColor() {
        return textColor;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setTextSize(int textSize) {
        // The stored size is ten times the argument, so 48 becomes 480. The preview's 480-pixel
        // side then relates to that size as the 48-pixel tray icon does to 48.
        this.textSize = textSize * 10;
    }
    public void setFakeBold(boolean fakeBold) {
        this.fakeBold = fakeBold;
    }
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
