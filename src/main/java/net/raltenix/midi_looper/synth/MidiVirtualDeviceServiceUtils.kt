package net.raltenix.midi_looper.synth

import android.app.Activity
import org.xmlpull.v1.XmlPullParser

object MidiVirtualDeviceServiceUtils {
    /**
     * Returns the name attribute of every <device> in a MIDI device service XML (the file the
     * manifest gives as android.media.midi.MidiDeviceService meta-data).
     */
    fun getAppMidiServiceDevicesNames(activity: Activity, xmlResId: Int): List<String> {
        val names = ArrayList<String>()
        val parser = activity.resources.getXml(xmlResId)
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "device") {
                parser.getAttributeValue(null, "name")?.let { names.add(it) }
            }
        }
        parser.close()
        return names
    }
}
