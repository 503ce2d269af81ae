/*
 * Moves the driver car marker on the activity's map in a one-second linear animation toward the
 * newest queued route point. Each run takes only the last entry of polyLineList, clears the list
 * and reuses the activity's shared valueAnimator. When an animation ends and points have arrived
 * meanwhile, the runnable reposts itself on the activity's handler.
 */
package kg.onlinetaxi.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.animation.LinearInterpolator

import com.google.android.gms.maps.model.LatLng

class StaticCarRunnable(private val activity: MainActivity) : Runnable {

    override fun run() {
        // A run arriving mid-animation is dropped, because the end listener reposts if points are
        // waiting.
        if(activity.valueAnimator.isRunning) return
        activity.startPosition = activity.driverCarMarker!!.position
        // With an empty list, endPosition keeps its previous target.
        if(activity.polyLineList.isNotEmpty()) {
            activity.endPosition = activity.polyLineList[activity.polyLineList.size - 1]
            activity.polyLineList.clear()
        }
        activity.valueAnimator.duration = 1000
        activity.valueAnimator.interpolator = LinearInterpolator()
        // The animator is shared by every run, so the previous run's listeners go before new ones.
        activity.valueAnimator.removeAllUpdateListeners()
        activity.valueAnimator.removeAllListeners()
        // Moves the car marker linearly from startPosition to endPosition
        activity.valueAnimator.addUpdateListener { animation ->
            activity.fraction = animation.animatedFraction
            // Linear blend: at fraction 0.25, start 74.0 and end 74.4 give 74.0 + 0.25 × 0.4 =
            // 74.1.
            activity.lng = activity.fraction * activity.endPosition!!.longitude + (1 - activity.fraction) * activity.startPosition!!.longitude
            activity.lat = activity.fraction * activity.endPosition!!.latitude + (1 - activity.fraction) * activity.startPosition!!.latitude
            val newPos = LatLng(activity.lat, activity.lng)
            activity.driverCarMarker!!.position = newPos
        }
        activity.valueAnimator.start()
        activity.valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (activity.polyLineList.isNotEmpty()) {
                    activity.handler.postDelayed(this@StaticCarRunnable, 0)
                }
            }
        })
    }

}
