/*
 * Pushes synthesizer settings into a FluidSynthService. It sets the app-wide gain from default
 * shared preferences first, then every integer and numeric setting stored in the project. Without
 * a service nothing happens. A null context skips only the gain, and a null project skips only the
 * project values. Because project values come second, a project entry keyed synth.gain overrides
 * the preference.
 */
package net.raltenix.midi_looper.model

import android.content.Context

import androidx.preference.PreferenceManager

import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.midi_looper.R
import net.raltenix.midi_project.MidiProject

object MainActivityViewModelProjectFluidSynthSettingsUtils {

    fun setFluidSynthSettings(context: Context?, midiProject: MidiProject?, fluidSynthService: FluidSynthService?) {
        fluidSynthService?.let { service ->
            context?.let {
                val appSettings = PreferenceManager.getDefaultSharedPreferences(context)
                // The gain is 1.0f when the preference is unset, and it is applied twice: through
                // setGain and as the synth.gain setting.
                val synthGainVal = appSettings.getFloat(context.applicationContext?.getString(R.string.prefs_synth_gain), 1.0f)
                service.setGain(synthGainVal)
                service.settingsSetNum("synth.gain", synthGainVal.toDouble())
            }
            midiProject?.let {
                // The project settings object is fetched again for each key, and any key whose
                // value comes back null is skipped.
                midiProject.getFluidSynthSettings()?.getIntIndexes()?.forEach { key ->
                    midiProject.getFluidSynthSettings()?.getInt(key)?.let { value ->
                        service.settingsSetInt(key, value)
                    }
                }
                midiProject.getFluidSynthSettings()?.getNumIndexes()?.forEach { key ->
                    midiProject.getFluidSynthSettings()?.getNum(key)?.let { value ->
                        service.settingsSetNum(key, value)
                    }
                }
            }
        }
    }

}
