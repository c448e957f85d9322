/*
 * Lists the device's non-system apps, other than this host package, as InstalledApp records sorted
 * by lowercase label, doing the work on the IO dispatcher. Before building the list it prunes
 * registry entries whose cloned packages are no longer installed. It then marks each app as
 * duplicated when its package is a key in that registry.
 */
package dev.app.cloosi.plugin.services

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log
import com.example.app_modifier_plugin.models.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for app operations.
 */
class AppRepository(private val context: Context) {
    
    companion object {
        private const val TAG = "AppRepository"
    }
    
    /**
     * One registry per repository; each isClone call re-reads and parses the stored JSON map.
     */
    private val cloneRegistry = CloneRegistry(context)
    
    /**
     * Get list of installed apps (excluding system apps).
     */
    suspend fun getInstalledApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        
        // Clean up clone entries for uninstalled packages
        cloneRegistry.cleanupUninstalledClones()
        
        // Apps with the FLAG_SYSTEM bit are dropped, including updated system apps, which keep
        // that bit.
        installedPackages
            .filter { app ->
                // Filter out system apps and this app itself
                ((app.flags and ApplicationInfo.FLAG_SYSTEM) == 0) && app.packageName != context.packageName
            }
            .mapNotNull { app ->
                try {
                    val appName = packageManager.getApplicationLabel(app).toString()
                    val appIcon = packageManager.getApplicationIcon(app)
                    
                    // Check if this is a cloned app
                    val isClone = cloneRegistry.isClone(app.packageName)
                    
                    // Only logged here; the original package never reaches the returned record.
                    if (isClone) {
                        val originalPackage = cloneRegistry.getOriginalPackage(app.packageName)
                        Log.d(TAG, "Found clone: ${app.packageName} (original: $originalPackage)")
                    }
                    
                    InstalledApp(
                        packageName = app.packageName,
                        appName = appName,
                        icon = appIcon,
                        sourceDir = app.sourceDir,
                        splitSourceDirs = app.splitSourceDirs,
                        isDuplicated = isClone
                    )
                } catch (e: Exception) {
                    // An app whose label or icon lookup throws is skipped rather than failing the
                    // call, so five apps with one failure yield four entries.
                    null
                }
            }
            .sortedBy { it.appName.lowercase() }
    }
}
