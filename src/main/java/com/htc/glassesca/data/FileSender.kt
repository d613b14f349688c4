/*
 * Sends either a file on disk or a base64 payload over a BaseConnection as one framed transfer: a
 * header, then the data in chunks, then an end tag. The chunk size depends on the connection's
 * runtime type. The end tag is created first because the header is built from it. Both send
 * methods lock on this instance, so two transfers through one sender cannot interleave their
 * frames. Any failed write or caught error ends the transfer with false, and no end tag is sent
 * after a failed data write.
 */
package com.htc.glassesca.data

import android.content.Context

import com.htc.glassesca.connection.BaseConnection
import com.htc.glassesca.connection.ble.BleConnection
import com.htc.glassesca.connection.wifi.TlsPskConnection
import com.htc.glassesca.data.DataBufferUtils.GetHeaderToSendFile
import com.htc.glassesca.data.DataBufferUtils.GetTagBytesToSendFile
import com.htc.viveglass.sdk.Log

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.Base64

class FileSender(
  private val context: Context,
  private val connection: BaseConnection
) {

  /**
   * Bytes sent per data write: 500 for BleConnection, 8192 for TlsPskConnection, and 1 MiB
   * (1048576) for any other connection.
   */
  private val readSize = when (connection) {
    is BleConnection -> {
      BLE_READ_SIZE
    }
    is TlsPskConnection -> {
      WIFI_READ_SIZE
    }
    else -> {
      MAX_READ_SIZE
    }
  }

  @Throws(IOException::class)
  fun sendFile(filePath: String, customName: String): Boolean {
    synchronized(this) {
      Log.i(
        LOG_TAG,
        "sendFile, filePath: $filePath, customName: $customName"
      )

      val file = File(filePath)
      // An empty customName falls back to the file's own name, so "" with "/x/a.bin" sends the
      // name "a.bin".
      val fileName = customName.ifEmpty {
        file.name
      }
      // File.length() returns 0 for a missing file, so the fileSize > 0 check below rejects both
      // missing and empty files.
      val fileSize = file.length()
      var readLength: Long = 0

      if (fileSize > 0) {
        Log.i(LOG_TAG, "sendFile start: $fileName, fileSize: $fileSize")
        var bis: BufferedInputStream? = null
        try {
          val endTagBytes = GetTagBytesToSendFile()
          val startTagBytes = GetHeaderToSendFile(endTagBytes, fileName, fileSize)
          // The file is opened only after the header write succeeds, so a failed header leaves
          // nothing open.
          if (connection.write(startTagBytes)) {
            bis = BufferedInputStream(Files.newInputStream(file.toPath()))
            val readBuffer = ByteArray(readSize)
            var len: Int = bis.read(readBuffer)
            Log.i(LOG_TAG, "sendFile, readBuffer size: ${readBuffer.size}")
            while (len > 0) {
              // Only the bytes read are sent, so a 1200-byte file over BLE goes out as writes of
              // 500, 500 and 200 bytes.
              if (!connection.write(readBuffer.copyOfRange(0, len))) {
                Log.i(LOG_TAG, "sendFile, write data failed")
                return false
              }
              readLength += len
              Log.d(LOG_TAG, "sendFile, len: $len, readLength: $readLength, fileSize: $fileSize")
              len = bis.read(readBuffer)
            }
            if (connection.write(endTagBytes)) {
              bis.close()
              Log.i(LOG_TAG, "sendFile end: $fileName")
              return true
            } else {
              Log.i(LOG_TAG, "sendFile, write end tag failed")
              bis.close()
              return false
            }
          } else {
            Log.i(LOG_TAG, "sendFile, write header tag failed")
          }
        } catch (e: Exception) {
          Log.i(LOG_TAG, "sendFile, error while sending file: ${e.message}")
        } finally {
          bis?.close()
        }
      } else {
        Log.i(LOG_TAG, "sendFile, file is empty or does not exist: $filePath")
        return false
      }
      // Reached after a failed header write or an exception caught above.
      return false
    }
  }

  fun sendFileData(base64Str: String, fileName: String): Boolean {
    synchronized(this) {
      Log.i(LOG_TAG, "sendFileData, fileName: $fileName, base64 length: ${base64Str.length}")

      // An empty string is rejected before anything is written to the connection.
      if (base64Str.isEmpty()) {
        Log.i(LOG_TAG, "sendFileData, base64 string is empty")
        return false
      }

      try {
        val endTagBytes = GetTagBytesToSendFile()

        // Decode to get the actual byte size of the base64 data
        val decodedSize: Long = try {
          val decoded = Base64.getDecoder().decode(base64Str)
          decoded.size.toLong()
        } catch (e: Exception) {
          Log.i(LOG_TAG, "sendFileData, invalid base64 string: ${e.message}")
          return false
        }

        Log.i(LOG_TAG, "sendFileData start: $fileName, decoded size: $decodedSize")
        val startTagBytes = GetHeaderToSendFile(endTagBytes, fileName, decodedSize)
        if (!connection.write(startTagBytes)) {
          Log.i(LOG_TAG, "sendFileData, write header tag failed")
          return false
        }

        // Base64 encoding ratio: every 3 bytes -> 4 characters
        // chunkCharSize is chosen to be a multiple of 4 so each chunk decodes independently
        val chunkCharSize = (readSize / 3) * 4
        var offset = 0
        while (offset < base64Str.length) {
          // The last chunk is clamped to the end of the string, so a 700-character string with
          // 664-character chunks splits into 664 and 36 characters.
          val end = minOf(offset + chunkCharSize, base64Str.length)
          val chunk = base64Str.substring(offset, end)
          if (chunk.isEmpty()) {
            Log.d(LOG_TAG, "sendFileData, chunk empty at position: $offset")
            break
          }

          val decodedChunk = try {
            Base64.getDecoder().decode(chunk)
          } catch (e: Exception) {
            Log.i(LOG_TAG, "sendFileData, failed to decode chunk at position $offset: ${e.message}")
            return false
          }

          if (!connection.write(decodedChunk)) {
            Log.i(LOG_TAG, "sendFileData, write data failed at position: $offset")
            return false
          }
          Log.d(
            LOG_TAG,
            "sendFileData, sent chunk: position $end/${base64Str.length}, chunk size: ${chunk.length}"
          )
          offset = end
        }

        if (connection.write(endTagBytes)) {
          Log.i(LOG_TAG, "sendFileData end: $fileName")
          return true
        } else {
          Log.i(LOG_TAG, "sendFileData, write end tag failed")
          return false
        }
      } catch (e: Exception) {
        Log.i(LOG_TAG, "sendFileData, error while sending file: ${e.message}")
        return false
      }
    }
  }

  companion object {
    private const val LOG_TAG = "FileSender"
    /**
     * Byte counts used by readSize above.
     */
    private const val BLE_READ_SIZE = 500
    private const val WIFI_READ_SIZE = 8192
    private const val MAX_READ_SIZE = 1024*1024
  }
}
