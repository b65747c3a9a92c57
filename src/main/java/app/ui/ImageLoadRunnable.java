/*
 * Runnable that replays one MobileDetailLayoutHelper.scaleHeroImage call on view with the stored
 * width, height and crop flag; every kind makes the same call.
 */
package app.ui;

import android.widget.ImageView;


public final class ImageLoadRunnable implements Runnable {
    public final int height;
    public final ImageView view;
    public final int width;
    public final boolean crop;
    public final int kind;

    public ImageLoadRunnable(ImageView imageView, int i, int i2, boolean z, int i3) {
        this.kind = i3;
        this.view = imageView;
        this.width = i;
        this.height = i2;
        this.crop = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The arguments were captured at construction, so a posted run uses those values
                // rather than anything read from the view now.
                MobileDetailLayoutHelper.scaleHeroImage(this.view, this.width, this.height, this.crop);
                break;
            default:
                MobileDetailLayoutHelper.scaleHeroImage(this.view, this.width, this.height, this.crop);
                break;
        }
    }
}
