/*
 * Coil request listener for a hero image. On success it rescales overlayView through
 * MobileDetailLayoutHelper.scaleHeroImage, passing overlayMode, overlayCrop and true. On error it
 * enqueues a second request for url into view, sized width by height. That second request's
 * ImageSuccessListener rescales view with targetWidth and targetHeight. Start and cancel do
 * nothing.
 */
package app.ui;

import android.widget.ImageView;

import kotlin.text.StringsKt;
import coil.Coil;
import coil.ImageLoader;
import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;
import tv.mitalin.iptv.R;

public final class ImageLoadListener implements ImageRequest.Listener {
    public final String url;
    public final ImageView view;
    public final int width;
    public final int height;
    public final int targetWidth;
    public final int targetHeight;
    public final ImageView overlayView;
    public final int overlayMode;
    public final int overlayCrop;

    public ImageLoadListener(String str, ImageView imageView, int i, int i2, int i3, int i4, ImageView imageView2, int i5, int i6) {
        this.url = str;
        this.view = imageView;
        this.width = i;
        this.height = i2;
        this.targetWidth = i3;
        this.targetHeight = i4;
        this.overlayView = imageView2;
        this.overlayMode = i5;
        this.overlayCrop = i6;
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onCancel(ImageRequest imageRequest) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onError(ImageRequest imageRequest, ErrorResult errorResult) {
        String str = this.url;
        // A null or blank url ends here, so no second request is made.
        if (str == null || StringsKt.isBlank(str)) {
            return;
        }
        ImageView imageView = this.view;
        ImageLoader imageLoaderImageLoader = Coil.imageLoader(imageView.getContext());
        ImageRequest.Builder builder = new ImageRequest.Builder(imageView.getContext());
        builder.data(this.url);
        builder.target(imageView);
        builder.size(this.width, this.height);
        // allowRgb565 lets Coil decode images without alpha to the 16-bit format, halving memory
        // per pixel. With crossfade off, the result appears at once.
        builder.allowRgb565(true);
        builder.crossfade(false);
        // The same fallback drawable serves as placeholder and error image, so a second failure
        // still leaves a thumbnail.
        builder.placeholder(R.drawable.thumb_fallback);
        builder.error(R.drawable.thumb_fallback);
        // The retry uses ImageSuccessListener, not this class, so a second failure cannot trigger
        // another retry.
        builder.listener(new ImageSuccessListener(imageView, this.targetWidth, this.targetHeight));
        // enqueue runs the request asynchronously, and this method returns before it finishes.
        imageLoaderImageLoader.enqueue(builder.build());
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onStart(ImageRequest imageRequest) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onSuccess(ImageRequest imageRequest, SuccessResult successResult) {
        MobileDetailLayoutHelper.scaleHeroImage(this.overlayView, this.overlayMode, this.overlayCrop, true);
    }
}
