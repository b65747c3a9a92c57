/*
 * Image request listener that hides a placeholder text view once the image loads. Start, error and
 * cancel do nothing, so the placeholder stays visible in those cases.
 */
package app.sports.hub;

import android.view.View;
import android.widget.TextView;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

public final class ImageLoadListener implements ImageRequest.Listener {
    public final TextView placeholder;

    public ImageLoadListener(TextView placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public void onCancel(ImageRequest request) {
    }

    @Override
    public void onError(ImageRequest request, ErrorResult result) {
    }

    @Override
    public void onStart(ImageRequest request) {
    }

    @Override
    public void onSuccess(ImageRequest request, SuccessResult result) {
        // GONE also removes the placeholder from the layout, freeing its space.
        this.placeholder.setVisibility(View.GONE);
    }
}
