package dev.app.cloosi.plugin.models

import android.graphics.drawable.Drawable

/**
 * Data class representing an installed app on the device
 */
data class InstalledApp(
    val packageName: String,
    val appName: String,
    val icon: Drawable,
    val sourceDir: String,
    val splitSourceDirs: Array<String>? = null,
    val isDuplicated: Boolean = false
)
