/*
 * Coil request listener for a continue-watching holder that drops stale outcomes by comparing
 * captured generation numbers with the holder's current requestId. Success marks the holder
 * loaded; an error either asks the holder to load again through loadImageAt or clears its current
 * URL and loaded flag; a cancel clears them as well.
 */
package app.addon.ui;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import java.util.List;

public final class ImageRequestCallback implements ImageRequest.Listener {
    public final List $urls;
    public final boolean $cached;
    public final int $retryCount;
    public final int $requestGeneration;
    public final int $generation;
    public final int $width;
    public final int $height;
    public final boolean $canRetry;
    public final ContinueWatchingViewHolder this$0;
    public final int $successGeneration;

    public ImageRequestCallback(int generation, ContinueWatchingViewHolder continueWatchingViewHolder, int requestGeneration, boolean canRetry, List urls, int retryCount, int width, int height, boolean cached, int successGeneration) {
        this.$generation = generation;
        this.this$0 = continueWatchingViewHolder;
        this.$requestGeneration = requestGeneration;
        this.$canRetry = canRetry;
        this.$urls = urls;
        this.$retryCount = retryCount;
        this.$width = width;
        this.$height = height;
        this.$cached = cached;
        this.$successGeneration = successGeneration;
    }

    public void onStart(ImageRequest request) {
    }

    public void onSuccess(ImageRequest request, SuccessResult result) {
        // Only the request still current for the holder may set imageLoaded, so an older request
        // finishing late is ignored.
        if (this.this$0.requestId == this.$successGeneration) {
            this.this$0.imageLoaded = true;
        }
    }

    public void onError(ImageRequest request, ErrorResult result) {
        if (this.this$0.requestId == this.$requestGeneration) {
            if (this.$canRetry) {
                // Retries through the holder with the attempt count raised by one and the same
                // generation, so the retry's own callback still matches requestId.
                this.this$0.loadImageAt(this.$urls, this.$retryCount + 1, this.$requestGeneration, this.$width, this.$height, this.$cached);
                return;
            }
            this.this$0.currentUrl = null;
            this.this$0.imageLoaded = false;
        }
    }

    public void onCancel(ImageRequest request) {
        // A cancel for a request the holder has already replaced leaves the newer state untouched.
        if (this.$generation == this.this$0.requestId) {
            this.this$0.currentUrl = null;
            this.this$0.imageLoaded = false;
        }
    }
}
