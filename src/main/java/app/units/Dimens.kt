package app.units

import app.kotlin.AppHelpers

/** Density-independent sizes for screens built in code. */
object Dimens {
    /** [value] dp in whole pixels at [density], rounded (AppHelpers.scaleToPixels). */
    @JvmStatic
    fun dp(density: Float, value: Int): Int = AppHelpers.scaleToPixels(density, value)
}
