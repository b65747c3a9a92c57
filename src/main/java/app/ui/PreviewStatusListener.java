/*
 * Coil listener that reports a preview load's outcome as text. An error writes a warning into
 * errorView in a fixed colour, and a success writes a confirmation into successView in
 * successColor. Start and cancel change nothing.
 */
package app.ui;

import android.graphics.Color;
import android.widget.TextView;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

public final class PreviewStatusListener implements ImageRequest.Listener {
    public final TextView errorView;
    public final TextView successView;
    public final int successColor;

    public PreviewStatusListener(TextView textView, TextView textView2, int i) {
        this.errorView = textView;
        this.successView = textView2;
        this.successColor = i;
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onCancel(ImageRequest imageRequest) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onError(ImageRequest imageRequest, ErrorResult errorResult) {
        TextView textView = this.errorView;
        textView.setText("Preview could not load (you can still save or retry)");
        // The colour literal is parsed on every error call; Color.parseColor throws
        // IllegalArgumentException for a malformed string.
        textView.setTextColor(Color.parseColor("#FBBF24"));
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onStart(ImageRequest imageRequest) {
    }

    @Override // coil.request.ImageRequest.Listener
    public final void onSuccess(ImageRequest imageRequest, SuccessResult successResult) {
        TextView textView = this.successView;
        textView.setText("Preview loaded");
        // successColor is a packed ARGB int, as setTextColor(int) expects, not a colour resource
        // id.
        textView.setTextColor(this.successColor);
    }
}
