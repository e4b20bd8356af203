/*
 * Reads and writes MIDI projects stored as zip archives that hold one JSON-serialized MidiProject,
 * and builds fresh projects in memory. The three loaders share one pattern. Each opens a
 * ZipInputStream and streams every non-directory entry whose name contains "." plus the project
 * extension string, or ends in ".json", into extract.tmp in the external files dir. It then closes
 * the zip and parses that temp file with Gson. saveProject does the reverse, writing a single
 * "project.json" entry. The auto-save slot is current_project.zip in the internal files dir:
 * autoSaveActiveProject writes it, getLastOpenedProject reads it, and default shared preferences
 * keep the user-facing path alongside it.
 */
package net.raltenix.midi_looper.model

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import kotlin.text.Charsets

import net.raltenix.midi_looper.R
import net.raltenix.midi_looper.utils.FilesUtils
import net.raltenix.midi_project.MidiProject

object MainActivityViewModelProjectUtils {
    /**
     * Copies the bundled default project to the files dir and loads it.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun getDefaultProject(context: Context?): MidiProject? {
        // Stays null, and null is returned, when context or its files dir is null, when the zip
        // can't be read, or when no entry matches.
        var newMidiProject: MidiProject? = null
        val filesPath = context?.filesDir?.path
        if (context != null && filesPath != null) {
            val defaultProjectPath = filesPath + "/project_default.sfdr"
            // The copy runs on every call before the zip is opened, so extraction always reads
            // whatever copyRawToPath leaves at defaultProjectPath.
            FilesUtils.copyRawToPath(context, R.raw.project_default, defaultProjectPath)
            val defaultProjectZipFile = File(defaultProjectPath)
            var extractedFile: File? = null
            var zis: ZipInputStream? = null
            try {
                zis = ZipInputStream(
                    BufferedInputStream(FileInputStream(defaultProjectZipFile))
                )
                var zipEntry: ZipEntry? = null
                val data = ByteArray(8192)
                var count: Int
                // nextEntry positions the stream at the start of the next entry's data, so the
                // read loop below only sees bytes of the current entry.
                while ((zis.nextEntry.also { zipEntry = it }) != null) {
                    if (!zipEntry!!.isDirectory) {
                        val externalFilesDir = context.getExternalFilesDir(null)
                        // only project / json entries are extracted, others are skipped
                        if (zipEntry!!.name.contains("." + context.getString(R.string.project_file_extension)) ||
                            zipEntry!!.name.endsWith(".json")
                        ) {
                            // Every matching entry goes to the same temp name, so if the archive
                            // holds several, each overwrites the previous one and only the final
                            // one is parsed.
                            extractedFile = File(externalFilesDir, "extract.tmp")
                            val fos = FileOutputStream(extractedFile)
                            try {
                                // read returns -1 at the end of the current entry, which ends the
                                // copy; a 20000-byte entry is copied as 8192, 8192 and 3616 bytes.
                                while ((zis.read(data).also { count = it }) > 0) {
                                    fos.write(data, 0, count)
                                }
                            } finally {
                                fos.close()
                            }
                        }
                    }
                }
            } catch (ioe: IOException) {
                // A missing or corrupt archive lands here, including FileNotFoundException from
                // opening the copy; the error is logged and the method continues, parsing only if
                // a temp file was already written.
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadZipProject IOException: " + Arrays.toString(ioe.stackTrace)
                )
                ioe.printStackTrace()
            } catch (ise: IllegalStateException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::loadZipProject IllegalStateException: " + Arrays.toString(ise.stackTrace)
                )
                ise.printStackTrace()
            } finally {
                // Closing here, before parsing, releases the archive whether the loop finished or
                // threw.
                zis?.close()
            }
            // extractedFile is set only once a matching entry has been found and written.
            if (extractedFile != null && extractedFile.exists()) {
                val reader = FileReader(extractedFile)
                val gson = Gson()
                // use closes the reader even if Gson throws; JsonSyntaxException is not caught in
                // this method and reaches the caller.
                newMidiProject = reader.use { gson.fromJson(it, MidiProject::class.java) }
                // The temp file is removed after a successful parse; a failed delete is only
                // logged.
                if (!extractedFile.delete()) {
                    Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::loadZipProject temp file not deleted: " + extractedFile.path)
                }
            }
        }
        return newMidiProject
    }

    /**
     * Loads the auto-saved project from the files dir.
     *
     * @throws FileNotFoundException
     */
    @Throws(FileNotFoundException::class)
    fun getLastOpenedProject(context: Context?): MidiProject? {

        // Null when context is null, current_project.zip is absent or unreadable, no entry
        // matches, or the JSON doesn't parse.
        var newMidiProject: MidiProject? = null

        val filesDir = context?.filesDir

        if (context != null && filesDir != null) {

            var extractedFile: File? = null

            // Same file autoSaveActiveProject writes, so this reads back the most recent
            // auto-save.
            val projectFile = File(filesDir, "current_project.zip")

            var zis: ZipInputStream? = null
            try {
                // Opening inside try means a missing current_project.zip raises
                // FileNotFoundException into the IOException catch below rather than out of the
                // method.
                zis = ZipInputStream(
                    BufferedInputStream(FileInputStream(projectFile))
                )
                var zipEntry: ZipEntry? = null
                val data = ByteArray(8192)
                var count: Int
                // Extraction mirrors getDefaultProject: matching entries stream into extract.tmp
                // in 8192-byte chunks, and the last match wins.
                while ((zis.nextEntry.also { zipEntry = it }) != null) {
                    if (!zipEntry!!.isDirectory) {
                        val externalFilesDir = context.getExternalFilesDir(null)
                        // only project / json entries are extracted, others are skipped
                        if (zipEntry!!.name.contains("." + context.getString(R.string.project_file_extension)) ||
                            zipEntry!!.name.endsWith(".json")
                        ) {
                            extractedFile = File(externalFilesDir, "extract.tmp")
                            val fos = FileOutputStream(extractedFile)
                            try {
                                while ((zis.read(data).also { count = it }) > 0) {
                                    fos.write(data, 0, count)
                                }
                            } finally {
                                fos.close()
                            }
                        }
                    }
                }
            } catch (ioe: IOException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject IOException: " + Arrays.toString(ioe.stackTrace)
                )
                ioe.printStackTrace()
            } catch (ise: IllegalStateException) {
                Log.e(
                    "Volcano",
                    "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject IllegalStateException: " + Arrays.toString(ise.stackTrace)
                )
                ise.printStackTrace()
            } finally {
                zis?.close()
            }

            // On success the temp file is left in place and is overwritten by the next extraction;
            // it is deleted only when parsing fails.
            if (extractedFile != null && extractedFile.exists()) {
                val reader = FileReader(extractedFile)
                val gson = Gson()
                try {
                    newMidiProject = reader.use { gson.fromJson(it, MidiProject::class.java) }
                } catch (e: JsonSyntaxException) {
                    // A malformed auto-save is logged and its temp file removed, so the caller
                    // gets null rather than an exception.
                    Log.e("Volcano", "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject JsonSyntaxException: ${e.message}")
                    if (!extractedFile.delete()) {
                        Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::getLastOpenedProject temp file not deleted: " + extractedFile.path)
                    }
                    newMidiProject = null
                }
            }
        }

        return newMidiProject

    }

    /**
     *
     * @return String last opened/saved project path from preferences
     */
    fun getLastOpenedProjectUserFilePath(context: Context?): String? {
        // Reads the path stored under the auto-save user path key by autoSaveActiveProject or
        // saveProject; returns null when none was stored.
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return defaultSharedPreferences.getString(context?.getString(R.string.prefs_auto_save_active_project_user_file_path), null)
    }

    /**
     *
     * @param project MidiProject
     * @param midiProjectUserFilePath user file path stored in preferences
     * @param fromUser Boolean passed on to [saveProject]
     * @return whether the project was saved
     */
    fun autoSaveActiveProject(context: Context?, project: MidiProject?, midiProjectUserFilePath: String?, fromUser: Boolean): Boolean {

        Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::saveActiveProject midiProjectUserFilePath: $midiProjectUserFilePath")

        var success = false

        if (context != null && project != null) {
            // Writes to the fixed auto-save slot, not to the user's file; fromUser is forwarded,
            // so saveProject may also record that slot's path in preferences.
            success = saveProject(
                context,
                project, File(context.filesDir, "current_project.zip"),
                setAsCurrentEditProject = false,
                fromUser = fromUser
            )
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = defaultSharedPreferences.edit()
            // This put follows any write made inside saveProject, so the key ends as
            // midiProjectUserFilePath; it runs even when the save failed, and a null path removes
            // the key, as putString with null does.
            editor.putString(context.getString(R.string.prefs_auto_save_active_project_user_file_path), midiProjectUserFilePath)
            editor.apply()
        }

        // False when context or project is null or the zip write failed.
        return success

    }

    /**
     *
     * @return MidiProject new default midi project
     */
    fun getNewProject(context: Context?): MidiProject? {
        // Track 0 and the two tracks added below all get channel -1 and an empty label.
        val newMidiProject = MidiProject()
        newMidiProject.getTrack(0).channelNumber = -1
        newMidiProject.getTrack(0).label = ""
        newMidiProject.addTrack(-1, "")
        newMidiProject.addTrack(-1, "")
        // Channels 0 to 8 get the same arguments except the last, which is the channel number
        // times 8 (channel 3 gets 24, channel 8 gets 64); channel 9 instead passes 128 as the
        // fourth argument and 0 as the last.
        newMidiProject.setChannelProgram(0, null, 0, 0, 0)
        newMidiProject.setChannelProgram(1, null, 0, 0, 8)
        newMidiProject.setChannelProgram(2, null, 0, 0, 16)
        newMidiProject.setChannelProgram(3, null, 0, 0, 24)
        newMidiProject.setChannelProgram(4, null, 0, 0, 32)
        newMidiProject.setChannelProgram(5, null, 0, 0, 40)
        newMidiProject.setChannelProgram(6, null, 0, 0, 48)
        newMidiProject.setChannelProgram(7, null, 0, 0, 56)
        newMidiProject.setChannelProgram(8, null, 0, 0, 64)
        newMidiProject.setChannelProgram(9, null, 0, 128, 0)
        val sequence = newMidiProject.getSequence(0)
        // The safe call skips the label if getSequence returns null; the bar count is then set by
        // index on sequence 0 either way.
        sequence?.label = ""
        newMidiProject.setSequenceNumberOfBars(0, 2)
        // The toast is shown every time a project is built, before it is returned.
        Toast.makeText(context, context?.getString(R.string.project_created), Toast.LENGTH_SHORT).show()
        return newMidiProject
    }

    /**
     * Extracts and loads a project from a zip file.
     */
    fun getProject(context: Context?, projectZipFile: File): MidiProject? {

        // Null when the archive can't be read, holds no matching entry, or its JSON doesn't parse;
        // unlike getDefaultProject, this loader catches JsonSyntaxException itself.
        var newMidiProject: MidiProject? = null

        var extractedFile: File? = null

        var zis: ZipInputStream? = null
        try {
            zis = ZipInputStream(
                BufferedInputStream(FileInputStream(projectZipFile))
            )
            var zipEntry: ZipEntry? = null
            val data = ByteArray(8192)
            var count: Int
            // Same extraction as the other loaders: 8192-byte chunks into extract.tmp, with the
            // last matching entry winning.
            while ((zis.nextEntry.also { zipEntry = it }) != null) {
                if (!zipEntry!!.isDirectory) {
                    val externalFilesDir = context?.getExternalFilesDir(null)
                    // only project / json entries are extracted, others are skipped
                    if (zipEntry!!.name.contains("." + context?.getString(R.string.project_file_extension)) ||
                        zipEntry!!.name.endsWith(".json")
                    ) {
                        extractedFile = File(externalFilesDir, "extract.tmp")
                        val fos = FileOutputStream(extractedFile)
                        try {
                            while ((zis.read(data).also { count = it }) > 0) {
                                fos.write(data, 0, count)
                            }
                        } finally {
                            fos.close()
                        }
                    }
                }
            }
        } catch (ioe: IOException) {
            Log.e("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() IOException: " + Arrays.toString(ioe.stackTrace))
            ioe.printStackTrace()
        } catch (ise: IllegalStateException) {
            Log.e("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() IllegalStateException: " + Arrays.toString(ise.stackTrace))
            ise.printStackTrace()
        } finally {
            zis?.close()
        }

        // The temp file is deleted after a successful parse; on a parse failure it stays until the
        // next extraction overwrites it.
        if (extractedFile != null && extractedFile.exists()) {

            val reader = FileReader(extractedFile)
            val gson = Gson()

            try {

                newMidiProject = reader.use { gson.fromJson(it, MidiProject::class.java) }

                if (!extractedFile.delete()) {
                    Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() temp file not deleted: " + extractedFile.path)
                }

            } catch (e: JsonSyntaxException) {
                Log.e("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: $e")
                Log.e("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() JsonSyntaxException: ${e.message}")
                newMidiProject = null
            }

        } else {
            // extractedFile is null when no entry matched or the archive could not be opened; the
            // other branch means the temp file no longer existed after extraction.
            if (extractedFile == null) {
                Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() projectFile is null: " + projectZipFile.path)
            } else {
                Log.d("Volcano", "Volcano MainActivityViewModelProjectUtils::getProject() projectFile not exists(): " + projectZipFile.path)
            }
        }

        return newMidiProject

    }

    /**
     *
     * @param project MidiProject
     * @param file File to save project to
     * @param setAsCurrentEditProject Boolean
     * @param fromUser Boolean to store the saved path in preferences
     * @return whether the project was saved
     */
    fun saveProject(context: Context?, project: MidiProject?, file: File, setAsCurrentEditProject: Boolean, fromUser: Boolean): Boolean {

        // Chunk size shared by the BufferedInputStream and each read below.
        val buf = ByteArray(2048)

        var success = false

        var out: ZipOutputStream?
        var fos: FileOutputStream? = null

        // A null project writes nothing and returns false.
        if (project != null) {
            try {

                val gson = Gson()
                // Serialization happens before the output file is opened, so a Gson failure leaves
                // any existing file untouched.
                val jsonProject: String = gson.toJson(project)

                // FileOutputStream truncates any existing file at this path, so an earlier project
                // there is replaced.
                fos = FileOutputStream(file.path)

                out = ZipOutputStream(
                    BufferedOutputStream(
                        fos
                    )
                )

                // The JSON is encoded as UTF-8 and copied into the entry in 2048-byte chunks; a
                // 5000-byte JSON is written as 2048, 2048 and 904 bytes before read returns -1.
                val `in`: InputStream = ByteArrayInputStream(jsonProject.toByteArray(Charsets.UTF_8))
                val origin = BufferedInputStream(`in`, 2048) // buffer.length=2048

                // json is written as a single zip entry
                val entry = ZipEntry("project.json")
                out.putNextEntry(entry)

                var count: Int
                while (origin.read(buf, 0, 2048).also { count = it } != -1) {
                    out.write(buf, 0, count)
                }

                // close & flush
                origin.close()
                // Closing the ZipOutputStream finishes the entry, writes the archive's central
                // directory and closes the wrapped streams, so the file is complete only after
                // this line.
                out.close()

                // Only a user save records file.path, under both the auto-save user path key and
                // the last-loaded path key; these lines are reached only when the write above
                // threw nothing.
                if (fromUser) {
                    val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = defaultSharedPreferences.edit()
                    editor.putString(context?.getString(R.string.prefs_auto_save_active_project_user_file_path), file.path)
                    editor.putString(context?.getString(R.string.prefs_last_loaded_project_path), file.path)
                    editor.apply()
                }

                // Reached only if every step above completed without IOException.
                success = true

            } catch (e: IOException) {
                Log.d("Volcano",
                    "Volcano MainActivityViewModelProjectUtils::saveProject IOException: " + Log.getStackTraceString(e)
                )
                e.printStackTrace()
            } finally {
                // Closes the file stream when an IOException skipped out.close(); on the normal
                // path it is already closed, and closing it again has no effect.
                fos?.close()
            }
        }

        return success

    }

}
