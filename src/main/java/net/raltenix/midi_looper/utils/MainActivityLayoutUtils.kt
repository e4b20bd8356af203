/*
 * Plays a one-shot metronome pulse: a fade-out and a horizontal scale-out run together on the
 * start and end signal views.
 */
package net.raltenix.midi_looper.utils

import android.view.View
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R

object MainActivityLayoutUtils {
    fun animMetronomeSignalView(mainActivity: MainActivity?, metronomeSignalStartView: View?, metronomeSignalEndView: View?) {
        // One AnimationSet is shared by both views. Passing false keeps each child's own
        // interpolator, and fillAfter leaves the views in their final faded state.
        val animation = AnimationSet(false)
        animation.fillAfter = true
        animation.addAnimation(AnimationUtils.loadAnimation(mainActivity,
            R.anim.fade_out
        ))
        animation.addAnimation(AnimationUtils.loadAnimation(mainActivity,
            R.anim.scale_out_center_x
        ))
        // The views are made visible before each pulse starts; null views are skipped.
        metronomeSignalStartView?.visibility = View.VISIBLE
        metronomeSignalStartView?.startAnimation(animation)
        metronomeSignalEndView?.visibility = View.VISIBLE
        metronomeSignalEndView?.startAnimation(animation)
    }
}
