/*
 * Builds the small APKs that the plug-in tests work on, and reads their parts back for assertions.
 * manifest, dex and xmlResource each produce the bytes of one entry, with every package-dependent
 * string derived from the name passed in. writeApk bundles them through writeZip, and readManifest
 * and readDexStrings parse the result. install registers a package with Robolectric's shadow
 * package manager, so code that queries the PackageManager sees it as installed.
 */
package dev.app.cloosi.plugin

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.android.tools.smali.dexlib2.AccessFlags
import com.android.tools.smali.dexlib2.DexFileFactory
import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import com.android.tools.smali.dexlib2.iface.reference.StringReference
import com.android.tools.smali.dexlib2.immutable.ImmutableClassDef
import com.android.tools.smali.dexlib2.immutable.ImmutableDexFile
import com.android.tools.smali.dexlib2.immutable.ImmutableMethod
import com.android.tools.smali.dexlib2.immutable.ImmutableMethodImplementation
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction10x
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction21c
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableStringReference
import com.android.tools.smali.dexlib2.writer.io.MemoryDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool
import com.reandroid.arsc.chunk.xml.AndroidManifestBlock
import com.reandroid.arsc.chunk.xml.ResXmlDocument
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Builds small APKs (an ARSCLib manifest, a dexlib2 DEX) and reads them back, for tests. */
object TestApks {

    /** The string constants of the generated DEX, each containing [pkg] in another form. */
    fun strings(pkg: String) = listOf(pkg, "$pkg.provider", "L${pkg.replace('.', '/')}/Main;", "unrelated")

    /** A manifest with shorthand components and an alias, a provider, a permission and a sharedUserId. */
    fun manifest(pkg: String): ByteArray {
        val manifest = AndroidManifestBlock()
        manifest.packageName = pkg
        // sharedUserId is set on the manifest element itself, giving the clone tests an attribute
        // whose removal they can check.
        manifest.manifestElement.getOrCreateAndroidAttribute("sharedUserId", android.R.attr.sharedUserId)
            .setValueAsString("$pkg.shared")
        manifest.addUsesPermission("$pkg.permission.C2D_MESSAGE")
        // The application and main activity use the leading-dot shorthand, so tests can see how
        // names starting with "." are expanded.
        manifest.setApplicationClassName(".App")
        manifest.getOrCreateMainActivity(".MainActivity")
        // The alias's targetActivity is shorthand too, and ApkModifier handles it apart from
        // component names, so the alias covers that path.
        manifest.orCreateApplicationElement.newElement("activity-alias").apply {
            getOrCreateAndroidAttribute("name", AndroidManifestBlock.ID_name).setValueAsString(".Launcher")
            getOrCreateAndroidAttribute("targetActivity", android.R.attr.targetActivity)
                .setValueAsString(".MainActivity")
        }
        // The provider's class name does not contain the package but its authority does, so only
        // the authority should follow a package change.
        manifest.orCreateApplicationElement.newElement("provider").apply {
            getOrCreateAndroidAttribute("name", AndroidManifestBlock.ID_name)
                .setValueAsString("androidx.core.content.FileProvider")
            getOrCreateAndroidAttribute("authorities", AndroidManifestBlock.ID_authorities)
                .setValueAsString("$pkg.provider")
        }
        // refresh() runs before the bytes are taken, so the serialized block includes the elements
        // and attributes added above.
        manifest.refresh()
        return manifest.bytes
    }

    /** A DEX with one class of [type] whose method loads each of [strings]. */
    fun dex(type: String, strings: List<String>): ByteArray {
        // Each string is loaded by const-string into register 0 and return-void ends the method,
        // so the register count of 1 below is enough.
        val instructions = strings.map {
            ImmutableInstruction21c(Opcode.CONST_STRING, 0, ImmutableStringReference(it))
        } + ImmutableInstruction10x(Opcode.RETURN_VOID)
        val method = ImmutableMethod(
            type, "load", null, "V", AccessFlags.STATIC.value, null, null,
            ImmutableMethodImplementation(1, instructions, null, null)
        )
        val classDef = ImmutableClassDef(
            type, AccessFlags.PUBLIC.value, "Ljava/lang/Object;", null, null, null, null, listOf(method)
        )
        val store = MemoryDataStore()
        // Opcodes for API level 20 are used both here and in readDexStrings, so written and read
        // instructions agree.
        DexPool.writeTo(store, ImmutableDexFile(Opcodes.forApi(20), listOf(classDef)))
        return store.data
    }

    /** A compiled res/xml file whose `path` attribute names [pkg]. */
    fun xmlResource(pkg: String): ByteArray {
        val document = ResXmlDocument()
        // The attribute gets resource id 0, not an android id, so only the string-value rewrite of
        // res/ XML can change it.
        document.newElement("paths").newElement("files-path").getOrCreateAttribute("path", 0)
            .setValueAsString("$pkg/files")
        document.refresh()
        return document.bytes
    }

    /** Writes an APK of [pkg] to [file]; [dexType] null leaves the DEX out. */
    fun writeApk(
        file: File,
        pkg: String,
        dexType: String? = "L${pkg.replace('.', '/')}/BuildConfig;",
        extra: Map<String, ByteArray> = emptyMap()
    ): File {
        // Entries keep insertion order: manifest, the optional DEX, the XML resource and the
        // baseline profile. An entry in extra with the same name replaces the earlier one.
        val entries = mutableMapOf("AndroidManifest.xml" to manifest(pkg))
        if (dexType != null) entries["classes.dex"] = dex(dexType, strings(pkg))
        entries["res/xml/file_paths.xml"] = xmlResource(pkg)
        // A baseline profile is included so clone tests can check that it is dropped.
        entries["assets/dexopt/baseline.prof"] = byteArrayOf(1, 2, 3)
        writeZip(file, entries + extra)
        return file
    }

    /** Writes [entries] to [file]; names ending in ".so" or ".arsc" are STORED. */
    fun writeZip(file: File, entries: Map<String, ByteArray>) {
        ZipOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, data) ->
                val entry = ZipEntry(name)
                // ZipOutputStream needs the size and CRC before it writes a STORED entry, and
                // takes the compressed size from the size when that is unset. This makes the .so
                // and resources.arsc entries stored, so alignApk has to pad them.
                if (name.endsWith(".so") || name.endsWith(".arsc")) {
                    entry.method = ZipEntry.STORED
                    entry.size = data.size.toLong()
                    entry.crc = CRC32().apply { update(data) }.value
                }
                out.putNextEntry(entry)
                out.write(data)
            }
        }
    }

    /** Registers an installed app with Robolectric's package manager. */
    fun install(
        context: Context,
        pkg: String,
        label: String,
        sourceDir: String = "/data/app/$pkg/base.apk",
        splits: Array<String>? = null,
        flags: Int = 0
    ) {
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo().also {
            it.packageName = pkg
            it.sourceDir = sourceDir
            it.splitSourceDirs = splits
            it.nonLocalizedLabel = label
            // flags lets a test mark a package as a system app, for example with
            // ApplicationInfo.FLAG_SYSTEM.
            it.flags = flags
        }
        shadowOf(context.packageManager).installPackage(info)
    }

    /** The manifest of [apk]. */
    fun readManifest(apk: File): AndroidManifestBlock = ZipFile(apk).use { zip ->
        AndroidManifestBlock.load(zip.getInputStream(zip.getEntry("AndroidManifest.xml")))
    }

    /** Every string constant loaded by the DEX code of [apk]. */
    fun readDexStrings(apk: File): List<String> =
        DexFileFactory.loadDexEntry(apk, "classes.dex", true, Opcodes.forApi(20)).dexFile.classes
            .flatMap { it.methods }
            .flatMap { it.implementation?.instructions ?: emptyList() }
            .mapNotNull { ((it as? ReferenceInstruction)?.reference as? StringReference)?.string }
}
