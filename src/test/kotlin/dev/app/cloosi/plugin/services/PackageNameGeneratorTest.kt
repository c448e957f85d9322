/*
 * Checks the package name generator. A generated name must keep the input's length and parent
 * segments, differ from the input and pass the generator's own validation. When every candidate is
 * taken by an installed package, the generator falls back to the input's segments in reverse
 * order. Validation is tested with one accepted name and several rejected ones.
 */
package dev.app.cloosi.plugin.services

import android.content.Context
import dev.app.cloosi.plugin.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PackageNameGeneratorTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val generator = PackageNameGenerator(context)

    @Test
    fun generatesAValidNameOfTheSameLengthUnderTheSameParent() {
        val name = generator.generateRandomPackageName("com.example.app")

        // "com.example.app" is 15 characters and "com.example." is 12, so the new last segment is
        // 3 characters long.
        assertEquals(15, name.length)
        assertTrue(name.startsWith("com.example."))
        assertNotEquals("com.example.app", name)
        assertTrue(generator.validatePackageName(name))
    }

    @Test
    fun avoidsInstalledNamesByFallingBackToReversedSegments() {
        ('a'..'z').forEach { TestApks.install(context, "com.example.$it", "App $it") }

        // With com.example.a through com.example.z installed, no free one-letter name is left
        // under com.example, so the input's segments come back reversed.
        assertEquals("a.example.com", generator.generateRandomPackageName("com.example.a"))
    }

    @Test
    fun validationRules() {
        // Underscores and digits are accepted when they come after a segment's first character.
        assertTrue(generator.validatePackageName("com.my_app.v2"))
        // Rejected in turn: a single segment, an empty segment, a segment that starts with a
        // digit, and a hyphen.
        listOf("app", "com..app", "com.2app", "com.my-app").forEach {
            assertFalse(it, generator.validatePackageName(it))
        }
    }
}
