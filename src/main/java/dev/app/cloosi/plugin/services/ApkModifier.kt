package dev.app.cloosi.plugin.services

import android.content.Context
import android.util.Log

import com.example.app_modifier_plugin.models.InstalledApp
import com.example.app_modifier_plugin.services.DexModifier
import com.reandroid.apk.ApkModule
import com.reandroid.arsc.chunk.xml.AndroidManifestBlock
import com.reandroid.arsc.chunk.xml.ResXmlAttribute
import com.reandroid.arsc.chunk.xml.ResXmlDocument
import com.reandroid.arsc.value.ValueType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Entry point of the plug-in: clones an installed app under a new package name, or re-signs it
 * under its own, and holds the services and APK helpers that the two tasks share.
 */
class ApkModifier(internal val context: Context) {

    companion object {
        private const val TAG = "ApkModifier"
        private val COMPONENT_TAGS =
            setOf("application", "activity", "activity-alias", "service", "receiver", "provider")
        private val BASELINE_PROFILES = setOf("assets/dexopt/baseline.prof", "assets/dexopt/baseline.profm")
    }

    internal val extractor = ApkExtractor(context)
    internal val signer = ApkSigner(context)
    internal val packageNameGenerator = PackageNameGenerator(context)
    internal val cloneRegistry = CloneRegistry(context)
    internal val dexModifier = DexModifier()

    /** The pipeline stages reported through [ProgressUpdate]. */
    enum class Stage { EXTRACTING, MODIFYING_MANIFEST, MODIFYING_DEX, REBUILDING, SIGNING, COMPLETE }

    /** One progress report: the stage, the overall progress (0-100) and a message. */
    data class ProgressUpdate(val stage: Stage, val progress: Int, val message: String)

    /**
     * Clones [app] under a new random package name.
     *
     * @return the clone's signed base APK followed by its signed split APKs, or the failure
     */
    suspend fun cloneApp(
        app: InstalledApp,
        cloneMode: CloneMode,
        onProgress: (ProgressUpdate) -> Unit
    ): Result<List<File>> = withContext(Dispatchers.IO) {
        CloneAppTask(cloneMode, app, this@ApkModifier, onProgress).execute()
    }

    /**
     * Re-signs [app] with the plug-in's key, keeping its package name.
     *
     * @return the signed base APK followed by the signed split APKs, or the failure
     */
    suspend fun modifyApp(app: InstalledApp, onProgress: (ProgressUpdate) -> Unit): Result<List<File>> =
        withContext(Dispatchers.IO) {
            ModifyAppTask(app, onProgress, this@ApkModifier).run()
        }

    /** Lists the native libraries (`.so` entries under `lib/`) of [apk]. */
    internal fun checkForNativeLibraries(apk: File): List<String> = ZipFile(apk).use { zip ->
        zip.entries().asSequence().map { it.name }
            .filter { it.startsWith("lib/") && it.endsWith(".so") }
            .toList()
    }

    /**
     * Prefixes each component class name and android:targetActivity that starts with "."
     * with [manifestPackage].
     */
    internal fun expandShorthandComponentNames(apk: ApkModule, manifestPackage: String) {
        val targets = apk.androidManifest.recursiveAttributes().asSequence()
            .filter { it.nameId == android.R.attr.targetActivity && it.valueType == ValueType.STRING }
        val shorthand = (componentNameAttributes(apk.androidManifest) + targets)
            .filter { it.valueAsString.startsWith(".") }
        shorthand.forEach { it.setValueAsString(manifestPackage + it.valueAsString) }
        Log.d(TAG, "  Expanded ${shorthand.size} shorthand component name(s)")
    }

    /** Sets only the manifest's package attribute. */
    internal fun updateManifestPackageOnly(apk: ApkModule, newPackage: String) {
        apk.androidManifest.packageName = newPackage
    }

    /** Removes android:sharedUserId from the manifest. */
    internal fun removeSharedUserId(apk: ApkModule) {
        if (apk.androidManifest.manifestElement.removeAttributesWithId(android.R.attr.sharedUserId)) {
            Log.d(TAG, "✓ Removed sharedUserId")
        }
    }

    /** Labels the clone's application after [appName], marked as a clone. */
    internal fun updateAppLabel(apk: ApkModule, appName: String, packageSlug: String) {
        apk.androidManifest.setApplicationLabel("$appName (Clone)")
        Log.d(TAG, "✓ App label set for $packageSlug: $appName (Clone)")
    }

    /**
     * Replaces [oldPackage] with [newPackage] in the manifest's string values that are not
     * component class names (authorities, permissions, taskAffinity and the like).
     */
    internal fun updateNonComponentReferences(apk: ApkModule, oldPackage: String, newPackage: String) {
        val manifest = apk.androidManifest
        val classNames = componentNameAttributes(manifest)
        val others = manifest.recursiveAttributes().asSequence().filter { attribute ->
            attribute.nameId != android.R.attr.targetActivity && classNames.none { it === attribute }
        }
        val count = replacePackage(others.toList(), oldPackage, newPackage)
        Log.d(TAG, "  Updated $count manifest reference(s)")
    }

    /**
     * Replaces [oldPackage] with [newPackage] in the string values of the compiled XML resources
     * under res/ and writes [apk] back.
     */
    internal fun updateXmlResourceFiles(apk: File, oldPackage: String, newPackage: String) {
        var updatedFiles = 0
        rewriteApk(apk) { entry, data ->
            // Compiled XML starts with the RES_XML_TYPE chunk, 0x0003 little-endian.
            val isCompiledXml = data.size > 8 && data[0].toInt() == 3 && data[1].toInt() == 0
            if (!entry.name.startsWith("res/") || !entry.name.endsWith(".xml") || !isCompiledXml) {
                return@rewriteApk data
            }
            val document = ResXmlDocument()
            document.readBytes(data.inputStream())
            if (replacePackage(document.recursiveAttributes().asSequence().toList(), oldPackage, newPackage) == 0) {
                data
            } else {
                updatedFiles++
                document.refresh()
                document.bytes
            }
        }
        Log.d(TAG, "  Updated $updatedFiles XML resource file(s)")
    }

    /** Drops the baseline profile entries, which no longer match the modified DEX files. */
    internal fun removeBaselineProfileFiles(apk: File) {
        rewriteApk(apk) { entry, data -> if (entry.name in BASELINE_PROFILES) null else data }
    }

    /**
     * Zipaligns [input] into [output]: entries in [ZipEntryOrder]'s order, the data of each
     * STORED entry on a 4-byte boundary and of each stored `.so` on a 4096-byte one, padded in
     * the local header's extra field.
     */
    internal fun alignApk(input: File, output: File) {
        val counter = object : FilterOutputStream(FileOutputStream(output)) {
            var count = 0L
            override fun write(b: Int) {
                out.write(b)
                count++
            }
            override fun write(b: ByteArray, off: Int, len: Int) {
                out.write(b, off, len)
                count += len
            }
        }
        ZipFile(input).use { zip ->
            ZipOutputStream(counter).use { out ->
                for (entry in zip.entries().toList().sortedWith(ZipEntryOrder())) {
                    val data = zip.getInputStream(entry).use { it.readBytes() }
                    val newEntry = copyEntry(entry, data)
                    out.closeEntry()
                    val alignment = when {
                        entry.method != ZipEntry.STORED -> 1
                        entry.name.endsWith(".so") -> 4096
                        else -> 4
                    }
                    // The local header is 30 bytes plus the name, then the extra field.
                    val dataStart = counter.count + 30 + entry.name.toByteArray().size
                    val padding = ((alignment - dataStart % alignment) % alignment).toInt()
                    if (padding > 0) newEntry.extra = ByteArray(padding)
                    out.putNextEntry(newEntry)
                    out.write(data)
                }
            }
        }
    }

    private fun componentNameAttributes(manifest: AndroidManifestBlock): List<ResXmlAttribute> =
        manifest.recursiveElements().asSequence()
            .filter { it.name in COMPONENT_TAGS }
            .mapNotNull { it.searchAttributeByResourceId(AndroidManifestBlock.ID_name) }
            .filter { it.valueType == ValueType.STRING }
            .toList()

    private fun replacePackage(attributes: List<ResXmlAttribute>, oldPackage: String, newPackage: String): Int {
        val matching = attributes.filter {
            it.valueType == ValueType.STRING && it.valueAsString.contains(oldPackage)
        }
        matching.forEach { it.setValueAsString(it.valueAsString.replace(oldPackage, newPackage)) }
        return matching.size
    }

    /** Rewrites [apk] in place with each entry's data passed through [transform]; null drops it. */
    private fun rewriteApk(apk: File, transform: (ZipEntry, ByteArray) -> ByteArray?) {
        val temp = File(apk.parentFile, "${apk.name}.tmp")
        ZipFile(apk).use { zip ->
            ZipOutputStream(FileOutputStream(temp)).use { out ->
                for (entry in zip.entries()) {
                    val data = transform(entry, zip.getInputStream(entry).use { it.readBytes() }) ?: continue
                    out.putNextEntry(copyEntry(entry, data))
                    out.write(data)
                }
            }
        }
        Files.move(temp.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /** A new entry for [data] with [entry]'s name and method; STORED needs size and CRC first. */
    private fun copyEntry(entry: ZipEntry, data: ByteArray): ZipEntry = ZipEntry(entry.name).apply {
        method = entry.method
        if (method == ZipEntry.STORED) {
            size = data.size.toLong()
            compressedSize = data.size.toLong()
            crc = CRC32().apply { update(data) }.value
        }
    }
}
