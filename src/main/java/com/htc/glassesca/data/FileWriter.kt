/*
 * Creates an output file named fileName inside directory when the writer is constructed, then
 * appends byte ranges to it until it is closed. The constructor creates missing directories, and
 * any existing file of the same name is replaced with an empty one. Each write flushes at once and
 * records when it happened. close marks the writer finished even if flushing or closing fails.
 */
package com.htc.glassesca.data

import com.htc.glassesca.BuildConfig
import com.htc.viveglass.sdk.Log

import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files

class FileWriter(
  val directory: String,
  val fileName: String
) {

  /**
   * Left uninitialised if init fails, so write then throws to its caller and close throws and is
   * caught inside its own try block.
   */
  private lateinit var fos: BufferedOutputStream

  /**
   * Set to true in the finally block of close, so it becomes true even when closing throws.
   */
  var isFinished = false
    private set

  /**
   * Time in milliseconds of the latest write call. It is set before the write is attempted, so a
   * failed write still updates it.
   */
  var startTime: Long = 0L
    private set

  init {
    try {
      val directoryFile = File(directory)
      if (!directoryFile.exists()) {
        directoryFile.mkdirs()
      }

      val audioFile = File(directoryFile, fileName)
      // The old file is deleted, and Files.newOutputStream below creates it again empty, since by
      // default it creates the file or truncates an existing one.
      if (audioFile.exists()) {
        audioFile.delete()
        if (BuildConfig.DEBUG)
          Log.d(LOG_TAG, "Delete old file: $audioFile")
      } else {
        val isCreated = audioFile.createNewFile()
        if (BuildConfig.DEBUG)
          Log.d(LOG_TAG, "Create new file: $audioFile, created: $isCreated")

        if (!isCreated)
          throw IOException("Unable to create new file")
      }

      val path = audioFile.toPath()
      fos = BufferedOutputStream(Files.newOutputStream(path))
      Log.d(LOG_TAG, "Create BufferedOutputStream: $fos")
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  fun write(content: ByteArray, offset: Int, length: Int) {
    Log.d(LOG_TAG, "write, content size: ${content.size}, offset: $offset, length: $length")
    startTime = System.currentTimeMillis()
    try {
      fos.write(content, offset, length)
      // Flushing on every call puts each chunk in the file before the next write arrives.
      fos.flush()
    } catch (e: Exception) {
      e.printStackTrace()
      // The exception is rethrown after logging, so the caller sees the failure.
      throw e
    }
  }

  fun close() {
    Log.d(LOG_TAG, "close")
    try {
      fos.flush()
      fos.close()
    } catch (e: Exception) {
      Log.d(LOG_TAG, "exception in FileWriter, e: $e")
    } finally {
      isFinished = true
    }
  }

  companion object {
    private const val LOG_TAG = "FileWriter"
  }
}
