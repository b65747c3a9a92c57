/*
 * Coil request listener that removes a logo's key from the adapter's inFlightRequests when the
 * load succeeds or fails. It does so only if the adapter's logoRequestGeneration still equals the
 * generation captured for that outcome. Start and cancel are ignored, so a cancelled request
 * leaves its key in place.
 */
package app.epg2;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

public final class ImageLoadListener implements ImageRequest.Listener {
    public final int errorGeneration;
    public final ChannelGuideAdapter holder;

    public final String errorKey;
    public final int successGeneration;
    public final String successKey;

    public ImageLoadListener(int errorGeneration, ChannelGuideAdapter holder, String errorKey, int successGeneration, String successKey) {
        this.errorGeneration = errorGeneration;
        this.holder = holder;
        this.errorKey = errorKey;
        this.successGeneration = successGeneration;
        this.successKey = successKey;
    }

    @Override
    public final void onCancel(ImageRequest request) {
    }

    @Override
    public final void onError(ImageRequest request, ErrorResult result) {
        // A callback from an earlier generation leaves inFlightRequests untouched.
        if (this.errorGeneration == this.holder.logoRequestGeneration) {
            this.holder.inFlightRequests.remove(this.errorKey);
        }
    }

    @Override
    public final void onStart(ImageRequest request) {
    }

    @Override
    public final void onSuccess(ImageRequest request, SuccessResult result) {
        if (this.successGeneration == this.holder.logoRequestGeneration) {
            this.holder.inFlightRequests.remove(this.successKey);
        }
    }
}
