package com.example.app_modifier_plugin.services

import Q2.h

import S2.g

import X2.p_2

import android.util.Log

import com.google.android.gms.internal.measurement.D1_2

import e3.d

import g3.i_2

import i2.x_2

import java.io.File
import java.io.FileOutputStream

import k3.f

import q3.E_2
import q3.F_2
import q3.G
import q3.K

/**
 * DEX modifier using string reference rewriting.
 * 
 * Strategy:
 * 1. Pre-scan classes to find classes with package references
 * 2. Selectively rewrite only classes that need modification
 * 3. Copy unchanged classes directly
 * 4. Process one DEX at a time
 * 5. Use temp files
 */
class DexModifier {
    
    companion object {
        private const val TAG = "DexModifier"
    }
    
    data class DexModificationResult(
        val totalClasses: Int,
        val modifiedClasses: Int,
        val modifiedFiles: Int
    )
    
    /**
     * Check if a class contains string references to the target package.
     * This is a lightweight pre-scan to avoid processing classes unnecessarily.
     */
    private fun classNeedsModification(
        classDef: e3.a_2,
        targetPackage: String
    ): Boolean {
        try {
            // Only string references held by i_2 instructions whose reference is a g are
            // inspected. Methods without an implementation are skipped.
            for (method in classDef.t() as Iterable<d>) {
                val impl = method.g() ?: continue
                
                for (instruction in impl.b() as Iterable<g3.e>) {
                    if (instruction is i_2) {
                        val ref = instruction.c()
                        if (ref is g) {
                            val str = ref.p()
                            if (str.contains(targetPackage) || 
                                str.contains(targetPackage.replace('.', '/'))) {
                                return true
                            }
                        }
                    }
                }
            }
            return false
        } catch (e: Exception) {
            // An error during the scan marks the class for rewriting rather than silently copying
            // it unchanged.
            return true // If error, assume needs modification to be safe
        }
    }
    
    /**
     * Modifies string constants in DEX files (package name only).
     * Processes ONE DEX at a time to minimize memory usage.
     */
    fun modifyStringConstantsInApk(
        apkFile: File,
        oldPackageName: String,
        newPackageName: String,
        onProgress: (Int) -> Unit
    ): DexModificationResult {
        Log.d(TAG, "=== Starting DEX Modification ===")
        Log.d(TAG, "APK: ${apkFile.name}")
        
        // Check available heap memory
        val runtime = Runtime.getRuntime()
        // Integer division gives whole MB. For example, 536870912 bytes gives 512.
        val maxMemoryMB = runtime.maxMemory() / 1024 / 1024
        // Each term is truncated to whole MB before subtracting, so this can differ by 1 MB from
        // truncating the difference.
        val usedMemoryMB = (runtime.totalMemory() / 1024 / 1024) - (runtime.freeMemory() / 1024 / 1024)
        
        Log.d(TAG, "Heap Memory: $maxMemoryMB MB max (largeHeap enabled)")
        Log.d(TAG, "  Currently using: $usedMemoryMB MB")
        Log.d(TAG, "  Available: ${maxMemoryMB - usedMemoryMB} MB")
        
        // Below 256 MB the method only warns and carries on.
        if (maxMemoryMB < 256) {
            Log.w(TAG, "⚠️ Low heap limit ($maxMemoryMB MB). Large apps may fail.")
        } else {
            Log.d(TAG, "✓ Sufficient heap for large apps")
        }
        
        val oldPackageSlash = oldPackageName.replace('.', '/')
        val newPackageSlash = newPackageName.replace('.', '/')
        
        var totalClasses = 0
        var modifiedClasses = 0
        var modifiedFiles = 0
        
        try {
            // The timestamped name keeps separate runs in the same parent directory from sharing
            // one temp folder.
            val cacheDir = File(apkFile.parentFile, "dex_temp_${System.currentTimeMillis()}")
            cacheDir.mkdirs()
            
            try {
                // Get list of DEX files
                val dexEntryNames = java.util.zip.ZipFile(apkFile).use { zipFile ->
                    zipFile.entries().asSequence()
                        .filter { isDexEntry(it) }
                        .map { it.name }
                        .toList()
                }
                
                // Returning here still passes through the finally, so the empty temp directory is
                // removed.
                if (dexEntryNames.isEmpty()) {
                    Log.w(TAG, "No DEX files found in APK")
                    return DexModificationResult(0, 0, 0)
                }
                
                Log.d(TAG, "Found ${dexEntryNames.size} DEX file(s) to process")
                
                val dexFileMapping = mutableMapOf<String, File>()
                // One opcodes object serves both for loading each DEX and for building its
                // replacement, so reading and writing agree.
                val opcodes = h(20, -1)
                
                // Progress is reported before each DEX is processed. With 3 DEX files the values
                // are 33, 66 and 100, so 100 appears before the last file is done.
                dexEntryNames.forEachIndexed { index, dexName ->
                    onProgress((index + 1) * 100 / dexEntryNames.size)
                    
                    var classCount = 0
                    try {
                        Log.d(TAG, "Processing $dexName...")
                        
                        // Force garbage collection between DEX files
                        if (index > 0) {
                            System.gc()
                            Thread.sleep(100)
                        }
                        
                        // Load DEX file
                        val dexFile = x_2.e(apkFile, dexName, opcodes).g()
                        val allClasses = dexFile.c() as Collection<p_2>
                        classCount = allClasses.size
                        
                        totalClasses += classCount
                        Log.d(TAG, "  Classes: $classCount")
                        
                        // Check available memory
                        val runtime = Runtime.getRuntime()
                        // Free heap is the max heap minus what is in use. With max 512 MB, total
                        // 300 MB and free 100 MB, this gives 512 - 200 = 312 MB.
                        val freeMemoryMB = (runtime.maxMemory() - 
                            (runtime.totalMemory() - runtime.freeMemory())) / 1024 / 1024
                        Log.d(TAG, "  Free memory: ${freeMemoryMB} MB")
                        
                        // Below 20 MB the method still continues after the extra collection and
                        // sleep.
                        if (freeMemoryMB < 20) {
                            Log.w(TAG, "  Low memory detected, forcing aggressive GC...")
                            System.gc()
                            System.runFinalization()
                            Thread.sleep(200)
                        }
                        
                        // OPTIMIZATION: Pre-scan to identify classes that need modification
                        val classesToModify = mutableSetOf<String>()
                        Log.d(TAG, "  Pre-scanning for classes with package references...")
                        var scannedCount = 0
                        for (classDef in allClasses) {
                            scannedCount++
                            if (scannedCount % 2000 == 0) {
                                Log.v(TAG, "    Scanned $scannedCount/$classCount classes...")
                            }
                            // The pre-scan uses the same dot and slash tests as
                            // updateStringConstant, so any class it skips would have had no string
                            // changed anyway.
                            if (classNeedsModification(classDef, oldPackageName)) {
                                classesToModify.add(classDef.type)
                            }
                        }
                        
                        Log.d(TAG, "  Found ${classesToModify.size} classes needing modification (${classCount - classesToModify.size} can be copied unchanged)")
                    
                        val rewriter = createStringOnlyRewriter(oldPackageName, newPackageName)
                        
                        val dexRewriter = q3.k_2(rewriter)
                        val dexFileRewriter = dexRewriter.a
                        
                        // The temp file takes the ZIP entry name, so dexFileMapping keys match the
                        // entries that updateApkWithDexFiles looks up.
                        val tempOutputFile = File(cacheDir, dexName)
                        
                        val dexBuilder = u3.h(opcodes)
                        
                        // This copy backs the subList chunks of 100. The last chunk is cut at
                        // classList.size, so for 250 classes the chunks are 100, 100 and 50.
                        val classList = allClasses.toList()
                        
                        var modifiedCount = 0
                        var processedCount = 0
                        
                        // Process classes in chunks of 100, checking memory between chunks
                        for (chunkStart in 0 until classList.size step 100) {
                            val chunk = classList.subList(chunkStart, minOf(chunkStart + 100, classList.size))
                            for (classDef in chunk) {
                                try {
                                    // Membership is keyed by classDef.type, the same key the
                                    // pre-scan stored. Classes absent from the set go to the
                                    // builder unrewritten.
                                    if (classDef.type in classesToModify) {
                                        // Class needs modification - rewrite it
                                        val modifiedClass = dexFileRewriter.e(classDef) as e3.a_2
                                        dexBuilder.D(modifiedClass)
                                        modifiedCount++
                                    } else {
                                        // Class doesn't need modification - copy directly
                                        dexBuilder.D(classDef)
                                    }
                                    processedCount++
                                } catch (e: OutOfMemoryError) {
                                    // Retry the class once after an emergency GC
                                    Log.w(TAG, "    OOM at class $processedCount, attempting emergency GC...")
                                    System.gc()
                                    System.runFinalization()
                                    Thread.sleep(300)
                                    // This is a single retry. A second OutOfMemoryError thrown
                                    // here escapes this handler and reaches the per-DEX
                                    // OutOfMemoryError catch, which aborts the whole DEX.
                                    if (classDef.type in classesToModify) {
                                        val modifiedClass = dexFileRewriter.e(classDef) as e3.a_2
                                        dexBuilder.D(modifiedClass)
                                        modifiedCount++
                                    } else {
                                        dexBuilder.D(classDef)
                                    }
                                    processedCount++
                                }
                            }
                            
                            // Periodic memory management
                            if (processedCount % 500 == 0) {
                                System.gc()
                                Log.v(TAG, "    Progress: $processedCount/$classCount classes, free memory: ${(runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / 1024 / 1024} MB")
                            }
                        }
                        
                        val classesToCopy = classCount - modifiedCount
                        Log.d(TAG, "  Modified $modifiedCount classes, copied $classesToCopy unchanged")
                        
                        // Force final cleanup before writing
                        System.gc()
                        
                        Log.d(TAG, "  Writing to disk...")
                        
                        dexBuilder.A(d0.a_2(tempOutputFile))
                        
                        // This adds every class in the DEX, not modifiedCount.
                        modifiedClasses += allClasses.size
                        dexFileMapping[dexName] = tempOutputFile
                        modifiedFiles++
                        
                        Log.d(TAG, "  ✓ ${allClasses.size} classes → ${tempOutputFile.length() / 1024}KB")
                        
                    } catch (e: OutOfMemoryError) {
                        val runtime = Runtime.getRuntime()
                        val usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
                        val maxMemoryMB = runtime.maxMemory() / 1024 / 1024
                        val freeMemoryMB = maxMemoryMB - usedMemoryMB
                        Log.e(TAG, "✗ FATAL: OutOfMemoryError processing $dexName")
                        Log.e(TAG, "   Memory: $usedMemoryMB MB used / $maxMemoryMB MB max ($freeMemoryMB MB free)")
                        Log.e(TAG, "   Classes in DEX: $classCount")
                        Log.e(TAG, "   This app is too large for this device to clone")
                        Log.e(TAG, "   ABORTING: No installation will be offered")
                        // This is thrown from inside a catch clause, so the sibling catch (e:
                        // Exception) below does not see it. It goes straight to the outer handler.
                        throw Exception("App too large for device memory ($classCount classes, ${freeMemoryMB}MB free). Cannot create clone on this device.")
                    } catch (e: Exception) {
                        val errorMsg = e.message
                        // Exceptions whose message carries either phrase pass through unwrapped.
                        // Anything else is wrapped, so one failing DEX stops all further DEX files
                        // and the APK update.
                        if (errorMsg?.contains("App too large") == true || errorMsg?.contains("Cannot create clone") == true) {
                            throw e // Rethrow our custom errors
                        }
                        Log.e(TAG, "✗ FATAL: Error processing $dexName: $errorMsg", e)
                        // Any DEX processing failure is fatal - don't create broken APK
                        throw Exception("DEX processing failed: $errorMsg. Cannot create clone.", e)
                    }
                }
                
                // Update APK with modified DEX files
                if (dexFileMapping.isNotEmpty()) {
                    // This runs inside the inner try so the temp DEX files still exist. The
                    // finally below deletes them only after they have been copied into the APK.
                    updateApkWithDexFiles(apkFile, dexFileMapping)
                }
                
            } finally {
                // Always cleanup temp files
                cacheDir.deleteRecursively()
            }
        } catch (e: Exception) {
            // Every exception from the DEX loop or the APK rewrite ends here, including the
            // per-DEX errors thrown as fatal. It is logged and the counts gathered so far are
            // returned, so the caller never receives an exception from this method.
            Log.e(TAG, "Error in DEX modification", e)
            e.printStackTrace()
        }
        
        Log.d(TAG, "DEX modification complete: $modifiedClasses/$totalClasses classes in $modifiedFiles file(s)")
        
        return DexModificationResult(totalClasses, modifiedClasses, modifiedFiles)
    }
    
    private fun createStringOnlyRewriter(
        oldPackageDot: String,
        newPackageDot: String
    ): G {
        val oldPackageSlash = oldPackageDot.replace('.', '/')
        val newPackageSlash = newPackageDot.replace('.', '/')
        return object : G {
            override fun getMethodRewriter(rewriters: K): F_2 {
                return F_2 { given ->
                    val methodDef = given as d
                    val implementation = methodDef.g()
                    if (implementation != null) {
                        // Each instruction maps to exactly one output instruction, so instruction
                        // count and order are unchanged.
                        val newInstructions = (implementation.b() as Iterable<g3.e>).map { instruction ->
                            // Only modify string constants, not full instruction rewriting
                            if (instruction is i_2) {
                                val ref = instruction.c()
                                if (ref is g) {
                                    val originalString = ref.p()
                                    val modifiedString = updateStringConstant(
                                        originalString,
                                        oldPackageDot, newPackageDot,
                                        oldPackageSlash, newPackageSlash
                                    )
                                    
                                    if (modifiedString != originalString) {
                                        // Create new instruction with modified string
                                        m3.i_2(
                                            instruction.l(),
                                            (instruction as h3.i_2).j(),
                                            n3.g(modifiedString)
                                        )
                                    } else {
                                        // Unchanged instructions are reused as the same objects.
                                        instruction
                                    }
                                } else {
                                    instruction
                                }
                            } else {
                                instruction
                            }
                        }
                        
                        val methodRewriter = q3.b_2(rewriters, 6)
                        // Apart from the instruction list, the implementation's other parts are
                        // carried over from the original.
                        val methodImpl = f(
                            implementation.a(),
                            newInstructions,
                            implementation.d(),
                            implementation.c()
                        )
                        
                        E_2(methodRewriter, k3.e(
                            methodDef.c(),
                            methodDef.getName(),
                            methodDef.getParameters(),
                            methodDef.getReturnType(),
                            methodDef.a(),
                            methodDef.getAnnotations(),
                            methodDef.d(),
                            methodImpl
                        ))
                    } else {
                        // Methods with no implementation pass through as they are.
                        E_2(q3.b_2(rewriters, 6), methodDef)
                    }
                }
            }
        }
    }
    
    private fun isDexEntry(entry: java.util.zip.ZipEntry): Boolean {
        // matches() needs the whole entry name to fit, so "classes.dex" and "classes2.dex" qualify
        // while names in subfolders do not.
        val pattern = java.util.regex.Pattern.compile("classes\\d*\\.dex")
        return pattern.matcher(entry.name).matches()
    }
    
    private fun updateStringConstant(
        originalString: String,
        oldPackageDot: String,
        newPackageDot: String,
        oldPackageSlash: String,
        newPackageSlash: String
    ): String {
        var result: String
        var matchType: String? = null
        
        // Branch order matters. Exact matches are tested first, then the dot form, then the slash
        // form. A string that contains both forms only gets its dot form replaced.
        result = when {
            originalString == oldPackageDot -> {
                matchType = "EXACT_MATCH"
                newPackageDot
            }
            originalString == oldPackageSlash -> {
                matchType = "SLASH_EXACT"
                newPackageSlash
            }
            // Replacement is by plain substring, not bounded by package segments. With old
            // "com.a.b" and new "com.x.y", "com.a.bc.Util" becomes "com.x.yc.Util".
            originalString.contains(oldPackageDot) -> {
                matchType = "CONTAINS_DOT"
                originalString.replace(oldPackageDot, newPackageDot)
            }
            // Example: with old "com.a.b" and new "com.x.y", "Lcom/a/b/Main;" becomes
            // "Lcom/x/y/Main;".
            originalString.contains(oldPackageSlash) -> {
                matchType = "CONTAINS_SLASH"
                originalString.replace(oldPackageSlash, newPackageSlash)
            }
            else -> originalString
        }
        
        // Comprehensive logging for debugging string modifications
        if (matchType != null && result != originalString) {
            if (originalString.length < 100) {
                Log.v(TAG, "  [$matchType] \"$originalString\" → \"$result\"")
            } else {
                Log.v(TAG, "  [$matchType] String updated (${originalString.length} chars)")
            }
        }
        
        return result
    }
    
    private fun updateApkWithDexFiles(apkFile: File, dexFileMapping: Map<String, File>) {
        val tempApk = File(apkFile.parentFile, "${apkFile.name}.tmp")
        
        try {
            java.util.zip.ZipOutputStream(FileOutputStream(tempApk)).use { zipOut ->
                java.util.zip.ZipFile(apkFile).use { originalZip ->
                    val entries = originalZip.entries().asSequence().toList()
            
                    // Process each entry - copy with proper compression settings
                    entries.forEach { entry ->
                        val modifiedDexFile = dexFileMapping[entry.name]
                        
                        // The replacement entry keeps the original name and compression method but
                        // not its modification time.
                        if (modifiedDexFile != null) {
                            // Replace with modified DEX file
                            val newEntry = java.util.zip.ZipEntry(entry.name)
                            
                            // Preserve compression method and calculate size/CRC if STORED
                            newEntry.method = entry.method
                            
                            // ZipOutputStream rejects a STORED entry unless size, compressedSize
                            // and CRC are set before putNextEntry. DEFLATED entries get these
                            // values computed by the stream.
                            if (entry.method == java.util.zip.ZipEntry.STORED) {
                                // For STORED entries, we MUST set size, compressedSize, and CRC
                                newEntry.size = modifiedDexFile.length()
                                newEntry.compressedSize = modifiedDexFile.length()
                                
                                // Calculate CRC32
                                val crc = java.util.zip.CRC32()
                                // The file is read once here for the CRC and again below for the
                                // entry data.
                                modifiedDexFile.inputStream().use { input ->
                                    val buffer = ByteArray(8192)
                                    var bytesRead: Int
                                    while (input.read(buffer).also { bytesRead = it } != -1) {
                                        crc.update(buffer, 0, bytesRead)
                                    }
                                }
                                newEntry.crc = crc.value
                            }
                            
                            zipOut.putNextEntry(newEntry)
                            modifiedDexFile.inputStream().use { input ->
                                D1_2.e(input, zipOut)
                            }
                            zipOut.closeEntry()
                        } else {
                            // Copy unchanged entry with ALL metadata preserved
                            val newEntry = java.util.zip.ZipEntry(entry.name)
                            
                            // Copy compression method
                            newEntry.method = entry.method
                            
                            // Copy modification time
                            newEntry.time = entry.time
                            
                            // For STORED entries, we must preserve exact size and CRC
                            if (entry.method == java.util.zip.ZipEntry.STORED) {
                                // Unchanged STORED entries reuse the original size and CRC because
                                // their bytes are copied as they are.
                                newEntry.size = entry.size
                                newEntry.compressedSize = entry.compressedSize
                                newEntry.crc = entry.crc
                            }
                            
                            zipOut.putNextEntry(newEntry)
                            originalZip.getInputStream(entry).use { input ->
                                D1_2.e(input, zipOut)
                            }
                            zipOut.closeEntry()
                        }
                    }
                }
            }
            
            // Replace original APK with modified version
            apkFile.delete()
            // The original is deleted before the rename, so for that interval nothing exists at
            // apkFile's path. The temp file sits in the same directory, so the rename stays on one
            // file system.
            tempApk.renameTo(apkFile)
            
        } catch (e: Exception) {
            // Clean up temp file on error
            if (tempApk.exists()) {
                tempApk.delete()
            }
            throw e
        }
    }
}
