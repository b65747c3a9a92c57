/*
 * Coil listener that, when a load succeeds, rescales view through
 * MobileDetailLayoutHelper.scaleHeroImage with the stored width and height and the crop flag set
 * to true. Start, error and cancel are ignored.
 */
package app.ui;

import android.widget.ImageView;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

public final class ImageSuccessListener implements ImageRequest.Listener {
    public final int height;
    public final ImageView view;
    public final int width;

    public ImageSuccessListener(ImageView imageView, int i, int i2) {
        this.view = imageView;
        this.width = i;
        this.height = i2;
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onCancel(ImageRequest imageRequest) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onError(ImageRequest imageRequest, ErrorResult errorResult) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onStart(ImageRequest imageRequest) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onSuccess(ImageRequest imageRequest, SuccessResult successResult) {
        MobileDetailLayoutHelper.scaleHeroImage(this.view, this.width, this.height, true);
    }
}
