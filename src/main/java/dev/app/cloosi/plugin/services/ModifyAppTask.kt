/*
 * Runs the re-sign-only pipeline for one installed app: it extracts the APKs, copies the base
 * unchanged, aligns and signs it, then aligns and signs each split. Progress goes out on one 0–100
 * scale divided into stages. Intermediate files are held in nullable locals declared outside the
 * try, so both the success path and the catch block can delete whatever exists at that moment.
 * Success returns the signed files, base first. Failure deletes them as well and returns a failure
 * Result, but cancellation is rethrown.
 */
package dev.app.cloosi.plugin.services

import android.util.Log

import com.example.app_modifier_plugin.models.InstalledApp

import dev.app.cloosi.plugin.services.ApkExtractor.ExtractedApks
import dev.app.cloosi.plugin.services.ApkModifier.ProgressUpdate
import dev.app.cloosi.plugin.services.ApkModifier.Stage

import java.io.File
import kotlin.coroutines.cancellation.CancellationException

// Re-signs an installed app's APKs while keeping its original package name
internal class ModifyAppTask(
    private val app: InstalledApp,
    private val onProgress: (ProgressUpdate) -> Unit,
    private val modifier: ApkModifier
) {
    suspend fun run(): Result<List<File>> {
        val generatedFiles = mutableListOf<File>()
        var extractedApks: ExtractedApks? = null
        var workingApk: File? = null
        var alignedApk: File? = null
        var alignedSplit: File? = null

        return try {
            val originalPackageName = app.packageName
            // For example, "com.example.app" becomes "com_example_app", which keys the working and
            // aligned file names to this package.
            val packageSlug = originalPackageName.replace(".", "_")

            Log.d("ApkModifier", "=== Starting APK Modification (Re-sign Only) ===")
            Log.d("ApkModifier", "\ud83d\udd12 MODIFY-ONLY MODE: Keeping original package name")
            Log.d("ApkModifier", "   No manifest/DEX changes - only re-signing")
            Log.d("ApkModifier", "   \u26a0\ufe0f Original app must be uninstalled first!")
            Log.d("ApkModifier", "Package: $originalPackageName")

            // Extract APK files
            onProgress(ProgressUpdate(Stage.EXTRACTING, 0, "Extracting APK..."))
            // The extractor reports 0–100, which extractingProgress rescales into the 0–15 band.
            extractedApks = modifier.extractor.extractApk(app, ::extractingProgress)
            Log.d("ApkModifier", "\u2713 Extracted base APK: ${extractedApks.baseApk.absolutePath}")
            onProgress(ProgressUpdate(Stage.EXTRACTING, 15, "APK extracted"))

            // Skip manifest modification (modify-only mode)
            onProgress(ProgressUpdate(Stage.MODIFYING_MANIFEST, 40, "Skipping modifications (modify-only mode)..."))
            workingApk =
                File(modifier.context.cacheDir, "working_$packageSlug.apk")
            // overwrite = true replaces a working copy left over from an earlier run for the same
            // package.
            extractedApks.baseApk.copyTo(workingApk, overwrite = true)
            Log.d(
                "ApkModifier",
                "\u2713 Copied original APK to working location"
            )
            // Skip DEX modification (modify-only mode)
            onProgress(ProgressUpdate(Stage.MODIFYING_DEX, 65, "Skipping DEX (modify-only mode)"))

            // Align APK
            onProgress(ProgressUpdate(Stage.REBUILDING, 65, "Aligning APK..."))
            alignedApk =
                File(modifier.context.cacheDir, "aligned_$packageSlug.apk")
            modifier.alignApk(workingApk, alignedApk)
            Log.d("ApkModifier", "\u2713 APK aligned")
            onProgress(ProgressUpdate(Stage.REBUILDING, 70, "APK aligned"))

            // Sign APK
            onProgress(ProgressUpdate(Stage.SIGNING, 70, "Signing APK..."))
            // signApk deletes alignedApk on success and returns signed_aligned_<slug>.apk in the
            // cache directory; its 0–100 progress is mapped into 70–95 by signingProgress.
            val finalApk = modifier.signer.signApk(alignedApk, ::signingProgress)
            generatedFiles.add(finalApk)
            Log.d("ApkModifier", "\u2713 Signed APK: ${finalApk.absolutePath}")

            // Align and sign all split APKs
            for ((index, splitApk) in extractedApks.splitApks.withIndex()) {
                // The index in the name keeps the aligned files distinct even when two splits
                // share a file name, and it also makes their signed_ outputs distinct.
                alignedSplit =
                    File(modifier.context.cacheDir, "aligned_split_${index}_${splitApk.name}")
                modifier.alignApk(splitApk, alignedSplit)

                // Splits pass a no-op callback, so overall progress stays where base signing left
                // it until the jump to 95 below.
                val signedSplit = modifier.signer.signApk(alignedSplit) {
                    // Ignore progress for splits
                }
                generatedFiles.add(signedSplit)
                // signApk has already deleted its input on success, so this call normally finds
                // nothing to remove.
                alignedSplit.delete() // Clean up intermediate
                Log.d("ApkModifier", "\u2713 Signed split APK: ${signedSplit.name}")
            }

            onProgress(ProgressUpdate(Stage.SIGNING, 95, "APK signed"))

            // Complete
            onProgress(ProgressUpdate(Stage.COMPLETE, 100, "Ready to install!"))

            // Clean up intermediate files
            extractedApks.baseApk.delete()
            extractedApks.splitApks.forEach { it.delete() }
            workingApk.delete()
            alignedApk.delete()

            // Make APKs readable
            for (apk in generatedFiles) {
                // Readable by everyone, not only the owner, so processes other than this app can
                // open the outputs.
                apk.setReadable(true, false)
            }

            Log.d("ApkModifier", "=== Modification Complete ===")
            Log.d(
                "ApkModifier",
                "Final: ${finalApk.absolutePath} (${finalApk.length() / 1024}KB)"
            )
            // The signed base APK comes first, followed by the signed splits.
            Result.success(generatedFiles)

        } catch (e: Exception) {
            Log.e("ApkModifier", "Error during modification", e)
            e.printStackTrace()

            // Clean up on error
            extractedApks?.baseApk?.delete()
            extractedApks?.splitApks?.forEach { it.delete() }
            // Signed outputs are deleted too, so a failure leaves no partial set of APKs behind.
            for (file in generatedFiles) {
                file.delete()
            }

            workingApk?.delete()
            alignedApk?.delete()
            // Holds only the most recent split's path, so only that split's aligned file is
            // removed here.
            alignedSplit?.delete()

            // Cleanup runs first, then cancellation propagates instead of being turned into a
            // failure Result; a cancellation that signApk has already wrapped in RuntimeException
            // takes the failure path.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
    }


    private fun extractingProgress(progress: Int) {
        // Integer division: an extractor value of 60 gives 60 × 15 / 100 = 9.
        val overallProgress = progress * 15 / 100
        onProgress(ProgressUpdate(Stage.EXTRACTING, overallProgress, "Extracting... $progress%"))
    }

    private fun signingProgress(progress: Int) {
        // A signing value of 50 gives 70 + 1250 / 100 = 82, and 100 gives 95.
        val overallProgress = 70 + (progress * 25 / 100)
        onProgress(ProgressUpdate(Stage.SIGNING, overallProgress, "Signing... $progress%"))
    }

}
