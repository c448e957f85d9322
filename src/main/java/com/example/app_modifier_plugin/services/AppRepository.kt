/*
 * Lists user-installed apps other than this one as InstalledApp entries, reading labels, icons and
 * APK paths from the PackageManager on the IO dispatcher. Each entry is flagged as a duplicate
 * when its package name looks like another installed package plus a four-character suffix.
 */
package com.example.app_modifier_plugin.services

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.example.app_modifier_plugin.models.InstalledApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.regex.Pattern

class AppRepository(private val context: Context) {
    
    suspend fun getInstalledApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        
        val filteredPackages = packages.filter { app ->
            // Filter out system apps and this app itself
            (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0 &&
            app.packageName != context.packageName
        }
        
        // An app whose label, icon or path fails to load, including a null sourceDir hitting the
        // !! below, is dropped rather than failing the whole list; results sort case-insensitively
        // by name.
        filteredPackages.mapNotNull { app ->
            try {
                val appName = pm.getApplicationLabel(app).toString()
                val icon = pm.getApplicationIcon(app)
                val apkPath = app.sourceDir
                
                InstalledApp(
                    packageName = app.packageName,
                    appName = appName,
                    icon = icon,
                    sourceDir = apkPath!!,
                    splitSourceDirs = app.splitSourceDirs,
                    isDuplicated = isDuplicateApp(app.packageName, packages)
                )
            } catch (e: Exception) {
                null
            }
        }.sortedBy { it.appName.lowercase() }
    }
    
    /**
     * Checks the unfiltered list, so system apps can also be the base: for "com.foo.ab12" the
     * suffix ".ab12" matches, and the result is true only if "com.foo" is installed.
     */
    private fun isDuplicateApp(packageName: String, allApps: List<ApplicationInfo>): Boolean {
        val duplicatePattern = Pattern.compile("\\.[a-z0-9]{4}$")
        val matcher = duplicatePattern.matcher(packageName)
        
        if (matcher.find(0)) {
            val baseName = packageName.substringBeforeLast(".")
            return allApps.any { it.packageName == baseName }
        }
        
        return false
    }
}
