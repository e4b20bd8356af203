/*
 * Prepares the app's files at launch: init records an install version once, then copies a bundled
 * sound font and a bundled catalog archive into the app's external files directory, unzipping the
 * catalog into a catalog folder. Each copy is skipped when the file already on disk has the same
 * size as the raw resource. The catalog unzip outcome is stored in default shared preferences, and
 * init reports success only if both steps succeed.
 */
package net.raltenix.midi_looper.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import net.raltenix.midi_looper.MainActivity
import net.raltenix.midi_looper.R
import java.io.File
import java.io.IOException

object MainActivityInitUtils {

    /**
     * Copies the raw resource to the sound-font path only when its size differs from the file
     * already there, for example when the file is missing or the resource has changed; equal sizes
     * count as success. Returns false when there is no activity, no external files directory, or
     * the copy throws.
     */
    private fun copyDefaultSoundFont(activity: Activity?, resourceId: Int) : Boolean
    {
        if (activity != null) {
            val soundFontPath = getDefaultSoundFontPath(activity)
            if (soundFontPath != null) {
                val fileSize = FilesUtils.getSize(soundFontPath)
                val resourceSize = FilesUtils.getResourceSize(activity, resourceId)
                val copy: Boolean = resourceSize != fileSize
                var result = false
                if (copy) {
                    try {
                        result = FilesUtils.copyRawToPath(activity, resourceId, soundFontPath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else
                    result = true
                return result
            }
        }

        return false
    }

    /**
     * Refreshes the catalog folder from a zipped raw resource and records whether the unzip
     * worked. Returns false only for a null activity or a failed unzip.
     */
    private fun copyLocalCatalog(activity: Activity?, resourceId: Int) : Boolean
    {
        var result = true
        if (activity != null) {
            var prefsCatalogWellUnzipped = true
            val catalogDirDstPath = activity.getExternalFilesDir(null).toString() + "/catalog"
            val catalogDir = File(catalogDirDstPath)
            val catalogDirExists = catalogDir.exists()
            val catalogDirCreated = if (!catalogDirExists) catalogDir.mkdirs() else catalogDirExists

            if (catalogDirCreated) {
                val catalogFileDstPath = activity.getExternalFilesDir(null).toString() + "/catalog.zip"
                val catalogFileSize = FilesUtils.getSize(catalogFileDstPath)
                val resourceSize = FilesUtils.getResourceSize(activity, resourceId)
                var copyRaw =  resourceSize != catalogFileSize
                if (catalogDir.exists() && catalogDir.isDirectory) {
                    val list = catalogDir.listFiles()
                    // An empty catalog folder forces a fresh unzip even when the zip on disk
                    // matches the resource, so deleted catalog files get restored.
                    if (list.isEmpty())
                        copyRaw = true
                }

                val catalogDstFile = File(catalogFileDstPath)

                if (copyRaw) {
                    Log.d("Volcano", "Volcano MainActivityInitUtils::copyLocalCatalog START UNZIPPING")
                    var copy = true
                    // The old zip is deleted before copying. If deletion fails, the copy is
                    // skipped and the existing zip is unzipped instead. The copy's own result is
                    // ignored, so only the unzip decides the outcome.
                    if (catalogDstFile.exists()) {
                        if (!catalogDstFile.delete())
                            copy = false
                    }
                    if (copy) {
                        try {
                            FilesUtils.copyRawToPath(activity, resourceId, catalogFileDstPath)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    prefsCatalogWellUnzipped = FilesUtils.unzip(catalogFileDstPath, catalogDirDstPath)
                    result = prefsCatalogWellUnzipped
                }

                // Written whenever the folder exists; the value stays true when no unzip was
                // needed.
                val prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit()
                prefsEditor.putBoolean(activity.getString(R.string.prefs_catalog_well_unzipped), prefsCatalogWellUnzipped)
                prefsEditor.apply()
            }
            else
            {
                Log.e("Volcano", "Volcano MainActivityInitUtils::copyLocalCatalog catalogDir NOT EXISTS: $catalogDirExists, catalogDirDstPath: ${catalogDir.path}")
            }
        }
        else
            result = false

        return result
    }

    private fun saveAppInstallVersion(activity: MainActivity?) {
        if (activity != null) {
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

            // Written only when the key is absent, so the value stored on the first launch is kept
            // on every later launch.
            if (!defaultSharedPreferences.contains(activity.getString(R.string.prefs_install_version))) {
                val installVersion = 12
                val defaultSharedPreferencesEditor = defaultSharedPreferences.edit()
                defaultSharedPreferencesEditor.putInt(activity.getString(R.string.prefs_install_version), installVersion)
                defaultSharedPreferencesEditor.apply()
            }
        }
    }

    /**
     * Prefers the external files directory and falls back to the internal filesDir when it is
     * missing; returns null only when activity is null.
     */
    fun getAppDir(activity: MainActivity?): File? {
        val appDir = activity?.getExternalFilesDir(null)

        return if (appDir == null || !appDir.exists()) {
            activity?.filesDir
        } else appDir

    }

    /**
     * Unlike getAppDir, this has no internal-storage fallback: a missing external directory yields
     * null, which makes copyDefaultSoundFont fail.
     */
    fun getDefaultSoundFontPath(context: Context?): String? {
        if (context == null)
            return null

        val appDir = context.getExternalFilesDir(null)
        return if (appDir != null && appDir.exists()) {
            appDir.path + "/" + context.getString(R.string.default_soundfont_file_name)
        } else
            null
    }

    fun init(activity: MainActivity?) : Boolean {

        saveAppInstallVersion(activity)
        // Both results are computed before they are combined, so the catalog is still copied when
        // the sound font copy fails.
        val resultCopyDefaultSoundFont = copyDefaultSoundFont(activity, R.raw.default_soundfont)
        val resultCopyLocalCatalog = copyLocalCatalog(activity, R.raw.catalog)

        return resultCopyLocalCatalog && resultCopyDefaultSoundFont
    }
}
