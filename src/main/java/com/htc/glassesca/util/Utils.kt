package com.htc.glassesca.util

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.htc.viveglass.sdk.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Utils {
    private const val LOG_TAG = "Utils"
    private const val TAG = "EagleCA"
    private val targetDir = "DCIM/VIVE Connect"

    private fun addVideoToMediaStore(context: Context, image: String, fileName: String, type: String): String {
        val values = ContentValues()
        val resolver = context.contentResolver

        values.put(MediaStore.Video.Media.RELATIVE_PATH, targetDir)
        values.put(MediaStore.Video.Media.TITLE, fileName)
        values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Video.Media.MIME_TYPE, type)
        // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, hence the /1000 only here.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis()/1000)
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
        // IS_PENDING = 1 hides the entry from other apps until the bytes are written; it must be
        // reset to 0 afterwards or the file stays invisible.
        values.put(MediaStore.Video.Media.IS_PENDING, 1)

        // Uses the primary external volume explicitly; RELATIVE_PATH and IS_PENDING require API 29
        // or later.
        val collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

        val snapCaptureUri = resolver.insert(collection, values)

        if(snapCaptureUri != null) {

            try {
                // Any failure while copying removes the partly written entry and returns the same
                // "null" text as a failed insert.
                resolver.openFileDescriptor(snapCaptureUri, "w")!!.use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use { output ->
                val file = File(image)
                FileInputStream(file).use { fileStream ->
                val bufferSize = 8192
                val buffer = ByteArray(bufferSize)
                var len = 0
                // read() returns -1 at end of stream, so "> 0" stops there; a 0-byte read would
                // also end the copy early.
                while (fileStream.read(buffer).also { len = it } > 0) {
                    output.write(buffer, 0, len)
                }
                }
                }
                }
            } catch ( e: java.lang.Exception) {
                e.printStackTrace()
                resolver.delete(snapCaptureUri, null, null)
                return "null"
            }
            // Clear the pending flag so the entry becomes visible
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(snapCaptureUri, values, null, null)

        }
        // String template of a nullable URI: when insert fails this returns the text "null", not a
        // null reference, unlike the image path which returns a real null.
        return "$snapCaptureUri"


    }
    /**
     * Copies the file at the given path into the MediaStore under the target directory.
     * Videos go to the video collection, everything else to the image collection.
     *
     * @param filePath Path of the file to copy
     * @param fileName Display name of the new media entry
     * @return The content URI of the new entry as a string, or null if it could not be created
     */
    @Throws(IOException::class)
    fun saveFileToMediaStore(context: Context, filePath: String, fileName: String): String? {
        // The extension comes from the path string, so a path without a recognised extension
        // yields an empty MIME type and falls into the image branch.
        var ext  = File(filePath).extension
        val type: String = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: ""

        // Only a MIME type starting with "video" goes to the video collection; audio and unknown
        // types are stored as images.
        if (type.startsWith("video")) {
            return addVideoToMediaStore(context, filePath, fileName, type).takeIf { it != "null" }
        } else {
            val resolver = context.contentResolver
            // One timestamp feeds both date columns so they agree, e.g. now = 1700000000123 gives
            // DATE_ADDED 1700000000 and DATE_TAKEN 1700000000123.
            val now  = System.currentTimeMillis()

            Log.d(LOG_TAG, "mimeType: ${type}")
            val snapCaptureCV = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, type)
                put(MediaStore.Images.Media.DATE_ADDED, now/1000)
                put(MediaStore.Images.Media.DATE_TAKEN, now)
                put(MediaStore.Images.Media.RELATIVE_PATH, targetDir)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }

            val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI // Store media in an external shared collection (like Camera)

            val snapCaptureUri = resolver.insert(collection, snapCaptureCV)

            if (snapCaptureUri != null) {
                // openOutputStream may return null; then nothing is copied and the input stream is
                // never closed, but the entry is still un-pended and returned.
                val outputStream = resolver.openOutputStream(snapCaptureUri)
                // Opened after the insert, so a missing source file throws FileNotFoundException
                // after the output stream is closed and the empty entry is removed.
                val inputStream = try {
                    FileInputStream(filePath)
                } catch (e: IOException) {
                    outputStream?.close()
                    resolver.delete(snapCaptureUri, null, null)
                    throw e
                }
                // Copy the file's bytes into the new media entry
                outputStream?.use { outputStream ->
                    inputStream.use { inputStream ->
                        inputStream.copyTo(outputStream, 1024)
                    }
                }

                // Set the isPending flag back to false so other apps can use the file
                snapCaptureCV.clear()
                snapCaptureCV.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(snapCaptureUri, snapCaptureCV, null, null)
            }
            return snapCaptureUri?.toString()
        }

    }

    /**
     * Gets the folder named after the app inside the public Pictures directory.
     * Creates the directory if it doesn't exist.
     *
     * @return The folder
     */
    @Throws(IOException::class)
    fun getMediaFolderPath(context: Context): File {
        val state = Environment.getExternalStorageState()
        if (Environment.MEDIA_MOUNTED == state) {
            val appInfo = context.applicationInfo
            val pm = context.packageManager
            val appName = appInfo.loadLabel(pm).toString()
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName)
            if(dir.exists()) return dir
            else {
                if(!dir.mkdirs()){
                    throw IOException("Failed to create directory")
                } else return dir
            }
        } else {
            throw IOException("External storage is not mounted")
        }
    }

    /**
     * Converts a file path to a content URI for file sharing.
     * If that fails, the path is parsed as a URI instead.
     *
     * @param filePath The file path or content URI
     * @return The content URI for the file
     */
    fun getContentUri(context: Context, filePath: String): Uri {
        // getUriForFile throws IllegalArgumentException when the file is outside the paths the
        // provider is configured for; the fallback below handles that and strings that are already
        // URIs.
        return try {
            val file = File(filePath)
            // The authority must match the provider declared in the manifest as
            // "<packageName>.provider".
            FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to get content URI for path: $filePath")
            Uri.parse(filePath) // Return as is if it's already a content URI
        }
    }

    fun zipFile(context: Context, filesToZip: List<File>, zipFileName: String = "attachment.zip"): File? {
        // Written into internal storage; an existing file with the same name is overwritten.
        val outputFile = File(context.filesDir, zipFileName)

        return try {
            FileOutputStream(outputFile).use { fos ->
                ZipOutputStream(BufferedOutputStream(fos)).use { zipOut ->
                    for (file in filesToZip) {
                        // Missing files are skipped silently, so the result can be an empty
                        // archive when none exist.
                        if (!file.exists()) continue

                        FileInputStream(file).use { fis ->
                            BufferedInputStream(fis).use { bis ->
                                val entry = ZipEntry(file.name)
                                zipOut.putNextEntry(entry)

                                val buffer = ByteArray(1024)
                                var bytesRead: Int
                                while (bis.read(buffer).also { bytesRead = it } != -1) {
                                    zipOut.write(buffer, 0, bytesRead)
                                }
                                zipOut.closeEntry()
                            }
                        }
                    }
                }
            }
            outputFile // return the zip file
        } catch (e: Exception) {
            Log.d(LOG_TAG, "cannot zip files ${e.message}")
            null // return null on failure
        }
    }

    /**
     * Gets the cache directory for temporary file storage.
     * This directory is automatically cleaned up by the system when storage is low.
     *
     * @param context Application context
     * @return Cache directory file object
     */
    fun getCacheDirectory(context: Context): File {
        return context.cacheDir!!
    }

    @Throws(NoSuchAlgorithmException::class)
    fun hash(text: String): String {
        // Uses the platform default charset, UTF-8 on Android.
        val bytes = text.toByteArray()
        val digest = MessageDigest.getInstance("SHA-256")
        val md = digest.digest(bytes)
        var hash = ""
        for (i in md.indices) {
            // Each byte becomes two lowercase hex digits, giving a 64-character string for
            // SHA-256.
            hash += "%02x".format(md[i])
        }
        return hash
    }


    /**
     * Detects if the device is a MediaTek (MTK) device.
     *
     * Checks:
     * - System properties like ro.mediatek.platform, ro.vendor.mediatek.platform
     * - Build.HARDWARE / Build.BOARD / Build.BRAND / Build.MANUFACTURER
     *
     * @return true if the device is MTK, false otherwise
     */
    fun isMtkDevice(): Boolean {
        return isMediatekBySystemProperty() || isMediatekByBuildInfo()
    }
    /**
     * Detects if the device is a Samsung device.
     *
     * Checks:
     * - ro.product.manufacturer / ro.product.brand and their vendor and system variants
     * - Build.MANUFACTURER / Build.BRAND / Build.PRODUCT / Build.MODEL / Build.DEVICE
     *
     * @return true if the device is Samsung, false otherwise
     */
    fun isSamsungDevice(): Boolean {
        return isSamsungBySystemProperty() || isSamsungByBuildInfo()
    }

    /**
     * Gets a system property value.
     *
     * @param key The property key
     * @param defaultValue Default value if property is not found
     * @return The property value or default value
     */
    private fun getSystemProperty(key: String, defaultValue: String = ""): String {
        return try {
            // SystemProperties is a hidden API reached by reflection; if it is unavailable or
            // blocked the default is returned, so detection falls back to Build fields.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
            getMethod.invoke(null, key, defaultValue) as String
        } catch (e: Exception) {
            defaultValue
        }
    }

    /**
     * Checks if device is MediaTek by system properties.
     *
     * @return true if MediaTek is detected
     */
    private fun isMediatekBySystemProperty(): Boolean {
        val platformProps = listOf(
            getSystemProperty("ro.vendor.mediatek.platform"),
            getSystemProperty("ro.mediatek.platform"),
            getSystemProperty("ro.board.platform"),
            getSystemProperty("ro.hardware")
        )
        // Any value starting with "mt" counts, e.g. "mt6789"; an empty property never matches.
        return platformProps.any { it.lowercase().startsWith("mt") }
    }

    /**
     * Checks if device is MediaTek by Build information.
     *
     * @return true if MediaTek is detected
     */
    private fun isMediatekByBuildInfo(): Boolean {
        val buildFields = listOf(
            Build.HARDWARE,
            Build.BOARD,
            Build.BRAND,
            Build.MANUFACTURER
        )
        return buildFields.any { field ->
            field?.lowercase()?.startsWith("mt") == true
        }
    }

    /**
     * Checks if device is Samsung by system properties.
     */
    private fun isSamsungBySystemProperty(): Boolean {
        val manufacturer = listOf(
            getSystemProperty("ro.product.manufacturer"),
            getSystemProperty("ro.product.brand"),
            getSystemProperty("ro.product.vendor.manufacturer"),
            getSystemProperty("ro.product.vendor.brand"),
            getSystemProperty("ro.product.system.manufacturer"),
            getSystemProperty("ro.product.system.brand"),
            getSystemProperty("ro.vendor.product.manufacturer"),
            getSystemProperty("ro.vendor.product.brand")
        )
        // Exact, case-insensitive match, so "Samsung" matches but "samsung electronics" does not.
        return manufacturer.any { it.lowercase() == "samsung" }
    }

    /**
     * Checks if device is Samsung by Build information.
     */
    private fun isSamsungByBuildInfo(): Boolean {
        val fields = listOf(
            Build.MANUFACTURER,
            Build.BRAND,
            Build.PRODUCT,
            Build.MODEL,
            Build.DEVICE
        )
        return fields.any { field ->
            val v = field?.lowercase() ?: return@any false
            // The "sm-" prefix catches Samsung model numbers where the manufacturer field is
            // missing.
            v.contains("samsung") || v.startsWith("sm-") // 常見型號前綴 SM-Gxxx / SM-Sxxx / SM-Nxxx 等
        }
    }

    fun printMemory(){
        val runtime = Runtime.getRuntime()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        // Used heap is total minus free within the current VM heap, not the maximum heap.
        val usedMemoryInBytes = totalMemory - freeMemory

        val allocatedMemory = Debug.getNativeHeapAllocatedSize()

        Log.i(TAG, "VM heap: ${formatMemoeryText(runtime.totalMemory())}")
        Log.i(TAG, "VM allocated: ${formatMemoeryText(usedMemoryInBytes)}")
        Log.i(TAG, "Native allocated: ${formatMemoeryText(allocatedMemory)}")
        Log.i(TAG, "Total allocated: ${formatMemoeryText(allocatedMemory + usedMemoryInBytes)}")
        Log.i(TAG, "Native heap: ${formatMemoeryText(Debug.getNativeHeapSize())}")
    }

    private fun  formatMemoeryText(memory: Long): String {
        // Bytes to megabytes with one decimal, e.g. 5,452,595 bytes gives "5.2 MB"; formatting
        // follows the default locale, so the decimal separator can vary.
        return String.format("%.1f MB", memory * 1f / 1024 / 1024)
    }


}
