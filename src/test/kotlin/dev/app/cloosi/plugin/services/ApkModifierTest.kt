/*
 * Drives ApkModifier end to end on APKs from TestApks, registered with Robolectric, and checks the
 * output with apksig's ApkVerifier, ARSCLib and dexlib2. Each clone or re-sign test writes in.apk,
 * and a split where needed, to filesDir, installs the package, and asserts on the signed files
 * returned. Other tests call alignApk and ApkSigner directly.
 */
package dev.app.cloosi.plugin.services

import android.content.Context
import android.content.pm.PackageManager
import com.android.apksig.ApkVerifier
import com.example.app_modifier_plugin.models.InstalledApp
import com.reandroid.arsc.chunk.xml.ResXmlDocument
import dev.app.cloosi.plugin.TestApks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ApkModifierTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val pkg = "com.example.demo"
    private val modifier = ApkModifier(context)

    /**
     * The package manager entry and the InstalledApp get the same paths, so both sources the
     * pipeline may consult agree.
     */
    private fun installedApp(apk: File, splits: Array<String>? = null): InstalledApp {
        TestApks.install(context, pkg, "Demo", apk.path, splits)
        return InstalledApp(pkg, "Demo", context.getDrawable(android.R.drawable.sym_def_app_icon)!!, apk.path, splits)
    }

    /**
     * The split holds only a manifest, which is enough for it to be signed next to the base.
     */
    private fun split(): File = File(context.filesDir, "split_config.apk").also {
        TestApks.writeZip(it, mapOf("AndroidManifest.xml" to TestApks.manifest(pkg)))
    }

    /**
     * The verifier's errors become the failure message, so a failed check shows why.
     */
    private fun assertSigned(apk: File) {
        val result = ApkVerifier.Builder(apk).build().verify()
        assertTrue(result.errors.toString(), result.isVerified)
    }

    @Test
    fun cloneRewritesManifestDexAndResourcesInEachMode() = runBlocking {
        // Each pass rewrites in.apk and the split, so every mode starts from fresh input files.
        for (mode in CloneMode.values()) {
            val app = installedApp(TestApks.writeApk(File(context.filesDir, "in.apk"), pkg), arrayOf(split().path))
            val updates = mutableListOf<ApkModifier.ProgressUpdate>()

            val files = modifier.cloneApp(app, mode) { updates.add(it) }.getOrThrow()

            assertEquals(2, files.size)
            val clone = files[0]
            files.forEach { assertSigned(it) }
            val manifest = TestApks.readManifest(clone)
            val newPkg = manifest.packageName
            assertNotEquals(pkg, newPkg)
            // The new name must keep the original length, 16 characters for "com.example.demo".
            assertEquals(pkg.length, newPkg.length)
            assertEquals(pkg, modifier.cloneRegistry.getOriginalPackage(newPkg))
            // Shorthand names still point at the original classes; other references move.
            val values = manifest.recursiveAttributes().asSequence().map { it.valueAsString }.toList()
            // "Demo (Clone)" comes from the installed label "Demo".
            val expected = listOf("$pkg.App", "$pkg.MainActivity", "$newPkg.permission.C2D_MESSAGE", "$newPkg.provider", "Demo (Clone)")
            assertTrue(values.toString(), values.containsAll(expected))
            assertNull(manifest.manifestElement.searchAttributeByResourceId(android.R.attr.sharedUserId))
            // Each mode writes the same path, which the parser keeps open: it reads a copy.
            val copy = clone.copyTo(File(context.filesDir, "$mode.apk"))
            val parsed = context.packageManager.getPackageArchiveInfo(copy.path, PackageManager.GET_ACTIVITIES)
            // The alias keeps its original class name, and the parsed targetActivity must be the
            // fully expanded original name.
            val alias = parsed!!.activities!!.single { it.name == "$pkg.Launcher" }
            assertEquals("$pkg.MainActivity", alias.targetActivity)
            val slash = newPkg.replace('.', '/')
            // Only SERVER_COMPATIBILITY keeps the exact package constant. The provider string and
            // the type descriptor move in every mode.
            val applicationId = if (mode == CloneMode.SERVER_COMPATIBILITY) pkg else newPkg
            assertEquals(listOf(applicationId, "$newPkg.provider", "L$slash/Main;", "unrelated"), TestApks.readDexStrings(clone))
            ZipFile(clone).use { zip ->
                assertNull(zip.getEntry("assets/dexopt/baseline.prof"))
                val xml = ResXmlDocument().apply { readBytes(zip.getInputStream(zip.getEntry("res/xml/file_paths.xml"))) }
                assertEquals(listOf("$newPkg/files"), xml.recursiveAttributes().asSequence().map { it.valueAsString }.toList())
            }
            assertEquals(ApkModifier.ProgressUpdate(ApkModifier.Stage.COMPLETE, 100, "Ready to install!"), updates.last())
        }
    }

    @Test
    fun cloneKeepsApplicationIdWhenStartAppSdkIsPresent() = runBlocking {
        // The DEX class lies under com/startapp/sdk, and even in STANDARD mode the first constant,
        // the package name itself, must stay unchanged.
        val apk = TestApks.writeApk(File(context.filesDir, "in.apk"), pkg, "Lcom/startapp/sdk/Ads;")
        val clone = modifier.cloneApp(installedApp(apk), CloneMode.STANDARD) {}.getOrThrow().single()
        assertEquals(pkg, TestApks.readDexStrings(clone).first())
    }

    @Test
    fun cloneWithoutDexFailsAndLeavesNoFiles() = runBlocking {
        // dexType null leaves out classes.dex. The test then requires a "DEX modification failed"
        // message, no files left under cacheDir and no registry entry.
        val apk = TestApks.writeApk(File(context.filesDir, "in.apk"), pkg, dexType = null)
        val result = modifier.cloneApp(installedApp(apk), CloneMode.STANDARD) {}
        assertTrue(result.exceptionOrNull()!!.message!!.startsWith("DEX modification failed"))
        assertEquals(emptyList<File>(), context.cacheDir.walk().filter { it.isFile }.toList())
        assertTrue(modifier.cloneRegistry.getAllClones().isEmpty())
    }

    @Test
    fun cloneOfMissingApkFails() = runBlocking {
        // The path does not exist, so only a failed Result is required, not any particular
        // message.
        val result = modifier.cloneApp(installedApp(File(context.filesDir, "missing.apk")), CloneMode.STANDARD) {}
        assertTrue(result.isFailure)
    }

    @Test
    fun modifyAppResignsBaseAndSplitUnderTheOriginalPackage() = runBlocking {
        val apk = TestApks.writeApk(File(context.filesDir, "in.apk"), pkg)

        val files = modifier.modifyApp(installedApp(apk, arrayOf(split().path))) {}.getOrThrow()

        assertEquals(2, files.size)
        val (signed, signedSplit) = files
        assertSigned(signed)
        assertEquals(pkg, TestApks.readManifest(signed).packageName)
        // Re-signing must leave every DEX constant as TestApks.strings(pkg) wrote it.
        assertEquals(TestApks.strings(pkg), TestApks.readDexStrings(signed))
        assertSigned(signedSplit)
        val signers = listOf(signed, signedSplit).map { ApkVerifier.Builder(it).build().verify().signerCertificates }
        assertEquals(signers[0], signers[1])
        // The extracted copy under cacheDir/extracted_apks must be gone once signing finishes.
        assertFalse(File(context.cacheDir, "extracted_apks/$pkg.apk").exists())
    }

    @Test
    fun alignApkOrdersEntriesAndAlignsStoredData() {
        val input = File(context.filesDir, "unaligned.apk")
        // writeZip stores the .so and .arsc entries, so they need padding. The manifest and x.txt
        // are deflated and need none.
        TestApks.writeZip(input, mapOf(
            "AndroidManifest.xml" to ByteArray(7),
            "resources.arsc" to ByteArray(5),
            "x.txt" to ByteArray(3),
            "lib/arm64-v8a/libdemo.so" to ByteArray(9)
        ))
        val output = File(context.filesDir, "aligned.apk")

        modifier.alignApk(input, output)

        val names = ZipFile(output).use { zip -> zip.entries().toList().map { it.name } }
        // This expected order is the order ZipEntryOrder must produce.
        assertEquals(listOf("lib/arm64-v8a/libdemo.so", "resources.arsc", "AndroidManifest.xml", "x.txt"), names)
        val bytes = output.readBytes()
        // ISO-8859-1 maps each byte to one character, so indices in the text equal byte offsets in
        // the file.
        val text = String(bytes, Charsets.ISO_8859_1)
        val u16 = { at: Int -> (bytes[at].toInt() and 0xff) or ((bytes[at + 1].toInt() and 0xff) shl 8) }
        fun dataOffset(name: String): Int {
            // A local header is the signature, 26 more bytes and then the name. The name length
            // sits at offset 26 and the extra length at 28, both little-endian, and data begins
            // after 30 bytes plus both. Example: the .so entry comes first at offset 0 with a
            // 24-byte name, so 54 bytes precede its padding, and 4042 bytes of extra give 4096.
            val header = Regex("PK\u0003\u0004.{26}" + Regex.escape(name), RegexOption.DOT_MATCHES_ALL).find(text)!!.range.first
            return header + 30 + u16(header + 26) + u16(header + 28)
        }
        assertEquals(0, dataOffset("lib/arm64-v8a/libdemo.so") % 4096)
        assertEquals(0, dataOffset("resources.arsc") % 4)
    }

    @Test
    fun signerReusesItsKey() = runBlocking {
        // Two separate ApkSigner instances sign APKs of different packages, and their certificates
        // must be equal.
        val signer = ApkSigner(context)
        val first = signer.signApk(TestApks.writeApk(File(context.cacheDir, "a.apk"), pkg))
        val second = ApkSigner(context).signApk(TestApks.writeApk(File(context.cacheDir, "b.apk"), "org.other.app"))
        val certificates = listOf(first, second).map { ApkVerifier.Builder(it).build().verify().signerCertificates }
        assertEquals(certificates[0], certificates[1])
    }
}
