/*
 * Copies an installed app's base APK and any split APKs into one cache folder, reporting a single
 * percentage across all files. extractApk runs on the IO dispatcher, empties the folder, sums the
 * sizes of every source file, then sends each copy through copyFileWithProgress with a running
 * byte count. That way the percentage keeps rising from one file to the next instead of
 * restarting. Every call reuses the same folder, so each extraction deletes the files returned by
 * the previous one.
 */
package com.example.app_modifier_plugin.services

import android.content.Context
import android.util.Log
import com.example.app_modifier_plugin.models.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class ApkExtractor(private val context: Context) {
    
    companion object {
        private const val TAG = "ApkExtractor"
    }
    
    /**
     * Both files sit in the shared cache folder and stay there only until the next extractApk call
     * clears it.
     */
    data class ExtractedApks(
        val baseApk: File,
        val splitApks: List<File> = emptyList()
    )
    
    /**
     * Extract base APK and any split APKs for an app
     * Returns ExtractedApks containing the base APK and any split APKs
     */
    suspend fun extractApk(
        app: InstalledApp,
        onProgress: (Int) -> Unit = {}
    ): ExtractedApks = withContext(Dispatchers.IO) {
        onProgress(0)
        
        // Create extraction directory
        val extractDir = File(context.cacheDir, "extracted_apks")
        if (!extractDir.exists()) {
            extractDir.mkdirs()
        }
        
        // Clean previous extractions
        extractDir.listFiles()?.forEach { it.delete() }
        
        // Copy base APK with progress
        val baseSourceFile = File(app.sourceDir)
        // Apps without splits have null splitSourceDirs, which becomes an empty list, so the split
        // loop below is skipped.
        val splitSourceFiles = app.splitSourceDirs?.map { File(it) } ?: emptyList()
        
        // Calculate total size for progress
        val baseSize = baseSourceFile.length()
        val splitsSize = splitSourceFiles.sumOf { it.length() }
        // This is the divisor for every percentage. For example, a 30 MB base plus two 10 MB
        // splits gives 50 MB, so finishing the base reports 60.
        val totalSize = baseSize + splitsSize
        
        // Keep track of progress
        var currentProgress = 0L
        
        // Extract base APK
        val baseApk = File(extractDir, "${app.packageName}.apk")
        // currentProgress holds the bytes copied before this file, and the lambda stores the new
        // total so the next copy starts from it.
        copyFileWithProgress(baseSourceFile, baseApk, totalSize, currentProgress) { progress ->
            currentProgress = progress
            // The percentage is capped at 100 in case a file grew after its length was read. No
            // division by zero happens, because the callback fires only after a read returns
            // bytes.
            onProgress((progress * 100 / totalSize).toInt().coerceAtMost(100))
        }
        Log.d(TAG, "Extracted base APK: ${baseApk.name} (${baseSourceFile.length() / 1024}KB)")
        
        // Extract split APKs if they exist
        val splitApks = mutableListOf<File>()
        if (splitSourceFiles.isNotEmpty()) {
            Log.d(TAG, "Found ${splitSourceFiles.size} split APKs")
            
            splitSourceFiles.forEach { sourceFile ->
                val splitFile = File(extractDir, sourceFile.name)
                copyFileWithProgress(sourceFile, splitFile, totalSize, currentProgress) { progress ->
                    currentProgress = progress
                    onProgress((progress * 100 / totalSize).toInt().coerceAtMost(100))
                }
                splitApks.add(splitFile)
                Log.d(TAG, "Extracted split APK: ${splitFile.name} (${sourceFile.length() / 1024}KB)")
            }
        }
        
        onProgress(100)
        ExtractedApks(baseApk, splitApks)
    }
    
    /**
     * Copies in 8 KB chunks, reporting startProgress plus the bytes copied so far, which is a
     * position in the whole batch rather than within this one file.
     */
    private fun copyFileWithProgress(
        source: File,
        destination: File,
        totalSize: Long,
        startProgress: Long,
        onProgress: (Long) -> Unit
    ) {
        FileInputStream(source).use { input ->
            FileOutputStream(destination).use { output ->
                val buffer = ByteArray(8192) // 8KB buffer
                var bytesRead: Int
                var totalBytesCopied = startProgress
                
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    totalBytesCopied += bytesRead
                    onProgress(totalBytesCopied)
                }
            }
        }
    }
}
