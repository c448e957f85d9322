package dev.app.cloosi.plugin.services

import android.content.Context
import android.util.Log
import com.example.app_modifier_plugin.models.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Handles extraction of APK files from installed apps
 * Copies APK files to the app's cache directory
 */
class ApkExtractor(private val context: Context) {
    companion object {
        private const val TAG = "ApkExtractor"
    }
    
    /**
     * Extracts the APK files of an installed app to the cache directory
     * 
     * @param app The installed app to extract APK from
     * @param onProgress Callback with extraction progress (0-100)
     * @return The extracted base APK and split APKs
     */
    suspend fun extractApk(
        app: InstalledApp,
        onProgress: (Int) -> Unit = {}
    ): ExtractedApks = withContext(Dispatchers.IO) {
        onProgress(0)
        // Every call clears this shared directory first, so files returned by an earlier
        // extraction no longer exist afterwards.
        val cacheDir = File(context.cacheDir, "extracted_apks").apply {
            if (!exists()) mkdirs()
        }
        
        // Clear existing APKs
        cacheDir.listFiles()?.forEach { it.delete() }
        
        val baseApkFile = File(app.sourceDir)
        val splitFiles = app.splitSourceDirs?.map { File(it) } ?: emptyList()

        // Calculate total size for progress tracking
        val totalSize = baseApkFile.length() + splitFiles.sumOf { it.length() }
        // Running byte total across base and splits, so progress covers all files together, e.g.
        // 30 MB copied of 120 MB total reports 25.
        var processedBytes = 0L
        
        // Handle base APK
        val outputApk = File(cacheDir, "${app.packageName}.apk")
        copyFileWithProgress(baseApkFile, outputApk, totalSize, processedBytes) { progress ->
            processedBytes = progress
            // Capped at 100 in case more bytes are read than the lengths measured before copying.
            onProgress((progress * 100 / totalSize).toInt().coerceAtMost(100))
        }
        Log.d(TAG, "Extracted base APK: ${outputApk.name} (${baseApkFile.length()/1024}KB)")
        
        // Handle split APKs
        val splitOutputFiles = mutableListOf<File>()
        if (splitFiles.isNotEmpty()) {
            Log.d(TAG, "Found ${splitFiles.size} split APKs")
            splitFiles.forEach { splitSource ->
                val splitName = splitSource.name
                // Splits keep their source file names; only the base APK is renamed after the
                // package.
                val splitOutputFile = File(cacheDir, splitName)
                copyFileWithProgress(splitSource, splitOutputFile, totalSize, processedBytes) { progress ->
                    processedBytes = progress
                    onProgress((progress * 100 / totalSize).toInt().coerceAtMost(100))
                }
                splitOutputFiles.add(splitOutputFile)
                Log.d(TAG, "Extracted split APK: $splitName (${splitSource.length()/1024}KB)")
            }
        }
        
        onProgress(100)
        ExtractedApks(outputApk, splitOutputFiles)
    }
    
    /**
     * Copies a file while reporting progress
     */
    private fun copyFileWithProgress(
        sourceFile: File,
        destinationFile: File,
        totalSize: Long,
        initialProgress: Long,
        onProgress: (Long) -> Unit
    ) {
        // Streams are closed even if a read or write throws; the exception propagates out of
        // extractApk.
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(destinationFile).use { output ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                var currentProgress = initialProgress
                
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    currentProgress += bytesRead
                    // Reports the absolute count, from initialProgress, after each chunk of up to
                    // 8192 bytes.
                    onProgress(currentProgress)
                }
            }
        }
    }
    
    /**
     * Data class to hold information about extracted APKs
     */
    data class ExtractedApks(
        val baseApk: File,
        val splitApks: List<File> = emptyList()
    )
}
