package app.render

import android.graphics.RenderEffect
import android.graphics.Shader
import android.view.View
import androidx.annotation.RequiresApi

/** The blur laid over cards whose artwork must not show plainly (API 31 and up). */
object BlurEffects {
    @RequiresApi(31)
    fun blurEffect(): RenderEffect = RenderEffect.createBlurEffect(24f, 24f, Shader.TileMode.CLAMP)

    @RequiresApi(31)
    fun clearRenderEffect(view: View) {
        view.setRenderEffect(null)
    }
}
