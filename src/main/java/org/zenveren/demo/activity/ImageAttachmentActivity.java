/*
 * Shows a photo attachment. showAttachment, the viewer's override, puts the file at filePath into
 * the image view, decoded with the screen's width and height in pixels as the requested size.
 */
package org.zenveren.demo.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import org.zenveren.demo.R;
import org.zenveren.demo.util.GuiUtil;

/**
 * Shows a photo attachment.
 */
public class ImageAttachmentActivity extends AttachmentViewerActivity {

    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_attachment);
        imageView = (ImageView) findViewById(R.id.image);
        // The image view is bound first, so it is ready before the inherited attachment loading
        // starts.
        loadAttachment();
    }

    @Override
    protected void showAttachment() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        imageView.setImageBitmap(GuiUtil.decodeSampledBitmapFromFile(filePath, metrics.widthPixels, metrics.heightPixels));
    }
}
