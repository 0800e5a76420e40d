/*
 * Draws up to four text labels, white with a black drop shadow, onto the corners of a copy of a
 * bitmap. A caller sets the source photo and any corner labels through the constructor and
 * setters, calls emboss, then reads the result from getEmbossedPhoto. Padding, text size and
 * shadow radius are each passed through calculateScaledTextSize, which ties them to screen density
 * and to the photo's height relative to the display, so labels look about the same on photos of
 * different resolutions. The context must be an Activity, because that scaling reads the window's
 * display metrics.
 */
package org.zenveren.demo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class Embosser {

    protected Context context;
    private Bitmap sourcePhoto;
    /**
     * Null until emboss runs with a source photo; each such run replaces it with a new bitmap.
     */
    private Bitmap embossedPhoto;
    private String topLeftLabel;
    private String topRightLabel;
    private String bottomLeftLabel;
    private String bottomRightLabel;
    /**
     * Base padding and text size in density-independent units, scaled again on every emboss call;
     * the setters affect only later calls.
     */
    private float padding = 4.0f;
    private float textSize = 18.0f;

    public Embosser(Context context) {
        this.context = context;
    }

    public Embosser(Context context, Bitmap sourcePhoto) {
        this.context = context;
        this.sourcePhoto = sourcePhoto;
    }

    /**
     * Returns without touching embossedPhoto when no source photo is set, so getEmbossedPhoto
     * keeps any earlier result or null.
     */
    public void emboss() {

        if (sourcePhoto == null) {
            return;
        }

        int height = sourcePhoto.getHeight();
        int width = sourcePhoto.getWidth();
        Bitmap.Config config = sourcePhoto.getConfig();

        // The output has the source's size and pixel config, and the source is drawn unscaled into
        // it before any text.
        embossedPhoto = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(embossedPhoto);
        Rect dstRect = new Rect(0, 0, width, height);

        canvas.drawBitmap(sourcePhoto, null, dstRect, null);

        // scale padding & text size
        float paddingScaled = calculateScaledTextSize(padding);
        // Each label may wrap within half the width less twice the padding; with width 1000 and
        // scaled padding 8.6, the cast gives 8, so 500 - 16 = 484 pixels.
        int maxTextWidth = width / 2 - ((int) paddingScaled * 2);

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(calculateScaledTextSize(textSize));

        // drop shadow
        float radius = calculateScaledTextSize(1.0f);
        // Shadow blur and both offsets equal one scaled unit, which shifts the shadow down and to
        // the right.
        paint.setShadowLayer(radius, radius, radius, Color.BLACK);

        // Each corner is drawn only when its label is non-null; save and restore undo the
        // translate, so the next label starts again from the canvas origin.
        if (topLeftLabel != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            StaticLayout layout = new StaticLayout(topLeftLabel, paint, maxTextWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(paddingScaled, paddingScaled);
            layout.draw(canvas);
            canvas.restore();
        }

        if (topRightLabel != null) {
            // Right-hand corners switch the paint to right alignment and place the layout origin
            // at the width minus the padding.
            paint.setTextAlign(Paint.Align.RIGHT);
            StaticLayout layout = new StaticLayout(topRightLabel, paint, maxTextWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(width - paddingScaled, paddingScaled);
            layout.draw(canvas);
            canvas.restore();
        }

        if (bottomLeftLabel != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            StaticLayout layout = new StaticLayout(bottomLeftLabel, paint, maxTextWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            // Bottom labels are lifted by the wrapped layout's height, so the last line ends
            // padding pixels above the bottom edge.
            canvas.translate(paddingScaled, height - paddingScaled - layout.getHeight());
            layout.draw(canvas);
            canvas.restore();
        }

        if (bottomRightLabel != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            StaticLayout layout = new StaticLayout(bottomRightLabel, paint, maxTextWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(width - paddingScaled, height - paddingScaled - layout.getHeight());
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Multiplies the input by screen density and by photo height over real display height; for
     * input 18, density 2, a 3000-pixel-tall photo and a 1920-pixel display, 18 * 2 * 1.5625 gives
     * 56.25. Needs sourcePhoto set and context to be an Activity, or the cast throws
     * ClassCastException.
     */
    @SuppressWarnings("deprecation")
    private float calculateScaledTextSize(float input) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = ((Activity) context).getWindowManager();
        // getRealMetrics counts the system bars, so this is the full physical display height.
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int dispHeight = metrics.heightPixels;
        float density = context.getResources().getDisplayMetrics().density;
        float ratio = (float) sourcePhoto.getHeight() / (float) dispHeight;
        return input * density * ratio;
    }

    public void setSourcePhoto(Bitmap sourcePhoto) {
        this.sourcePhoto = sourcePhoto;
    }

    public void setTopLeftLabel(String topLeftLabel) {
        this.topLeftLabel = topLeftLabel;
    }

    public void setTopRightLabel(String topRightLabel) {
        this.topRightLabel = topRightLabel;
    }

    public void setBottomLeftLabel(String bottomLeftLabel) {
        this.bottomLeftLabel = bottomLeftLabel;
    }

    public void setBottomRightLabel(String bottomRightLabel) {
        this.bottomRightLabel = bottomRightLabel;
    }

    public Bitmap getEmbossedPhoto() {
        return embossedPhoto;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

}
