/*
 * Runs cloneApp, or modifyApp with -Dresign=true, on a base APK named by system properties. The
 * APK is first registered with Robolectric's package manager so that AppRepository lists it. It
 * prints progress, the signed files copied to target/, and the clone registry.
 */
package dev.app.cloosi.plugin.example

import android.content.Context
import com.reandroid.apk.ApkModule
import dev.app.cloosi.plugin.TestApks
import dev.app.cloosi.plugin.services.ApkModifier
import dev.app.cloosi.plugin.services.AppRepository
import dev.app.cloosi.plugin.services.CloneMode
import dev.app.cloosi.plugin.services.CloneRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The host app's part, under Robolectric as the device (not run by `mvn test`):
 * `mvn -q test -Dtest=HostExample -Dapk=app.apk [-Dsplits=a.apk,b.apk] [-Dmode=SERVER_COMPATIBILITY] [-Dresign=true]`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()
        val apk = File(System.getProperty("apk") ?: error("name the base APK with -Dapk=path/to/app.apk"))
        val splits = System.getProperty("splits")?.split(",")?.map { File(it).absolutePath }?.toTypedArray()
        // The package name comes from the APK's manifest. If ARSCLib cannot load it,
        // "com.example.app" is registered instead.
        val pkg = runCatching { ApkModule.loadApkFile(apk).use { it.packageName } }.getOrDefault("com.example.app")
        TestApks.install(context, pkg, apk.nameWithoutExtension, apk.absolutePath, splits)

        // first() throws NoSuchElementException when the listed apps do not include the registered
        // package.
        val app = AppRepository(context).getInstalledApps().onEach { println("Installed: ${it.packageName} (${it.appName})") }
            .first { it.packageName == pkg }
        val modifier = ApkModifier(context)
        val progress = { update: ApkModifier.ProgressUpdate -> println("[${update.progress}%] ${update.stage}: ${update.message}") }
        // toBoolean() is true only for "true" in any case, so an absent property leads to cloning.
        val result = if (System.getProperty("resign").toBoolean()) {
            modifier.modifyApp(app, progress)
        } else {
            // valueOf throws IllegalArgumentException for a name that is not a CloneMode constant.
            // An absent property means STANDARD.
            modifier.cloneApp(app, CloneMode.valueOf(System.getProperty("mode") ?: "STANDARD"), progress)
        }
        // Robolectric deletes its data directory after the run, so the result is kept in target/.
        result.onSuccess { files -> files.forEach { println("Signed APK: ${it.copyTo(File("target", it.name), true).path}") } }
            .onFailure { println("Failed: ${it.message}") }
        println("Clone registry: ${CloneRegistry(context).getAllClones()}")
    }
}
