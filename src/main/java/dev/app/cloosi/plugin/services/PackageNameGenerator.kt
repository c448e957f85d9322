package dev.app.cloosi.plugin.services

import android.content.Context
import android.util.Log

/**
 * Service for generating and validating new package names for cloned apps.
 */
class PackageNameGenerator(private val context: Context) {
    
    companion object {
        private const val TAG = "PackageNameGenerator"
        private const val MAX_RANDOM_ATTEMPTS = 100
        private const val RANDOM_SUFFIX_LENGTH = 4
    }
    
    /**
     * Generate a random package name of the same length as the original.
     * Strategy: keep every segment except the last one and replace the last
     * segment with random characters of the same length.
     * 
     * @param originalPackage The original package name to base the clone on
     * @return A new random package name
     */
    fun generateRandomPackageName(originalPackage: String): String {
        val expectedLength = originalPackage.length
        val segments = originalPackage.split(".")
        val alphabet = ('a'..'z') + ('0'..'9')
        
        // Only the last segment changes, so the name keeps the original's length. Example:
        // "com.example.app" (15 chars) becomes "com.example.k3x", also 15.
        for (attempt in 1..MAX_RANDOM_ATTEMPTS) {
            // Keep every segment except the last one
            val keptSegments = segments.dropLast(1)
            
            // Generate a random replacement for the last segment with the same length
            val lastSegmentLength = segments.last().length
            // If the last segment is empty, this still emits one letter. The length check then
            // fails on every attempt and the reversed fallback runs.
            val randomSegment = buildString {
                // First character must be a letter
                append(('a'..'z').random())
                // Rest can be letters or digits
                repeat(lastSegmentLength - 1) {
                    append(alphabet.random())
                }
            }
            
            // Combine kept segments and the random segment
            var candidate = randomSegment
            if (keptSegments.isNotEmpty()) {
                candidate = keptSegments.joinToString(".") + "." + randomSegment
            }
            
            // Validate and length match
            if (candidate.length == expectedLength &&
                validatePackageName(candidate) &&
                !isPackageNameInstalled(candidate)
            ) {
                Log.d(TAG, "Generated random package name: $originalPackage -> $candidate")
                return candidate
            }
        }
        
        // Fallback: try reversing segments
        Log.w(TAG, "Random generation failed after $MAX_RANDOM_ATTEMPTS attempts, falling back to reversed segments")
        // Reversing keeps the same characters, so the length is unchanged. Example:
        // "com.example.app" becomes "app.example.com".
        val reversed = segments.reversed().joinToString(".")
        if (validatePackageName(reversed) && !isPackageNameInstalled(reversed)) {
            Log.d(TAG, "Generated reversed package name: $reversed")
            return reversed
        }
        
        // Absolutely last resort: add random suffix to the original
        Log.w(TAG, "All strategies failed, using random suffix on original")
        val randomSuffix = (1..RANDOM_SUFFIX_LENGTH)
            .map { alphabet.random() }
            .joinToString("")
        // The result is not passed to validatePackageName or the installed check. Example:
        // "com.example.app" keeps its first 11 chars, giving "com.example" plus 4 random chars and
        // dropping a dot.
        return if (originalPackage.length >= RANDOM_SUFFIX_LENGTH) {
            originalPackage.take(originalPackage.length - RANDOM_SUFFIX_LENGTH) + randomSuffix
        } else {
            originalPackage + randomSuffix
        }
    }
    
    /**
     * Check if a package name is already installed on the device.
     * 
     * @param packageName The package name to check
     * @return true if the package is installed, false otherwise
     */
    fun isPackageNameInstalled(packageName: String): Boolean {
        return try {
            // getPackageInfo throws when the name is not installed, so reaching the next line
            // means it exists.
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Validate that a package name follows Android rules.
     * - Must have at least 2 segments
     * - Each segment must start with a letter
     * - Segments can only contain letters, digits, and underscores
     * 
     * @param packageName The package name to validate
     * @return true if valid, false otherwise
     */
    fun validatePackageName(packageName: String): Boolean {
        val segments = packageName.split(".")
        
        // Must have at least 2 segments
        if (segments.size < 2) return false
        
        // Each segment must be valid
        return segments.all { segment ->
            segment.isNotEmpty() && 
            segment[0].isLetter() &&
            segment.all { it.isLetterOrDigit() || it == '_' }
        }
    }
    
}
