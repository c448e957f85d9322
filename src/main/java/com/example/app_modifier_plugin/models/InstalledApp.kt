package com.example.app_modifier_plugin.models

import android.graphics.drawable.Drawable

/**
 * Represents an installed app
 * @param packageName The package name of the app
 * @param appName The display name of the app
 * @param icon The app's icon
 * @param sourceDir Path to the base APK file
 * @param splitSourceDirs Array of paths to split APK files (for Android App Bundle apps)
 * @param isDuplicated Whether this app is a duplicated copy
 */
data class InstalledApp(
    val packageName: String,
    val appName: String,
    val icon: Drawable,
    val sourceDir: String,
    val splitSourceDirs: Array<String>? = null,
    val isDuplicated: Boolean = false
) {
}
