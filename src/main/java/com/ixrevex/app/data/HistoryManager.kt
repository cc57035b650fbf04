/*
 * Keeps a capped, newest-first history of generated images with their prompts in app-private
 * storage. Each image goes to its own JPEG file in a folder, and one JSON array file lists each
 * entry's id, prompt, display timestamp and absolute image path. saveToHistory reads the list back
 * through loadHistory, puts the new entry first, trims the oldest entries along with their images,
 * and rewrites the whole file. clearHistory reads the list before it deletes the file, because the
 * image paths come from that list.
 */
package com.ixrevex.app.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object HistoryManager {
    private const val HISTORY_FILE = "history.json"
    private const val HISTORY_DIR = "history_images"
    /**
     * Cap on stored entries: the 51st save drops the oldest entry and deletes its image.
     */
    private const val MAX_HISTORY = 50

    data class HistoryItem(
        val id: String,
        val prompt: String,
        val timestamp: String,
        val imagePath: String
    )

    fun saveToHistory(context: Context, prompt: String, bitmap: Bitmap) {
        try {
            val id = UUID.randomUUID().toString()
            // The text has no year and follows the device locale, so it is for display only; list
            // position gives the order.
            val sdf = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())
            val timestamp = sdf.format(Date())

            // Save Image
            val dir = File(context.filesDir, HISTORY_DIR)
            if (!dir.exists()) dir.mkdirs()
            
            // The file is named after the random id, so each save writes a file of its own.
            val imageFile = File(dir, "$id.jpg")
            FileOutputStream(imageFile).use {
                // Compress to JPEG 85%
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)
            }

            // Update JSON
            val currentList = loadHistory(context).toMutableList()
            val absPath = imageFile.absolutePath
            // Putting the new entry at index 0 keeps the list newest-first, so trimming from the
            // tail removes the oldest.
            currentList.add(0, HistoryItem(id, prompt, timestamp, absPath)) // Add to top
            
            // Limit items
            if (currentList.size > MAX_HISTORY) {
                // subList is a view of the list, so clear() also removes the entries from
                // currentList. With 51 items, the view covers index 50 only: that image is deleted
                // and 50 entries remain.
                val toDelete = currentList.subList(MAX_HISTORY, currentList.size)
                toDelete.forEach { File(it.imagePath).delete() }
                toDelete.clear()
            }

            val jsonArray = JSONArray()
            currentList.forEach {
                val jsonObj = JSONObject()
                jsonObj.put("id", it.id)
                jsonObj.put("prompt", it.prompt)
                jsonObj.put("timestamp", it.timestamp)
                jsonObj.put("imagePath", it.imagePath)
                jsonArray.put(jsonObj)
            }

            // Overwrites the whole file with the trimmed list.
            File(context.filesDir, HISTORY_FILE).writeText(jsonArray.toString())

        } catch (e: Exception) {
            // Failures are printed and not rethrown, so the caller gets no signal.
            e.printStackTrace()
        }
    }

    fun loadHistory(context: Context): List<HistoryItem> {
        val list = mutableListOf<HistoryItem>()
        try {
            val file = File(context.filesDir, HISTORY_FILE)
            // A missing file means nothing has been saved yet, or the history was cleared.
            if (!file.exists()) return emptyList()

            val jsonArray = JSONArray(file.readText())
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                list.add(HistoryItem(
                    id = obj.getString("id"),
                    prompt = obj.getString("prompt"),
                    timestamp = obj.getString("timestamp"),
                    imagePath = obj.getString("imagePath")
                ))
            }
        } catch (e: Exception) {
            // Any parse error or missing key discards the whole history, not just the bad entry.
            return emptyList()
        }
        return list
    }

    fun loadBitmap(item: HistoryItem): Bitmap? {
        return try {
            // decodeFile returns null for a missing or undecodable file, so both cases give null.
            BitmapFactory.decodeFile(item.imagePath)
        } catch (e: Exception) {
            null
        }
    }

    fun clearHistory(context: Context) {
        try {
            val list = loadHistory(context)
            list.forEach { File(it.imagePath).delete() }
            File(context.filesDir, HISTORY_FILE).delete()
            // Removing the folder also deletes image files that no JSON entry lists.
            File(context.filesDir, HISTORY_DIR).deleteRecursively()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
