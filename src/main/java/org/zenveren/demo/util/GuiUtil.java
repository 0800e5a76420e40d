/*
 * Static helpers for dialogs, input focus and camera images. Alert dialogs are always built on the
 * main thread, with accent-coloured buttons applied through a show listener. The image helpers fit
 * together as a pipeline: decode near a wanted size, cap the longest side, apply the EXIF
 * rotation, then write a JPEG.
 */
package org.zenveren.demo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import java.io.FileOutputStream;
import java.io.IOException;

public class GuiUtil {

    private static final String TAG = GuiUtil.class.getCanonicalName();

    public static void showError(Context context, String message) {
        showMessage(context, "Error", message);
    }

    public static void showWarning(Context context, String message) {
        showMessage(context, "Warning", message);
    }

    private static void showMessage(final Context context, final String title, final String message) {
        // The re-posted call runs on the main looper, where this check passes; the dialog appears
        // only once that looper runs it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // callers also warn from their worker threads (e.g. the form's save): show it on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMessage(context, title, message);
                }
            });
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("OK", null)
                .create();
        // Set before show(), because the buttons exist only once the dialog is showing and the
        // listener colours them then.
        changeAlertDialogColors(dialog);
        dialog.show();
    }

    // Gives the dialog's buttons the theme's accent colour, now if it is showing, else when it shows.
    public static void changeAlertDialogColors(final AlertDialog dialog) {
        if (dialog.isShowing()) {
            colorButtons(dialog);
            return;
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                colorButtons(dialog);
            }
        });
    }

    private static void colorButtons(AlertDialog dialog) {
        // Reads colorAccent from the dialog's own themed context, falling back to black when the
        // theme lacks it; buttons the dialog does not have come back null and are skipped.
        TypedArray a = dialog.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null)
                button.setTextColor(color);
        }
    }

    public static void focus(Context context, View view) {
        // The keyboard is requested only when the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static int getScreenOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Doubles the sample size while one more halving still meets both requested sizes:
            // 4000x3000 for 1000x750 gives 2, then 4 (1000x750), and stops before 8 (500x375). A
            // non-positive request decodes at full size.
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight)
                sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap downscaleIfTooLarge(Bitmap bitmap, int maxDimension) {
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Returns the same instance when no scaling is needed or maxDimension is not positive.
        if (maxDimension <= 0 || largest <= maxDimension)
            return bitmap;
        // The longest side becomes maxDimension and the aspect ratio is kept: 4000x3000 capped at
        // 1000 scales by 0.25 to 1000x750.
        float scale = (float) maxDimension / largest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static Bitmap fixRotationForCameraImage(Context context, String path, Bitmap bitmap) {
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are applied; other orientation values, mirrored ones
            // included, and unreadable EXIF leave the bitmap as it is.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                degrees = 90;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                degrees = 180;
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                degrees = 270;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (degrees == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the new bitmap has width and height swapped; the input bitmap is
        // not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveBitmapToJpeg(Context context, Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 90; write failures are only logged, so the caller gets no signal of them.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
