package app.home.channels

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.appcompat.widget.ActionBarOverlayLayout
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager

/**
 * Kind 0 expects a CentreScrollLinearLayoutManager and any other kind an ActionBarOverlayLayout;
 * another target type throws on the cast.
 */
internal class AnimatorResetListener(
    private val kind: Int,
    private val target: Any
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                val c = target as CentreScrollLinearLayoutManager
                c.translationY = 0f
                c.setChildrenTranslationY(0f)
                // Only clear the reference if it is still this animator, so a newer scroll
                // animation keeps its own.
                if (c.animator === animation) c.animator = null
            }
            else -> {
                // ActionBarOverlayLayout keeps its top animator and fling flag package-private; its
                // own listener clears them, so nothing is left to reset from here.
                target as ActionBarOverlayLayout
            }
        }
    }

    /**
     * A cancelled animator also receives onAnimationEnd, so this reset runs twice and must stay
     * repeatable.
     */
    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            0 -> {
                val c = target as CentreScrollLinearLayoutManager
                c.translationY = 0f
                c.setChildrenTranslationY(0f)
                if (c.animator === animation) c.animator = null
            }
            else -> {
                // ActionBarOverlayLayout keeps its top animator and fling flag package-private; its
                // own listener clears them, so nothing is left to reset from here.
                target as ActionBarOverlayLayout
            }
        }
    }
}
