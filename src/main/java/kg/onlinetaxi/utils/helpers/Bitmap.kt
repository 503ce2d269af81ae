/*
 * Decodes drawable and mipmap resources into enlarged bitmaps: each preset function picks a
 * resource and scale, then bitmapSizeByScale decodes it, multiplies both dimensions, rounds to
 * whole pixels and resizes.
 */
package kg.onlinetaxi.utils.helpers

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes

import kg.onlinetaxi.R

import kotlin.math.roundToInt

fun taxiCarBitmap(resources: Resources): Bitmap =
    bitmapSizeByScale(resources, R.drawable.ic_online_taxi_car48, 1.3f)

fun markerBRedBitmap(resources: Resources): Bitmap =
    bitmapSizeByScale(resources, R.mipmap.ic_marker_point_b_red, 1.1f)

fun orderToBitmap(resources: Resources): Bitmap =
    bitmapSizeByScale(resources, R.mipmap.ic_order_to_place, 1.3f)

fun bitmapSizeByScale(
    resources: Resources,
    @DrawableRes
    drawable_id: Int, scale: Float
): Bitmap {
    val bitmap = BitmapFactory.decodeResource(resources, drawable_id)

    // A 48-pixel width at scale 1.3 gives 62.4, rounded to 62.
    val newWidth = (bitmap.width * scale).roundToInt()
    val newHeight = (bitmap.height * scale).roundToInt()

    // Passing false skips bilinear filtering when resizing.
    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)
}
