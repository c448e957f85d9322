package dev.app.cloosi.plugin.services

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/**
 * Registry for tracking cloned app mappings.
 * Stores the mapping between cloned package names and their original package names.
 */
class CloneRegistry(private val context: Context) {
    
    companion object {
        private const val TAG = "CloneRegistry"
        private const val PREFS_NAME = "clone_registry"
        private const val KEY_CLONE_MAP = "clone_map"
    }
    
    /**
     * The whole registry is one JSON string under KEY_CLONE_MAP, keyed by clone package. Several
     * clones may map to one original, but each clone has exactly one original.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Register a clone mapping.
     * @param clonedPackageName The cloned app's package name
     * @param originalPackageName The original app's package name
     */
    fun registerClone(clonedPackageName: String, originalPackageName: String) {
        try {
            // Read, change and write back the whole map. Registering an existing clone name
            // replaces its original.
            val currentMap = getAllClonesInternal().toMutableMap()
            currentMap[clonedPackageName] = originalPackageName
            saveCloneMap(currentMap)
            Log.d(TAG, "Registered clone: $clonedPackageName -> $originalPackageName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register clone", e)
        }
    }
    
    /**
     * Get the original package name for a cloned app.
     * @param clonedPackageName The cloned app's package name
     * @return The original package name, or null if not found
     */
    fun getOriginalPackage(clonedPackageName: String): String? {
        return try {
            val map = getAllClonesInternal()
            map[clonedPackageName]
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get original package", e)
            null
        }
    }
    
    /**
     * Check if a package is a cloned app.
     * @param packageName The package name to check
     * @return true if it's a cloned app, false otherwise
     */
    fun isClone(packageName: String): Boolean {
        return try {
            val map = getAllClonesInternal()
            map.containsKey(packageName)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check if clone", e)
            false
        }
    }
    
    /**
     * Remove a clone mapping.
     * @param clonedPackageName The cloned app's package name to remove
     */
    fun removeClone(clonedPackageName: String) {
        try {
            val currentMap = getAllClonesInternal().toMutableMap()
            // Writes only when the key was present, so removing an unknown name leaves storage
            // untouched.
            if (currentMap.remove(clonedPackageName) != null) {
                saveCloneMap(currentMap)
                Log.d(TAG, "Removed clone: $clonedPackageName")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to remove clone", e)
        }
    }
    
    /**
     * Get all clone mappings.
     * @return Map of cloned package name -> original package name
     */
    fun getAllClones(): Map<String, String> {
        return try {
            getAllClonesInternal()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get all clones", e)
            emptyMap()
        }
    }
    
    /**
     * Internal method to get the clone map from SharedPreferences.
     */
    private fun getAllClonesInternal(): Map<String, String> {
        // A missing key means no clones have been registered yet.
        val json = prefs.getString(KEY_CLONE_MAP, null) ?: return emptyMap()
        
        return try {
            val jsonObject = JSONObject(json)
            val map = mutableMapOf<String, String>()
            jsonObject.keys().forEach { key ->
                map[key] = jsonObject.getString(key)
            }
            map
        } catch (e: Exception) {
            // Unparseable JSON is treated as an empty registry. The next save then replaces the
            // stored value with only the new map.
            Log.e(TAG, "Failed to parse clone map JSON", e)
            emptyMap()
        }
    }
    
    /**
     * Save the clone map to SharedPreferences.
     */
    private fun saveCloneMap(map: Map<String, String>) {
        val jsonObject = JSONObject()
        map.forEach { (key, value) ->
            jsonObject.put(key, value)
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read already sees the change.
        prefs.edit().putString(KEY_CLONE_MAP, jsonObject.toString()).apply()
    }
    
    /**
     * Clean up clone entries for packages that are no longer installed.
     */
    fun cleanupUninstalledClones() {
        try {
            val currentMap = getAllClonesInternal().toMutableMap()
            val packageManager = context.packageManager
            val toRemove = mutableListOf<String>()
            
            // Any failure from getPackageInfo, not only "not found", marks the clone as
            // uninstalled.
            currentMap.keys.forEach { clonedPackage ->
                try {
                    // Try to get package info to verify it's installed
                    packageManager.getPackageInfo(clonedPackage, 0)
                } catch (e: Exception) {
                    // Package not installed, mark for removal
                    toRemove.add(clonedPackage)
                }
            }
            
            // Storage is rewritten only when at least one entry was dropped.
            if (toRemove.isNotEmpty()) {
                toRemove.forEach { currentMap.remove(it) }
                saveCloneMap(currentMap)
                Log.d(TAG, "Cleaned up ${toRemove.size} uninstalled clones: $toRemove")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup uninstalled clones", e)
        }
    }
}
