/*
 * Rewrites string constants in an APK's DEX files so that references to one package name, in
 * dotted or slash form, point to another, then swaps the rewritten DEX entries into the APK in
 * place. modifyStringConstantsInApk lists the classesN.dex entries and loads them one at a time.
 * For each DEX it pre-scans the classes with classNeedsModification and sends only matching
 * classes through a DexRewriter built by createStringOnlyRewriter. Every class, changed or not, is
 * interned into a DexPool that is written to a temp file. updateStringConstant picks each new
 * string, and updateApkWithDexFiles rebuilds the APK entry by entry. Any failure on a DEX is
 * rethrown, and the temp directory is removed on both success and failure.
 */
package com.example.app_modifier_plugin.services

import android.util.Log

import com.android.tools.smali.dexlib2.DexFileFactory
import com.android.tools.smali.dexlib2.Opcodes
import com.android.tools.smali.dexlib2.dexbacked.DexBackedClassDef
import com.android.tools.smali.dexlib2.iface.ClassDef
import com.android.tools.smali.dexlib2.iface.Method
import com.android.tools.smali.dexlib2.iface.instruction.Instruction
import com.android.tools.smali.dexlib2.iface.instruction.OneRegisterInstruction
import com.android.tools.smali.dexlib2.iface.instruction.ReferenceInstruction
import com.android.tools.smali.dexlib2.iface.reference.StringReference
import com.android.tools.smali.dexlib2.immutable.ImmutableMethod
import com.android.tools.smali.dexlib2.immutable.ImmutableMethodImplementation
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction21c
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableStringReference
import com.android.tools.smali.dexlib2.rewriter.DexRewriter
import com.android.tools.smali.dexlib2.rewriter.MethodRewriter
import com.android.tools.smali.dexlib2.rewriter.Rewriter
import com.android.tools.smali.dexlib2.rewriter.RewriterModule
import com.android.tools.smali.dexlib2.rewriter.Rewriters
import com.android.tools.smali.dexlib2.writer.io.FileDataStore
import com.android.tools.smali.dexlib2.writer.pool.DexPool

import java.io.File
import java.io.FileOutputStream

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
    
    /**
     * Log tag shared by every message in this class.
     */
    companion object {
        private const val TAG = "DexModifier"
    }
    
    /**
     * Counts returned to the caller: classes seen across all DEX files, classes sent through the
     * rewriter, and DEX files written back. All three are zero when the APK has no DEX entry.
     */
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
        classDef: ClassDef,
        targetPackage: String
    ): Boolean {
        /**
         * A class matches when any string constant contains the package in either form. With
         * com.a.b, both "com.a.b.Main" and "Lcom/a/b/Main;" match.
         */
        try {
            // Only string references held by reference instructions are inspected. Methods without an implementation are skipped.
            for (method in classDef.methods) {
                val impl = method.implementation ?: continue
                
                for (instruction in impl.instructions) {
                    if (instruction is ReferenceInstruction) {
                        val ref = instruction.reference
                        if (ref is StringReference) {
                            val str = ref.string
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
            // A true result only costs a rewrite, because a class whose strings hold no match
            // comes out of the rewriter with the same strings.
            return true // If error, assume needs modification to be safe
        }
    }
    
    /**
     * Modifies string constants in DEX files (package name only).
     * Processes ONE DEX at a time to minimize memory usage.
     *
     * @param preserveApplicationId keeps a constant exactly equal to [oldPackageName] (the
     * BuildConfig APPLICATION_ID) while every other reference is rewritten
     * @param interceptPackageName the getPackageName() interception switch of the experimental
     * clone mode; it is only logged
     */
    fun modifyStringConstantsInApk(
        apkFile: File,
        oldPackageName: String,
        newPackageName: String,
        onProgress: (Int) -> Unit,
        preserveApplicationId: Boolean,
        interceptPackageName: Boolean
    ): DexModificationResult {
        Log.d(TAG, "=== Starting DEX Modification ===")
        Log.d(TAG, "APK: ${apkFile.name}")
        Log.d(TAG, "Preserve APPLICATION_ID: $preserveApplicationId, intercept getPackageName(): $interceptPackageName")
        
        // Check available heap memory
        val runtime = Runtime.getRuntime()
        // Both figures are whole megabytes. Used memory is the current heap size minus its free
        // part, so max minus used is the room the heap can still grow into.
        val maxMemoryMB = runtime.maxMemory() / 1024 / 1024
        val usedMemoryMB = (runtime.totalMemory() / 1024 / 1024) - (runtime.freeMemory() / 1024 / 1024)
        
        Log.d(TAG, "Heap Memory: $maxMemoryMB MB max (largeHeap enabled)")
        Log.d(TAG, "  Currently using: $usedMemoryMB MB")
        Log.d(TAG, "  Available: ${maxMemoryMB - usedMemoryMB} MB")
        
        // The 256 MB threshold only changes the log message; processing goes on either way.
        if (maxMemoryMB < 256) {
            Log.w(TAG, "⚠️ Low heap limit ($maxMemoryMB MB). Large apps may fail.")
        } else {
            Log.d(TAG, "✓ Sufficient heap for large apps")
        }
        
        // Running totals across all DEX files; they become the returned result.
        var totalClasses = 0
        var modifiedClasses = 0
        var modifiedFiles = 0
        
        try {
            // A timestamped directory beside the APK holds one rewritten file per DEX entry name,
            // so classes.dex and classes2.dex never overwrite each other.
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
                
                // Returning here still runs the finally block below, so the empty temp directory
                // is removed.
                if (dexEntryNames.isEmpty()) {
                    Log.w(TAG, "No DEX files found in APK")
                    return DexModificationResult(0, 0, 0)
                }
                
                Log.d(TAG, "Found ${dexEntryNames.size} DEX file(s) to process")
                
                // Maps each DEX entry name to its rewritten file; updateApkWithDexFiles replaces
                // exactly these entries and copies all others.
                val dexFileMapping = mutableMapOf<String, File>()
                // The same opcode set is used to load each DEX and to build its DexPool, so output
                // is written with the set the classes were read with.
                val opcodes = Opcodes.forApi(20)
                
                // Progress is reported before each DEX is processed, as the share of files
                // started: with 3 files it reports 33, 66 and 100.
                dexEntryNames.forEachIndexed { index, dexName ->
                    onProgress((index + 1) * 100 / dexEntryNames.size)
                    
                    // Declared outside the try so the OutOfMemoryError handler can report how many
                    // classes the failing DEX held.
                    var classCount = 0
                    try {
                        Log.d(TAG, "Processing $dexName...")
                        
                        // Force garbage collection between DEX files
                        if (index > 0) {
                            System.gc()
                            Thread.sleep(100)
                        }
                        
                        // Load DEX file
                        val dexFile = DexFileFactory.loadDexEntry(apkFile, dexName, true, opcodes).dexFile
                        val allClasses: Collection<DexBackedClassDef> = dexFile.classes
                        classCount = allClasses.size
                        
                        totalClasses += classCount
                        Log.d(TAG, "  Classes: $classCount")
                        
                        // Check available memory
                        // Free heap is the max heap minus what is in use. With max 512 MB, total
                        // 300 MB and free 100 MB, this gives 512 - 200 = 312 MB.
                        val freeMemoryMB = (runtime.maxMemory() - 
                            (runtime.totalMemory() - runtime.freeMemory())) / 1024 / 1024
                        Log.d(TAG, "  Free memory: ${freeMemoryMB} MB")
                        
                        // Below 20 MB free the code runs GC and finalization and pauses, then
                        // carries on regardless of how much was freed.
                        if (freeMemoryMB < 20) {
                            Log.w(TAG, "  Low memory detected, forcing aggressive GC...")
                            System.gc()
                            System.runFinalization()
                            Thread.sleep(200)
                        }
                        
                        // Pre-scan to identify classes that need modification
                        val classesToModify = mutableSetOf<String>()
                        Log.d(TAG, "  Pre-scanning for classes with package references...")
                        var scannedCount = 0
                        for (classDef in allClasses) {
                            scannedCount++
                            if (scannedCount % 2000 == 0) {
                                Log.v(TAG, "    Scanned $scannedCount/$classCount classes...")
                            }
                            if (classNeedsModification(classDef, oldPackageName)) {
                                classesToModify.add(classDef.type)
                            }
                        }
                        
                        Log.d(TAG, "  Found ${classesToModify.size} classes needing modification (${classCount - classesToModify.size} can be copied unchanged)")
                    
                        // Built again for each DEX with the same arguments, so no rewriter state
                        // carries over between files.
                        val rewriter = createStringOnlyRewriter(oldPackageName, newPackageName, preserveApplicationId)
                        
                        val dexRewriter = DexRewriter(rewriter)
                        // Only the method rewriter is overridden, so the other parts of a class
                        // pass through the default rewriters of this DexRewriter.
                        val dexFileRewriter = dexRewriter.classDefRewriter
                        
                        val tempOutputFile = File(cacheDir, dexName)
                        
                        // Collects every class of this DEX, modified or copied, so the written
                        // file replaces the whole entry.
                        val dexBuilder = DexPool(opcodes)
                        
                        // Copied to a list so it can be sliced into chunks with subList.
                        val classList = allClasses.toList()
                        
                        var modifiedCount = 0
                        var processedCount = 0
                        
                        // Process classes in chunks of 100, checking memory between chunks
                        for (chunkStart in 0 until classList.size step 100) {
                            val chunk = classList.subList(chunkStart, minOf(chunkStart + 100, classList.size))
                            for (classDef in chunk) {
                                try {
                                    if (classDef.type in classesToModify) {
                                        // Class needs modification - rewrite it
                                        val modifiedClass = dexFileRewriter.rewrite(classDef)
                                        dexBuilder.internClass(modifiedClass)
                                        modifiedCount++
                                    } else {
                                        // Class doesn't need modification - copy directly
                                        dexBuilder.internClass(classDef)
                                    }
                                    processedCount++
                                } catch (e: OutOfMemoryError) {
                                    // Retry the class once after an emergency GC
                                    Log.w(TAG, "    OOM at class $processedCount, attempting emergency GC...")
                                    // The retry has no handler of its own, so a second
                                    // OutOfMemoryError reaches the outer catch and aborts this
                                    // DEX.
                                    System.gc()
                                    System.runFinalization()
                                    Thread.sleep(300)
                                    if (classDef.type in classesToModify) {
                                        val modifiedClass = dexFileRewriter.rewrite(classDef)
                                        dexBuilder.internClass(modifiedClass)
                                        modifiedCount++
                                    } else {
                                        dexBuilder.internClass(classDef)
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
                        
                        // Every class not sent through the rewriter was interned unchanged, so the
                        // two counts add up to classCount.
                        val classesToCopy = classCount - modifiedCount
                        Log.d(TAG, "  Modified $modifiedCount classes, copied $classesToCopy unchanged")
                        
                        // Force final cleanup before writing
                        System.gc()
                        
                        Log.d(TAG, "  Writing to disk...")
                        
                        // Only this write puts bytes on disk; until then the whole DEX lives in
                        // the DexPool.
                        dexBuilder.writeTo(FileDataStore(tempOutputFile))
                        
                        // Totals and the mapping change only after the write succeeds, so a failed
                        // DEX never enters dexFileMapping.
                        modifiedClasses += modifiedCount
                        dexFileMapping[dexName] = tempOutputFile
                        // Counts every DEX written, including one where no class needed changes.
                        modifiedFiles++
                        
                        Log.d(TAG, "  ✓ ${allClasses.size} classes → ${tempOutputFile.length() / 1024}KB")
                        
                    } catch (e: OutOfMemoryError) {
                        // Figures are computed again at failure time; the same formula is used as
                        // in the earlier log lines.
                        val usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024
                        val maxMemoryMB = runtime.maxMemory() / 1024 / 1024
                        val freeMemoryMB = maxMemoryMB - usedMemoryMB
                        Log.e(TAG, "✗ FATAL: OutOfMemoryError processing $dexName")
                        Log.e(TAG, "   Memory: $usedMemoryMB MB used / $maxMemoryMB MB max ($freeMemoryMB MB free)")
                        Log.e(TAG, "   Classes in DEX: $classCount")
                        Log.e(TAG, "   This app is too large for this device to clone")
                        Log.e(TAG, "   ABORTING: No installation will be offered")
                        // Thrown from the handler, so it leaves forEachIndexed; later DEX files
                        // are skipped and the APK is never rewritten.
                        throw Exception("App too large for device memory ($classCount classes, ${freeMemoryMB}MB free). Cannot create clone on this device.")
                    } catch (e: Exception) {
                        val errorMsg = e.message
                        // Messages holding these phrases are rethrown unchanged; any other
                        // exception is logged and wrapped with its cause.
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
                    updateApkWithDexFiles(apkFile, dexFileMapping)
                }
                
            } finally {
                // Always cleanup temp files
                cacheDir.deleteRecursively()
            }
        } catch (e: Exception) {
            // Every exception from the DEX loop or the APK rewrite ends here, including the
            // per-DEX errors thrown as fatal. It is logged and rethrown, so the caller aborts.
            Log.e(TAG, "Error in DEX modification", e)
            e.printStackTrace()
            // Rethrowing keeps the original exception type and message for the caller.
            throw e
        }
        
        // Reached only on success, since every failure path above throws.
        Log.d(TAG, "DEX modification complete: $modifiedClasses/$totalClasses classes in $modifiedFiles file(s)")
        
        return DexModificationResult(totalClasses, modifiedClasses, modifiedFiles)
    }
    
    /**
     * Builds a module whose method rewriter rebuilds each method with its string constants passed
     * through updateStringConstant. The slash forms are computed once here and captured by the
     * closure.
     */
    private fun createStringOnlyRewriter(
        oldPackageDot: String,
        newPackageDot: String,
        preserveApplicationId: Boolean
    ): RewriterModule {
        // com.a.b becomes com/a/b, the package part of type descriptors such as Lcom/a/b/Main;.
        val oldPackageSlash = oldPackageDot.replace('.', '/')
        val newPackageSlash = newPackageDot.replace('.', '/')
        return object : RewriterModule() {
            override fun getMethodRewriter(rewriters: Rewriters): Rewriter<Method> {
                return Rewriter<Method> { methodDef ->
                    val implementation = methodDef.implementation
                    if (implementation != null) {
                        // Instructions are mapped one for one, so their count and order stay the
                        // same.
                        val newInstructions = implementation.instructions.map { instruction ->
                            // Only modify string constants, not full instruction rewriting
                            if (instruction is ReferenceInstruction) {
                                val ref = instruction.reference
                                if (ref is StringReference) {
                                    val originalString = ref.string
                                    // With preserveApplicationId, only a string exactly equal to
                                    // the dotted name is kept. The slash form and strings that
                                    // merely contain the package are still rewritten.
                                    val modifiedString = if (preserveApplicationId && originalString == oldPackageDot) {
                                        originalString
                                    } else {
                                        updateStringConstant(
                                            originalString,
                                            oldPackageDot, newPackageDot,
                                            oldPackageSlash, newPackageSlash
                                        )
                                    }
                                    
                                    // A new instruction is built only when the string changed; all
                                    // other instructions are passed on as the same objects.
                                    if (modifiedString != originalString) {
                                        // Create new instruction with modified string
                                        ImmutableInstruction21c(
                                            instruction.opcode,
                                            (instruction as OneRegisterInstruction).registerA,
                                            ImmutableStringReference(modifiedString)
                                        )
                                    } else {
                                        instruction
                                    }
                                } else {
                                    instruction
                                }
                            } else {
                                instruction
                            }
                        }
                        
                        // The rebuilt method is then handed to the default MethodRewriter with the
                        // same rewriters, so its other parts go through them too.
                        val methodRewriter = MethodRewriter(rewriters)
                        // Register count, try blocks and debug items are taken unchanged from the
                        // original implementation.
                        val methodImpl = ImmutableMethodImplementation(
                            implementation.registerCount,
                            newInstructions,
                            implementation.tryBlocks,
                            implementation.debugItems
                        )
                        
                        methodRewriter.rewrite(ImmutableMethod(
                            methodDef.definingClass,
                            methodDef.name,
                            methodDef.parameters,
                            methodDef.returnType,
                            methodDef.accessFlags,
                            methodDef.annotations,
                            methodDef.hiddenApiRestrictions,
                            methodImpl
                        ))
                    } else {
                        // Methods without code, such as abstract ones, skip the string pass and
                        // only go through the default rewriter.
                        MethodRewriter(rewriters).rewrite(methodDef)
                    }
                }
            }
        }
    }
    
    /**
     * Returns true when the APK's DEX files hold classes of the StartApp SDK (types under
     * `Lcom/startapp/`), whose server checks need the original APPLICATION_ID.
     */
    fun shouldUseBinaryPatching(apkFile: File): Boolean {
        val dexEntryNames = java.util.zip.ZipFile(apkFile).use { zipFile ->
            zipFile.entries().asSequence().filter { isDexEntry(it) }.map { it.name }.toList()
        }
        // Same opcode set as modifyStringConstantsInApk uses.
        val opcodes = Opcodes.forApi(20)
        // DEX files are loaded in turn, and any stops at the first one holding a type under
        // Lcom/startapp/, so later files are not loaded.
        return dexEntryNames.any { dexName ->
            DexFileFactory.loadDexEntry(apkFile, dexName, true, opcodes).dexFile.classes
                .any { it.type.startsWith("Lcom/startapp/") }
        }
    }
    
    private fun isDexEntry(entry: java.util.zip.ZipEntry): Boolean {
        // matches() needs the whole entry name to fit. classes.dex and classes2.dex qualify, while
        // lib/classes.dex or classes.dex.bak do not.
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
        // Set only by the branch that matched and used only for the log line below.
        var matchType: String? = null
        
        // Branches are tried in order: exact dotted, exact slash, contains dotted, contains slash.
        // With com.a.b mapped to com.x.y, "com.a.b.Main" becomes "com.x.y.Main" and
        // "Lcom/a/b/Main;" becomes "Lcom/x/y/Main;". A string holding both forms has only the
        // dotted form replaced. Matching is by plain substring, so "com.a.bc" becomes "com.x.yc".
        val result = when {
            originalString == oldPackageDot -> {
                matchType = "EXACT_MATCH"
                newPackageDot
            }
            originalString == oldPackageSlash -> {
                matchType = "SLASH_EXACT"
                newPackageSlash
            }
            originalString.contains(oldPackageDot) -> {
                matchType = "CONTAINS_DOT"
                originalString.replace(oldPackageDot, newPackageDot)
            }
            originalString.contains(oldPackageSlash) -> {
                matchType = "CONTAINS_SLASH"
                originalString.replace(oldPackageSlash, newPackageSlash)
            }
            else -> originalString
        }
        
        // Comprehensive logging for debugging string modifications
        if (matchType != null && result != originalString) {
            // Strings of 100 characters or more are logged by length only.
            if (originalString.length < 100) {
                Log.v(TAG, "  [$matchType] \"$originalString\" → \"$result\"")
            } else {
                Log.v(TAG, "  [$matchType] String updated (${originalString.length} chars)")
            }
        }
        
        return result
    }
    
    /**
     * Writes a full copy of the APK with the mapped DEX entries replaced, then puts that copy
     * where the original file was.
     */
    private fun updateApkWithDexFiles(apkFile: File, dexFileMapping: Map<String, File>) {
        // The temp copy sits beside the APK, so the later rename stays within one directory.
        val tempApk = File(apkFile.parentFile, "${apkFile.name}.tmp")
        
        try {
            // Entries are written in their original order, each under its original name.
            java.util.zip.ZipOutputStream(FileOutputStream(tempApk)).use { zipOut ->
                java.util.zip.ZipFile(apkFile).use { originalZip ->
                    val entries = originalZip.entries().asSequence().toList()
            
                    // Process each entry - copy with proper compression settings
                    entries.forEach { entry ->
                        val modifiedDexFile = dexFileMapping[entry.name]
                        
                        if (modifiedDexFile != null) {
                            // Replace with modified DEX file
                            val newEntry = java.util.zip.ZipEntry(entry.name)
                            
                            // Preserve compression method and calculate size/CRC if STORED
                            newEntry.method = entry.method
                            
                            // ZipOutputStream needs size, compressed size and CRC before a STORED
                            // entry is written. For a STORED entry, size and compressed size are
                            // both the file length.
                            if (entry.method == java.util.zip.ZipEntry.STORED) {
                                // For STORED entries, we MUST set size, compressedSize, and CRC
                                newEntry.size = modifiedDexFile.length()
                                newEntry.compressedSize = modifiedDexFile.length()
                                
                                // Calculate CRC32
                                val crc = java.util.zip.CRC32()
                                modifiedDexFile.inputStream().use { input ->
                                    val buffer = ByteArray(8192)
                                    var bytesRead: Int
                                    // Reads in 8 KB blocks until read returns -1, feeding only the
                                    // bytes actually read into the CRC.
                                    while (input.read(buffer).also { bytesRead = it } != -1) {
                                        crc.update(buffer, 0, bytesRead)
                                    }
                                }
                                newEntry.crc = crc.value
                            }
                            
                            zipOut.putNextEntry(newEntry)
                            // The file is read a second time here to copy its bytes, after the CRC
                            // pass.
                            modifiedDexFile.inputStream().use { input ->
                                input.copyTo(zipOut)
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
                                // The bytes are copied unchanged, so the stored size and CRC from
                                // the original entry still hold.
                                newEntry.size = entry.size
                                newEntry.compressedSize = entry.compressedSize
                                newEntry.crc = entry.crc
                            }
                            
                            zipOut.putNextEntry(newEntry)
                            originalZip.getInputStream(entry).use { input ->
                                input.copyTo(zipOut)
                            }
                            zipOut.closeEntry()
                        }
                    }
                }
            }
            
            // Replace original APK with modified version
            apkFile.delete()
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
