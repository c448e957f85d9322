/*
 * Tests DexModifier's rewriting of DEX string constants on APKs holding one classes.dex built by
 * TestApks, and reads the constants back to check the result. Each test builds its input in a
 * fresh temporary folder, so the fixed file names never clash between tests.
 */
package com.example.app_modifier_plugin.services

import dev.app.cloosi.plugin.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DexModifierTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Both names have the same length and differ only in the last segment, so every expected
     * string is a plain substring swap.
     */
    private val old = "com.example.demo"
    private val new = "com.example.k3xq"

    private fun apkWith(strings: List<String>) = folder.newFile("in.apk").also {
        TestApks.writeZip(it, mapOf("classes.dex" to TestApks.dex("Lcom/example/demo/Main;", strings)))
    }

    @Test
    fun replacesExactDotAndSlashFormsAndKeepsTheRest() {
        val apk = apkWith(listOf(old, "com/example/demo", "$old.Util", "Lcom/example/demo/Main;", "other"))

        // For this input the result must equal (1, 1, 1). The exact name, its slash form, a dotted
        // subclass name and a type descriptor must all move, while "other" stays.
        val result = DexModifier().modifyStringConstantsInApk(apk, old, new, {}, false, false)

        assertEquals(DexModifier.DexModificationResult(1, 1, 1), result)
        val expected = listOf(new, "com/example/k3xq", "$new.Util", "Lcom/example/k3xq/Main;", "other")
        assertEquals(expected, TestApks.readDexStrings(apk))
    }

    @Test
    fun preserveApplicationIdKeepsOnlyTheExactConstant() {
        val apk = apkWith(listOf(old, "$old.Util"))

        // With the fifth argument true, the assertion requires the exact package string to stay
        // while the dotted form "$old.Util" still moves.
        DexModifier().modifyStringConstantsInApk(apk, old, new, {}, true, false)

        assertEquals(listOf(old, "$new.Util"), TestApks.readDexStrings(apk))
    }

    @Test
    fun unreadableSecondDexAbortsWithAnError() {
        val apk = folder.newFile("in.apk").also {
            // Sixteen zero bytes are too short for a DEX header, so the call is expected to throw
            // rather than skip the second entry.
            TestApks.writeZip(it, mapOf("classes.dex" to TestApks.dex("Lcom/example/demo/Main;", listOf(old)), "classes2.dex" to ByteArray(16)))
        }

        assertThrows(Exception::class.java) { DexModifier().modifyStringConstantsInApk(apk, old, new, {}, false, false) }
    }

    @Test
    fun apkWithoutDexReportsNothingModified() {
        // The only entry is a raw resource, so there is no DEX to read, and all three counts are
        // expected to be zero instead of an error.
        val apk = folder.newFile("empty.apk").also { TestApks.writeZip(it, mapOf("res/raw/a" to ByteArray(1))) }

        assertEquals(DexModifier.DexModificationResult(0, 0, 0), DexModifier().modifyStringConstantsInApk(apk, old, new, {}, false, false))
    }
}
