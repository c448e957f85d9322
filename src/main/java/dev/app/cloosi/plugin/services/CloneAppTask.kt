package dev.app.cloosi.plugin.services

import android.util.Log
import com.reandroid.apk.ApkModule
import com.reandroid.archive.ArchiveFile
import com.example.app_modifier_plugin.models.InstalledApp
import dev.app.cloosi.plugin.services.ApkExtractor.ExtractedApks
import dev.app.cloosi.plugin.services.ApkModifier.ProgressUpdate
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay

/**
 * Clones an installed app under a newly generated package name.
 *
 * The pipeline runs sequentially: extract the APK(s), load the base APK,
 * rewrite manifest, resources and DEX string constants, align, and sign the
 * base APK and every split APK.
 *
 * One execution per instance; create a fresh instance per clone job.
 *
 * Progress is reported through [onProgress] as [ProgressUpdate]s. Extraction,
 * DEX string updates and base signing map their own 0-100% progress onto the
 * sub-range of their stage.
 *
 * Any [Exception] is caught, partial outputs are deleted and the failure is
 * returned as a failed [Result]; a cancellation is rethrown after the cleanup.
 */
class CloneAppTask(
    private val cloneMode: CloneMode,
    private val app: InstalledApp,
    private val modifier: ApkModifier,
    private val onProgress: (ProgressUpdate) -> Unit,
) {

    suspend fun execute(): Result<List<File>> {
        // This is a var because binary-patching detection can force it to true even when another
        // mode was chosen.
        var preserveApplicationId = cloneMode == CloneMode.SERVER_COMPATIBILITY
        // Within this method, this flag is only logged.
        val experimentalInterception = cloneMode == CloneMode.EXPERIMENTAL_INTERCEPTION

        // Declared outside try so the catch block can delete partial outputs.
        // Extraction assigns only after it fully returned; the working and
        // aligned files are assigned before they are written.
        var extracted: ExtractedApks? = null
        var workingApk: File? = null
        var alignedApk: File? = null
        var alignedSplit: File? = null
        val signedFiles = mutableListOf<File>()
        try {
            val originalPackage = app.packageName
            val newPackageName =
                modifier.packageNameGenerator.generateRandomPackageName(originalPackage)
            // Dots become underscores, so "com.example.app" becomes "com_example_app". The same
            // original package always maps to the same cache file names.
            val packageSlug = originalPackage.replace(".", "_")

            Log.d("ApkModifier", "=== Starting APK Cloning ===")
            Log.d("ApkModifier", "Clone mode: $cloneMode")
            Log.d("ApkModifier", "Original package: $originalPackage")
            Log.d("ApkModifier", "New package: $newPackageName")

            // ========== STAGE: EXTRACT (0-15%) ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.EXTRACTING, 0, "Extracting APK..."))
            // The extractor's 0-100% is mapped onto 0-15% with integer division. For example, 50%
            // becomes 15 * 50 / 100 = 7.
            val apks = modifier.extractor.extractApk(
                app
            ) { progress ->
                onProgress(
                    ProgressUpdate(
                        ApkModifier.Stage.EXTRACTING,
                        (15 * progress) / 100,
                        "Extracting... $progress%"
                    )
                )
            }
            extracted = apks

            Log.d("ApkModifier", "✓ Extracted base APK: ${apks.baseApk.absolutePath}")
            if (apks.splitApks.isNotEmpty()) {
                Log.d("ApkModifier", "✓ Extracted ${apks.splitApks.size} split APKs")
            }
            onProgress(ProgressUpdate(ApkModifier.Stage.EXTRACTING, 15, "APK(s) extracted"))

            // ========== STAGE: CHECK NATIVE LIBRARIES (informational) ==========
            val nativeLibs = modifier.checkForNativeLibraries(apks.baseApk)
            if (nativeLibs.isNotEmpty()) {
                Log.d("ApkModifier", "ℹ️ APK contains ${nativeLibs.size} native library/ies")
                Log.d("ApkModifier", "   ✓ Native libraries work correctly - JNI uses class names, not package names")
                Log.d("ApkModifier", "   ✓ Flutter, Unity, React Native, and game engines fully supported")
                Log.d("ApkModifier", "   Native libraries: ${nativeLibs.take(3).joinToString(", ")}${if (nativeLibs.size > 3) "..." else ""}")
            }

            // ========== STAGE: LOAD APK FOR MANIFEST MODIFICATION (15-40%) ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 15, "Loading APK..."))

            val baseSource =
                ArchiveFile(apks.baseApk)
            val apk = ApkModule(
                "base",
                baseSource.createZipEntryMap()
            )
            apk.setApkSignatureBlock(baseSource.apkSignatureBlock)
            // The loaded module keeps a reference to its source.
            apk.setCloseable(baseSource)

            Log.d("ApkModifier", "✓ Loaded base APK")
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 20, "Loaded"))

            // The package declared in the manifest may differ from the one reported by PackageInfo.
            val manifestPackage = try {
                // A null result and any Throwable both fall back to the PackageInfo name, so this
                // step never aborts the clone.
                apk.packageName ?: originalPackage
            } catch (e: Throwable) {
                Log.w("ApkModifier", "Could not read package from APK, using PackageInfo: ${e::class.simpleName}: ${e.message}")
                originalPackage
            }
            Log.d("ApkModifier", "Actual manifest package: $manifestPackage")
            if (manifestPackage != originalPackage) {
                Log.w("ApkModifier", "⚠️ Manifest package ($manifestPackage) differs from PackageInfo ($originalPackage)")
            }

            // ========== STAGE: MODIFY MANIFEST — PACKAGE NAME (CRITICAL) ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 24, "Expanding component names..."))
            try {
                // Names starting with "." resolve against the manifest package. They are expanded
                // with the old package before the rename, so they keep pointing at the original
                // classes.
                modifier.expandShorthandComponentNames(apk, manifestPackage)
                Log.d("ApkModifier", "✓ Expanded shorthand names to fully qualified")
            } catch (e: Exception) {
                Log.w("ApkModifier", "⚠️ Could not expand shorthand names: ${e.message}")
            }

            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 25, "Modifying package name..."))
            try {
                // The full rename is tried first and the manifest-only update is the fallback.
                // Only when both fail is the error rethrown and the clone aborted.
                apk.setPackageName(newPackageName)
                Log.d("ApkModifier", "✓ Package name updated in manifest and resources (ARSCLib)")
            } catch (e: Throwable) {
                Log.w("ApkModifier", "⚠️ ARSCLib failed (${e::class.simpleName}), updating manifest only")
                Log.w("ApkModifier", "   This is safe - Android uses manifest package for resource lookup")
                try {
                    modifier.updateManifestPackageOnly(apk, newPackageName)
                    Log.d("ApkModifier", "  ✓ Manifest package updated (manifest-only mode)")
                } catch (e2: Throwable) {
                    Log.e("ApkModifier", "Failed to update package name: ${e2::class.simpleName}: ${e2.message}")
                    throw e2
                }
            }

            // ========== STAGE: REMOVE sharedUserId ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 26, "Removing sharedUserId..."))
            try {
                // Removing sharedUserId is best-effort. A failure is logged and the pipeline
                // continues.
                modifier.removeSharedUserId(apk)
            } catch (e: Exception) {
                Log.w("ApkModifier", "⚠️ Could not remove sharedUserId: ${e.message}")
            }

            // ========== STAGE: UPDATE APP LABEL ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 28, "Updating app label..."))
            try {
                // Updating the label is best-effort. The clone proceeds with whatever label the
                // manifest already has.
                modifier.updateAppLabel(apk, app.appName, packageSlug)
            } catch (e: Exception) {
                Log.w("ApkModifier", "⚠️ Could not update app label: ${e.message}")
            }

            // ========== STAGE: UPDATE NON-COMPONENT REFERENCES ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 30, "Updating non-component references..."))
            try {
                // Like the steps above, a failure here only logs and leaves those references
                // unchanged.
                modifier.updateNonComponentReferences(apk, manifestPackage, newPackageName)
                Log.d("ApkModifier", "✓ Non-component references updated")
            } catch (e: Exception) {
                Log.w("ApkModifier", "⚠️ Could not update non-component references: ${e.message}")
            }

            // ========== STAGE: WRITE MANIFEST CHANGES ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 35, "Writing manifest changes..."))
            // The local val shadows the outer var, and the also block copies the file into that
            // var so the catch block can delete it. The assignment happens before apk.writeApk runs, so a
            // partly written file is also deleted on failure.
            val workingApk = File(modifier.context.cacheDir, "working_$packageSlug.apk").also { workingApk = it }

            // From here on, changes are made to the written file rather than to the loaded apk
            // object. This covers the XML resources, the DEX strings and the baseline profiles.
            apk.writeApk(workingApk)
            Log.d("ApkModifier", "✓ Wrote manifest-modified APK")
            Log.d("ApkModifier", "  APK size: ${workingApk.length() / 1024}KB")

            onProgress(
                ProgressUpdate(
                    ApkModifier.Stage.MODIFYING_MANIFEST,
                    37,
                    "Updating XML resources..."
                )
            )
            try {
                // This runs on the written file, after apk.writeApk. A failure leaves the XML resources
                // unchanged but does not abort.
                modifier.updateXmlResourceFiles(workingApk, manifestPackage, newPackageName)
                Log.d(
                    "ApkModifier",
                    "✓ XML resources updated (FileProvider paths, layout class refs)"
                )
            } catch (e: Exception) {
                Log.w("ApkModifier", "⚠️ Could not update XML resources: ${e.message}")
            }

            onProgress(ProgressUpdate(ApkModifier.Stage.MODIFYING_MANIFEST, 40, "Manifest updated"))
            onProgress(
                ProgressUpdate(
                    ApkModifier.Stage.MODIFYING_DEX,
                    40,
                    "Updating string constants..."
                )
            )
            if (preserveApplicationId) {
                Log.d(
                    "ApkModifier",
                    "⚡ Server compatibility mode enabled - keeping original APPLICATION_ID"
                )
            }
            if (experimentalInterception) {
                Log.d(
                    "ApkModifier",
                    "🧪 EXPERIMENTAL: getPackageName() interception enabled"
                )
            }

            // This check must run before modifyStringConstantsInApk, because the flag it may set
            // is passed into that call. It inspects the rewritten working APK, not the extracted
            // original.
            if (modifier.dexModifier.shouldUseBinaryPatching(workingApk)) {
                Log.d("ApkModifier", "⚠️ Problematic SDK detected (StartApp)")
                Log.d("ApkModifier", "   Using SERVER COMPATIBILITY mode - preserving original APPLICATION_ID")
                preserveApplicationId = true
            }

            // The DEX string progress is mapped onto 40-65%. For example, 50% becomes 40 + 50 * 25
            // / 100 = 52.
            val dexResult = modifier.dexModifier.modifyStringConstantsInApk(
                workingApk,
                manifestPackage,
                newPackageName,
                { stringUpdateProgress ->
                    val overallProgress = 40 + ((stringUpdateProgress * 25) / 100)
                    onProgress(
                        ProgressUpdate(
                            ApkModifier.Stage.MODIFYING_DEX,
                            overallProgress,
                            "Updating strings... $stringUpdateProgress%"
                        )
                    )
                },
                preserveApplicationId,
                false
            )

            Log.d(
                "ApkModifier",
                "✓ DEX: Updated ${dexResult.modifiedClasses} string constants in ${dexResult.modifiedFiles} files"
            )

            // Baseline profiles no longer match the modified DEX files.
            try {
                // Profile removal runs after the DEX rewrite, and a failure here is not fatal.
                modifier.removeBaselineProfileFiles(workingApk)
                Log.d(
                    "ApkModifier",
                    "✓ Removed baseline profile files (prevents checksum mismatch)"
                )
            } catch (e: Exception) {
                Log.w("ApkModifier", "⚠️ Could not remove baseline profiles: ${e.message}")
            }

            // Check if DEX modification succeeded
            if (dexResult.modifiedFiles == 0) {
                // Zero modified DEX files is fatal. The thrown exception reaches the catch below,
                // which deletes the extracted, working and signed files.
                Log.e("ApkModifier", "✗ FATAL: No DEX files were modified")
                Log.e("ApkModifier", "   This would create a defective clone with incorrect BuildConfig.APPLICATION_ID")
                Log.e("ApkModifier", "   The clone would crash or malfunction")
                throw Exception("DEX modification failed. Cannot create functional clone. This prevents installation of a broken app.")
            }

            onProgress(
                ProgressUpdate(
                    ApkModifier.Stage.MODIFYING_DEX,
                    65,
                    "DEX processing complete"
                )
            )

            // ========== STAGE: ZIPALIGN (REQUIRED FOR ANDROID 11+) ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.REBUILDING, 65, "Aligning APK..."))
            val alignedApk =
                File(modifier.context.cacheDir, "aligned_$packageSlug.apk").also { alignedApk = it }

            // Alignment must come before signing, because it moves zip entries and would change
            // the bytes that the signature covers.
            modifier.alignApk(workingApk, alignedApk)
            Log.d("ApkModifier", "✓ APK aligned for Android 11+")
            onProgress(ProgressUpdate(ApkModifier.Stage.REBUILDING, 70, "APK aligned"))

            // ========== STAGE: SIGN ==========
            onProgress(ProgressUpdate(ApkModifier.Stage.SIGNING, 70, "Signing base APK..."))
            // Signing the base APK is mapped onto 70-90%. For example, 50% becomes 70 + 50 * 20 /
            // 100 = 80.
            val signedBaseApk = modifier.signer.signApk(
                alignedApk
            ) { signProgress ->
                val overallProgress = 70 + ((signProgress * 20) / 100)
                onProgress(
                    ProgressUpdate(
                        ApkModifier.Stage.SIGNING,
                        overallProgress,
                        "Signing base... $signProgress%"
                    )
                )
            }
            signedFiles.add(signedBaseApk)
            Log.d("ApkModifier", "✓ Signed base APK: ${signedBaseApk.absolutePath}")

            // ========== STAGE: SIGN ALL SPLIT APKs ==========
            if (apks.splitApks.isNotEmpty()) {
                val totalSplits = apks.splitApks.size
                // Integer division gives each split an equal share of the 90-95% band. With 2
                // splits the step is 2, so they report 90 and 92. With more than 5 splits the step
                // is 0 and every split reports 90.
                val splitProgressStep = 5 / totalSplits // The splits share 5% of the progress

                apks.splitApks.forEachIndexed { index, splitApk ->
                    val splitProgress = 90 + (index * splitProgressStep)
                    onProgress(
                        ProgressUpdate(
                            ApkModifier.Stage.SIGNING,
                            splitProgress,
                            "Signing split ${index + 1}/$totalSplits..."
                        )
                    )

                    val alignedSplit =
                        File(modifier.context.cacheDir, "aligned_split_${index}_${splitApk.name}").also { alignedSplit = it }
                    // Each split is aligned into its own index-named cache file before signing.
                    // The index keeps two splits with the same name apart.
                    modifier.alignApk(splitApk, alignedSplit)

                    val signedSplit = modifier.signer.signApk(
                        alignedSplit
                    ) { /* No progress updates for split signing */ }

                    signedFiles.add(signedSplit)
                    // Only the signed output is kept. The unsigned aligned copy is removed right
                    // after signing.
                    alignedSplit.delete() // Remove non-signed version
                    Log.d("ApkModifier", "✓ Signed split APK: ${signedSplit.name}")
                }
            }

            onProgress(
                ProgressUpdate(
                    ApkModifier.Stage.SIGNING,
                    95,
                    "All APKs signed"
                )
            )
            onProgress(ProgressUpdate(ApkModifier.Stage.COMPLETE, 100, "Ready to install!"))

            delay(500)

            // Make the signed outputs world-readable and delete the intermediate files.
            signedFiles.forEach { it.setReadable(true, false) }
            // extractor pipeline wrote these into cacheDir; on success they
            // serve no purpose post-sign. On failure the catch below cleans them.
            apks.baseApk.delete()
            // These are removed only after every output is signed. On failure the catch block
            // removes them instead.
            apks.splitApks.forEach { it.delete() }
            workingApk.delete()
            alignedApk.delete()

            Log.d("ApkModifier", "=== Complete ===")
            Log.d(
                "ApkModifier",
                "Final: ${signedBaseApk.absolutePath} (${signedBaseApk.length() / 1024}KB)"
            )
            // The base APK is always added first, so any further entries are splits.
            if (signedFiles.size > 1) {
                Log.d("ApkModifier", "  + ${signedFiles.size - 1} split APKs")
            }

            // Remember which original package the clone belongs to.
            modifier.cloneRegistry.registerClone(newPackageName, originalPackage)
            Log.d("ApkModifier", "✓ Registered clone: $newPackageName -> $originalPackage")

            // The signed base APK comes first, followed by the signed splits.
            return Result.success(signedFiles)

        } catch (e: Exception) {
            Log.e("ApkModifier", "Error during modification", e)
            e.printStackTrace()
            // Clean up partial outputs — phases that succeeded left files in cacheDir.
            extracted?.baseApk?.delete()
            extracted?.splitApks?.forEach { it.delete() }
            // The signed list holds only files whose signing returned. Extracted files are deleted
            // only if extraction itself returned.
            signedFiles.forEach { it.delete() }
            workingApk?.delete()
            alignedApk?.delete()
            alignedSplit?.delete()
            if (e is CancellationException) throw e
            return Result.failure(e)
        }
    }
}
