/*
 * Sends a photo to a remote enhancement service and returns the enhanced image along with ad and
 * quota hints. enhanceImage drives the whole path. It fetches the signed-in session's access token
 * and reads a locally stored enhancement count. It then downscales the bitmap, JPEG- and
 * Base64-encodes it, posts it as JSON, and decodes the returned Base64 back into a Bitmap. The
 * count lives in a private SharedPreferences file and is bumped only after the response image
 * decodes, so the value sent is the count from before the call. The OkHttp client is built lazily
 * once per instance and reused across calls.
 */
package com.ixrevex.app.api

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.ixrevex.app.SupabaseClient
import io.github.jan.supabase.gotrue.auth
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uses the Context only to open the preferences file; each instance keeps its own HTTP client and
 * Gson.
 */
class EnhancementApiClient(private val context: Context) {

    companion object {
        private const val TAG = "EnhancementAPI"

        // Backend API URL; the setting ixrevex.api.url points it elsewhere
        private const val API_URL = "https://api.photo-backend.example/"

        // Shared Preferences for tracking enhancement count
        private const val PREFS_NAME = "ixrevex_enhancement_prefs"
        private const val KEY_ENHANCEMENT_COUNT = "enhancement_count"

        // API timeout settings
        private const val TIMEOUT_SECONDS = 60L

        // Image optimization
        private const val MAX_DIMENSION = 2048
        private const val COMPRESSION_QUALITY = 85
    }

    /**
     * The 60-second limits apply separately to connecting, reading and writing, so a large upload
     * or a slow server-side enhancement can wait up to a minute per phase before execute() throws.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .addHeader("Content-Type", "application/json")
                    .build()
                chain.proceed(request)
            }
            .build()
    }

    private val gson = Gson()

    /**
     * Enhancement result with ad flag
     */
    data class EnhancementResult(
        val bitmap: Bitmap,
        val shouldShowAd: Boolean,
        val freeEnhancementsRemaining: Int
    )

    /**
     * API request/response models
     */
    data class EnhanceRequest(
        @SerializedName("imageBase64")
        val imageBase64: String,
        @SerializedName("enhancementCount")
        val enhancementCount: Int
    )

    /**
     * Only imageBase64 is required to build a result; the other two fields pass the server's ad
     * decision and remaining free quota straight into EnhancementResult.
     */
    data class ApiResponse(
        @SerializedName("imageBase64")
        val imageBase64: String,
        @SerializedName("shouldShowAd")
        val shouldShowAd: Boolean = false,
        @SerializedName("freeEnhancementsRemaining")
        val freeEnhancementsRemaining: Int = 0
    )

    /**
     * Get Supabase auth token for API authentication
     */
    private suspend fun getSupabaseAuthToken(): String? {
        // A missing session and any exception while reading it both come back as null, which
        // enhanceImage turns into a not-authenticated IOException.
        return try {
            val session = SupabaseClient.client.auth.currentSessionOrNull()
            if (session == null) {
                Log.e(TAG, "❌ No authenticated session")
                return null
            }

            val token = session.accessToken
            Log.d(TAG, "🔐 Supabase token obtained")
            return token
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to get Supabase token", e)
            return null
        }
    }

    /**
     * Get current enhancement count from SharedPreferences
     */
    private fun getEnhancementCount(): Int {
        // Yields 0 when nothing has been stored yet, such as on first use or after app data is
        // cleared.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_ENHANCEMENT_COUNT, 0)
    }

    /**
     * Increment enhancement count in SharedPreferences
     */
    private fun incrementEnhancementCount() {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentCount = prefs.getInt(KEY_ENHANCEMENT_COUNT, 0)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getEnhancementCount already sees the new value.
        prefs.edit().putInt(KEY_ENHANCEMENT_COUNT, currentCount + 1).apply()
        Log.d(TAG, "📊 Enhancement count: ${currentCount + 1}")
    }

    /**
     * Main enhancement method - calls backend API
     */
    @Throws(Exception::class)
    suspend fun enhanceImage(input: Bitmap): EnhancementResult = withContext(Dispatchers.IO) {
        // Every failure inside (auth, HTTP status, parsing, decoding) is logged and rethrown as a
        // plain Exception whose message begins "Enhancement failed:", so callers can only tell the
        // causes apart by message.
        return@withContext try {
            Log.d(TAG, "🚀 Starting enhancement...")
            Log.d(TAG, "Input size: ${input.width}x${input.height}")

            // Check authentication
            val authToken = getSupabaseAuthToken()
                ?: throw IOException("Not authenticated - please log in")

            // Get current enhancement count, sent along with the request
            val currentCount = getEnhancementCount()
            Log.d(TAG, "📊 Current enhancement count: $currentCount")

            // 1. Optimize bitmap size (resize if needed)
            val optimizedBitmap = optimizeBitmap(input)
            Log.d(TAG, "🔧 Optimized size: ${optimizedBitmap.width}x${optimizedBitmap.height}")

            // 2. Convert to base64
            val base64Image = bitmapToBase64(optimizedBitmap)
            // Estimates payload bytes from the Base64 length at 4 chars per 3 bytes: 4096 chars
            // gives 4096*3/4 = 3072 bytes, integer-divided to 3 KB; used only for the log.
            val sizeKB = (base64Image.length * 3 / 4) / 1024
            Log.d(TAG, "📸 Image converted to base64 (~${sizeKB}KB)")

            // 3. Create and execute request
            val request = createRequest(base64Image, authToken, currentCount)
            Log.d(TAG, "⏳ Calling backend API...")

            // execute() blocks the calling thread until the server answers, which is why the whole
            // method runs on Dispatchers.IO.
            val response = client.newCall(request).execute()

            // For a non-2xx status the body is read only for logging; the thrown message carries
            // just the code and the status text.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: "Unknown error"
                Log.e(TAG, "API Error: ${response.code} - $errorBody")
                throw IOException("API Error: ${response.code} - ${response.message}")
            }

            // 4. Parse response
            val responseBody = response.body?.string()
                ?: throw IOException("Empty response from server")

            Log.d(TAG, "📥 Response received")

            // Gson maps fields by their serialized names; a body that isn't valid JSON throws here
            // and is caught below.
            val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)

            // 5. Convert base64 back to bitmap
            val enhancedBitmap = base64ToBitmap(apiResponse.imageBase64)

            // 6. Increment enhancement count
            incrementEnhancementCount()

            Log.d(TAG, "✅ Enhancement complete!")
            Log.d(TAG, "Output size: ${enhancedBitmap.width}x${enhancedBitmap.height}")
            Log.d(TAG, "🎯 Should show ad: ${apiResponse.shouldShowAd}")
            Log.d(TAG, "🎁 Free enhancements remaining: ${apiResponse.freeEnhancementsRemaining}")

            // The bitmap returned is the server's image, not the downscaled upload, so its
            // dimensions may differ from both.
            EnhancementResult(
                bitmap = enhancedBitmap,
                shouldShowAd = apiResponse.shouldShowAd,
                freeEnhancementsRemaining = apiResponse.freeEnhancementsRemaining
            )

        } catch (e: Exception) {
            Log.e(TAG, "❌ Enhancement failed", e)
            throw Exception("Enhancement failed: ${e.message}")
        }
    }

    /**
     * Optimize bitmap size - resize if larger than max dimension
     */
    private fun optimizeBitmap(bitmap: Bitmap): Bitmap {
        // Scales by the longer side so the aspect ratio holds: 4000x3000 gives scale 2048/4000 =
        // 0.512 and a result of 2048x1536; toInt() truncates, so a side can end up one pixel
        // short.
        val maxDim = maxOf(bitmap.width, bitmap.height)

        return if (maxDim > MAX_DIMENSION) {
            val scale = MAX_DIMENSION.toFloat() / maxDim
            val newWidth = (bitmap.width * scale).toInt()
            val newHeight = (bitmap.height * scale).toInt()
            Log.d(TAG, "📐 Resizing from ${bitmap.width}x${bitmap.height} to ${newWidth}x${newHeight}")
            // Passing true requests filtering, which smooths the downscaled result.
            Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        } else {
            // An image whose longer side is at most 2048 is returned as the same object, with no
            // copy.
            bitmap
        }
    }

    /**
     * Create HTTP request with authentication header
     */
    private fun createRequest(
        base64Image: String,
        authToken: String,
        enhancementCount: Int
    ): Request {
        val requestBody = EnhanceRequest(
            imageBase64 = base64Image,
            enhancementCount = enhancementCount
        )

        val json = gson.toJson(requestBody)
        val body = json.toRequestBody("application/json".toMediaType())

        // Uses the system property when it is set, otherwise the built-in constant; the session
        // token goes in a Bearer Authorization header.
        return Request.Builder()
            .url(System.getProperty("ixrevex.api.url", API_URL))
            .addHeader("Authorization", "Bearer $authToken")
            .post(body)
            .build()
    }

    /**
     * Convert bitmap to base64 string
     */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        // JPEG has no alpha channel, so any transparency in the input is lost before upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, outputStream)
        // NO_WRAP below keeps the Base64 on a single line, so the JSON string holds no embedded
        // line breaks.
        val bytes = outputStream.toByteArray()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Convert base64 string back to bitmap
     */
    private fun base64ToBitmap(base64String: String): Bitmap {
        // DEFAULT decoding accepts input with or without line breaks.
        val imageBytes = Base64.decode(base64String, Base64.DEFAULT)
        // decodeByteArray returns null for bytes it cannot read as an image, which becomes an
        // IOException and skips the count increment.
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: throw IOException("Failed to decode enhanced image")
    }
}
