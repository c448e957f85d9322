/*
 * Checks the clone registry, which maps each clone package name to the package it was cloned from
 * and stores that map as JSON in the "clone_registry" shared preferences under "clone_map". The
 * tests register, look up and remove entries, prune clones whose packages are not installed, and
 * recover from stored text that is not valid JSON. Registries built from the same Robolectric
 * application context read the same stored map.
 */
package dev.app.cloosi.plugin.services

import android.content.Context
import dev.app.cloosi.plugin.TestApks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloneRegistryTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val registry = CloneRegistry(context)

    @Test
    fun registersLooksUpAndRemovesClones() {
        registry.registerClone("com.example.k3x", "com.example.app")
        registry.registerClone("com.example.q9z", "com.example.app")

        // A fresh registry instance finds the entry the first one wrote, so lookups come from the
        // stored preferences.
        assertEquals("com.example.app", CloneRegistry(context).getOriginalPackage("com.example.k3x"))
        assertTrue(registry.isClone("com.example.q9z"))
        assertFalse(registry.isClone("com.example.app"))

        registry.removeClone("com.example.k3x")
        assertNull(registry.getOriginalPackage("com.example.k3x"))
        // Removing one clone leaves the other clone of the same original in place.
        assertEquals(mapOf("com.example.q9z" to "com.example.app"), registry.getAllClones())
    }

    @Test
    fun cleanupDropsOnlyUninstalledClones() {
        // Only k3x gets a real package, while "com.example.gone" is registered without one, so
        // cleanup should drop just that entry.
        TestApks.install(context, "com.example.k3x", "Clone")
        registry.registerClone("com.example.k3x", "com.example.app")
        registry.registerClone("com.example.gone", "com.example.app")

        registry.cleanupUninstalledClones()

        assertEquals(mapOf("com.example.k3x" to "com.example.app"), registry.getAllClones())
    }

    @Test
    fun unreadableJsonCountsAsEmptyAndIsReplacedOnSave() {
        // commit writes the malformed value at once, before the registry reads it.
        context.getSharedPreferences("clone_registry", Context.MODE_PRIVATE).edit()
            .putString("clone_map", "{not json").commit()

        assertTrue(registry.getAllClones().isEmpty())
        // The first save after the bad read replaces the stored text with a valid map that holds
        // only this entry.
        registry.registerClone("com.example.k3x", "com.example.app")
        assertEquals(mapOf("com.example.k3x" to "com.example.app"), registry.getAllClones())
    }
}
