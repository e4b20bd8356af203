/*
 * Copies raw resources to disk, measures resources and files, trims extensions, clears directories
 * and extracts zip archives. Clearing a directory runs through a private recursive delete that
 * removes children before their parent, and unzip uses it to empty the destination before
 * extracting. Extraction reads the archive twice: a first pass creates directory entries and a
 * second writes file entries. Both passes resolve each entry against the destination and skip any
 * whose canonical path falls outside it. Failures mostly show up as return values, with -1 for
 * sizes and false from unzip, rather than as exceptions.
 */
package net.raltenix.midi_looper.utils

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object FilesUtils {
    /**
     * Works depth first so each directory is emptied before its own delete, because a non-empty
     * directory cannot be deleted; the returned value reflects only the top path, not its
     * children.
     */
    private fun deleteFilesRec(path: String): Boolean { //Delete all files in path recursively
        val file = File(path)
        if (file.isDirectory) {
            // listFiles gives null when listing fails, and the safe call then skips the children.
            file.listFiles()?.forEach { deleteFilesRec(it.path) }
        }
        return file.delete()
    }

    @Throws(IOException::class)
    fun copyRawToPath(context: Context?, id: Int, dstPath: String): Boolean { //Copy raw file to path
        //Get access to files, open an input stream to read it
        val inputStream: InputStream? = context?.resources?.openRawResource(id)
        // With a null context nothing is copied, yet true is still returned.
        if (inputStream != null) {

            var outputStream: FileOutputStream? = null

            //Copy file
            val buffer = ByteArray(1024)
            try {
                //Open an output stream to save copy of file
                outputStream = FileOutputStream(dstPath)
                // read returns -1 at end of stream, which ends the loop; each write uses only the
                // count just read, so a final partial buffer adds no stale bytes.
                var read = inputStream.read(buffer)
                while (read > 0) {
                    outputStream.write(buffer, 0, read)
                    read = inputStream.read(buffer)
                }
            } finally {
                // Both streams are closed whether or not the copy failed, and an IOException still
                // reaches the caller.
                inputStream.close()
                outputStream?.close()
            }
        }
        return true
    }

    fun deleteDirectoryFiles(directoryPath: String?): Boolean {
        // Access to file
        val file = File(directoryPath)
        // Only the contents are removed; the directory itself is kept, and a path that is not a
        // directory is left untouched.
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteFilesRec(it.path) }
        }
        return true
    }

    fun getResourceSize(context: Context, resourceId: Int): Long {
        val fis = context.resources.openRawResource(resourceId)

        try {
            // Returns the byte count the raw stream reports as readable without blocking, or -1 if
            // that query throws.
            return fis.available().toLong()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            fis.close()
        }
        return -1
    }

    fun getSize(filePath: String?): Long { //Return -1 if file not exist
        if (filePath != null) {
            val file = File(filePath)
            if (file.exists()) {
                // An existing empty file gives 0, which stays distinct from the -1 for a null or
                // missing path.
                return file.length()
            }
        }
        return -1
    }

    fun removeExtension(fileName: String?): String? {
        var name = fileName
        // Cuts at the last dot, so "take.mid.bak" gives "take.mid" and ".mid" gives an empty name;
        // one-character names and names without a dot come back unchanged.
        if (fileName != null && fileName.length > 1) {
            if (fileName.lastIndexOf(".") >= 0) {
                name = fileName.substring(0, fileName.lastIndexOf("."))
            }
        }
        return name
    }

    // True if file resolves to a location inside directory
    private fun isInsideDirectory(file: File, directory: File): Boolean {
        // The appended separator stops a sibling such as /out2 from matching /out and rejects the
        // directory itself; canonical paths resolve entries like "../x" before the check.
        return file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
    }

    fun unzip(filePath: String?, dstDirectoryPath: String?): Boolean {
        Log.d("Volcano", "Volcano FilesUtils::unzip filePath: $filePath")
        Log.d("Volcano", "Volcano FilesUtils::unzip dstDirectoryPath: $dstDirectoryPath")
        var returnValue = false
        //Instanciate source zip file
        val zipFile = File(filePath)

        //Instanciate destination path
        val zipPath = File(dstDirectoryPath)

        //Check if zip path exists
        if (zipPath.exists()) {
            //clear local files
            deleteDirectoryFiles(zipPath.path)

            //Create directory and subdirectory
            var didItWork = true
            var zin: ZipInputStream? = null
            try {
                zin = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
                var entry = zin.getNextEntry()
                while (entry != null) {
                    // First pass: only directory entries that stay inside the destination are
                    // created.
                    if (entry.isDirectory && isInsideDirectory(File(zipPath, entry.name), zipPath)) {
                        Log.d("Volcano", "Volcano FilesUtils::unzip mkdirs: " + entry.name + " in " + zipPath)
                        File(zipPath, entry.name).mkdirs()
                    }
                    entry = zin.getNextEntry()
                }
            } catch (e: FileNotFoundException) {
                Log.d("Volcano", "Volcano FilesUtils::unzip FileNotFoundException")
                e.printStackTrace()
                // The failure is remembered, so the final result is false even if the second pass
                // succeeds.
                didItWork = false
            } catch (e: IOException) {
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog IOException")
                e.printStackTrace()
                didItWork = false
            } finally {
                zin?.close()
            }

            //Extract files
            try {
                // The second pass reopens the archive from the start because the first stream was
                // read through and closed.
                zin = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
                var entry = zin.getNextEntry()
                val buffer = ByteArray(8192)
                var c: Int
                while (entry != null) {
                    if (!entry.isDirectory) {
                        val unzipFile = File(zipPath, entry.name)

                        //Skip entries that would be written outside the destination directory
                        if (isInsideDirectory(unzipFile, zipPath)) {
                            //create directory if necessary, directory will be create in above loop
                            val parentDirectory = if (entry.isDirectory) unzipFile else unzipFile.parentFile
                            // Creates parent folders for files whose directory had no entry of its
                            // own in the archive.
                            if (!parentDirectory.exists()) {
                                parentDirectory.mkdirs()
                            }
                            val out = FileOutputStream(unzipFile)
                            try {
                                // read on the zip stream returns -1 at the end of the current
                                // entry, not of the archive, so each file gets only its own bytes.
                                c = zin.read(buffer)
                                while (c != -1) {
                                    out.write(buffer, 0, c)
                                    c = zin.read(buffer)
                                }
                            } finally {
                                out.close()
                            }
                        }
                    }
                    entry = zin.getNextEntry()
                }
                // Reached only when the whole second pass finished without an exception, so true
                // needs both passes to succeed.
                returnValue = didItWork
            } catch (e: FileNotFoundException) {
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog FileNotFoundException")
                e.printStackTrace()
            } catch (e: IOException) {
                Log.d("Volcano", "Volcano FilesUtils::copyLocalCatalog IOException")
                e.printStackTrace()
            } finally {
                zin?.close()
            }
        }

        return returnValue
    }
}
