/*
 * Builds a highlight card in code: a rounded, focusable thumbnail frame holding a center-cropped
 * image and a play badge, followed by a text column with a one-line muted title and a bold
 * two-line subtitle. The holder keeps references to the frame, image and text views for later
 * filling, and applyFocusBorder redraws the frame's outline when focus changes.
 */
package app.sports.hub;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.ui.LayoutFactory;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;
import tv.mitalin.iptv.ui.sports.SportsHubActivity.SportsHubCompanion;

public final class HighlightViewHolder extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final TextView subtitleText;
    public final FrameLayout thumbnailFrame;
    public final TextView titleText;
    public final ImageView thumbnail;
    public String label;
    public final SportsHubActivity hub;

    public HighlightViewHolder(SportsHubActivity activity, LinearLayout container) {
        super(container);
        this.hub = activity;
        this.container = container;

        FrameLayout frame = new FrameLayout(activity);
        frame.setTag("sports_highlight_thumbnail");
        frame.setFocusable(true);
        frame.setClickable(true);
        // The frame takes focus and clicks as one unit. The image and badge inside it can never
        // take focus themselves.
        frame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Clipping to the outline of the 12dp rounded background keeps the cropped image inside
        // the rounded corners.
        frame.setClipToOutline(true);

        GradientDrawable frameBg = new GradientDrawable();
        SportsHubCompanion companion = SportsHubActivity.dateFormatCache;
        frameBg.setCornerRadius((float) activity.dpToPx(12));
        frameBg.setColor(Color.rgb(0x0F, 0x17, 0x26));
        frame.setBackground(frameBg);
        this.thumbnailFrame = frame;

        ImageView thumb = new ImageView(activity);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.thumbnail = thumb;

        TextView title = activity.createTextView("", activity.mutedTextColor, 10.0f);
        title.setMaxLines(1);
        TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;
        title.setEllipsize(ellipsize);
        this.titleText = title;

        TextView subtitle = activity.createTextView("", -1, 12.0f);
        subtitle.setTypeface(Typeface.DEFAULT_BOLD);
        subtitle.setMaxLines(2);
        // Setting both the minimum and maximum to two lines gives every subtitle the same height,
        // so cards line up whether the text is short or long.
        subtitle.setMinLines(2);
        subtitle.setEllipsize(ellipsize);
        this.subtitleText = subtitle;

        container.setBackground(null);
        frame.addView(thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout playOverlay = new FrameLayout(activity);
        GradientDrawable overlayBg = LayoutFactory.shapeDrawable(1);
        // Alpha 155 out of 255 makes the badge about 61% opaque over the image.
        overlayBg.setColor(Color.argb(155, 4, 9, 15));
        playOverlay.setBackground(overlayBg);
        TextView playIcon = activity.createTextView("\u25B6", -1, 14.0f);
        playIcon.setGravity(Gravity.CENTER);
        playOverlay.addView(playIcon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A 36dp square badge, centred over the thumbnail.
        frame.addView(playOverlay, new FrameLayout.LayoutParams(activity.dpToPx(36), activity.dpToPx(36), Gravity.CENTER));

        LinearLayout textColumn = activity.createColumn();
        textColumn.setPadding(activity.dpToPx(2), activity.dpToPx(6), activity.dpToPx(2), 0);
        textColumn.addView(title);
        textColumn.addView(subtitle);

        // 16:9 thumbnail based on the card width
        int frameWidth = container.getLayoutParams().width;
        // The container must already have LayoutParams with a pixel width. Height is (width - 8dp)
        // * 9 / 16 with integer division. For example, a width of 328 px with 8dp equal to 8 px
        // gives 320 * 9 / 16 = 180 px.
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ((frameWidth - activity.dpToPx(8)) * 9) / 16);
        container.addView(frame, frameParams);
        LayoutFactory.addWeightedChild(-1, 0, 1.0f, container, textColumn);
    }

    /**
     * Builds a new drawable on every call and sets it as the frame's foreground, so the border is
     * drawn over the image. Focused gives a 4dp stroke in the accent colour, and unfocused gives a
     * 1dp white stroke at alpha 70. The fill is transparent, and the 12dp radius matches the
     * background's corners.
     */
    public final void applyFocusBorder(boolean z) {
        FrameLayout frame = this.thumbnailFrame;
        GradientDrawable border = new GradientDrawable();
        SportsHubCompanion companion = SportsHubActivity.dateFormatCache;
        SportsHubActivity activity = this.hub;
        border.setCornerRadius((float) activity.dpToPx(12));
        border.setColor(0);
        int strokeWidth = activity.dpToPx(z ? 4 : 1);
        int color = z ? activity.accentColor : Color.argb(70, 255, 255, 255);
        border.setStroke(strokeWidth, color);
        frame.setForeground(border);
    }

    /** Focus of the card, as its rail's focus listener reports it: the outline follows it. */
    public final void setFocused(boolean focused) {
        applyFocusBorder(focused);
    }
}
