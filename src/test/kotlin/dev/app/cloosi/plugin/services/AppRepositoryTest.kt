/*
 * Checks which installed apps each of the two AppRepository versions lists, in what order, and
 * which it marks as duplicated. The inputs are a fixed set of Robolectric packages and, for the
 * newer one, clone registry entries.
 */
package dev.app.cloosi.plugin.services

import android.content.Context
import android.content.pm.ApplicationInfo
import dev.app.cloosi.plugin.TestApks
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.example.app_modifier_plugin.services.AppRepository as OlderAppRepository

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Five packages are installed: three user apps, one flagged FLAG_SYSTEM, and the host package
     * itself. Only the three user apps are expected in either listing.
     */
    private fun installApps() {
        TestApks.install(context, "com.example.notes", "notes")
        TestApks.install(context, "com.example.notes.ab12", "Notes copy")
        TestApks.install(context, "org.sample.game", "Arcade")
        TestApks.install(context, "com.android.system", "System", flags = ApplicationInfo.FLAG_SYSTEM)
        TestApks.install(context, context.packageName, "Host")
    }

    @Test
    fun listsUserAppsSortedAndMarksRegisteredClones() = runBlocking {
        installApps()
        val registry = CloneRegistry(context)
        // The second entry names a clone, com.example.gone, that is never installed.
        registry.registerClone("org.sample.game", "org.sample.original")
        registry.registerClone("com.example.gone", "com.example.notes")

        val apps = AppRepository(context).getInstalledApps()

        // "notes" can precede "Notes copy" only if labels are compared without regard to case,
        // since plain String order puts uppercase N first.
        assertEquals(listOf("Arcade", "notes", "Notes copy"), apps.map { it.appName })
        assertEquals(listOf(true, false, false), apps.map { it.isDuplicated })
        assertEquals("/data/app/org.sample.game/base.apk", apps[0].sourceDir)
        // Listing drops the registry entry of the clone that is no longer installed.
        assertEquals(mapOf("org.sample.game" to "org.sample.original"), registry.getAllClones())
    }

    @Test
    fun olderRepositoryMarksFourCharacterCopiesOfAnInstalledApp() = runBlocking {
        installApps()

        val apps = OlderAppRepository(context).getInstalledApps()

        assertEquals(listOf("Arcade", "notes", "Notes copy"), apps.map { it.appName })
        // Only com.example.notes.ab12 is marked, which is the installed com.example.notes plus a
        // dot and four characters.
        assertEquals(listOf(false, false, true), apps.map { it.isDuplicated })
    }
}
