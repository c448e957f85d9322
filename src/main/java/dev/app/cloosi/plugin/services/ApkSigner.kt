/*
 * Signs an APK with apksig, using an RSA key and a self-signed certificate that are created once
 * and then reloaded from a PKCS12 file in the app's files directory. signApk runs on the IO
 * dispatcher and gets the key from getOrCreateSigningKey. On first use, that method generates a
 * key pair, calls generateSelfSignedCertificate and stores both under one alias. signApk then
 * writes the signed copy to the cache directory and deletes the input. The caller gets progress in
 * fixed steps, and any failure is rethrown wrapped in a RuntimeException.
 */
package dev.app.cloosi.plugin.services

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Security
import java.security.cert.X509Certificate
import java.security.spec.RSAKeyGenParameterSpec
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

// APK signing utility using a self-signed key kept in an app-private PKCS12 keystore
class ApkSigner(private val context: Context) {

    companion object {
        private const val TAG = "ApkSigner"

        /**
         * Runs once, when the class is first used, so that "BC" is registered before the keystore
         * and key generator lookups that ask for it by name; the null check keeps a second
         * instance from being added.
         */
        init {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }
    }

    suspend fun signApk(
        apkFile: File,
        onProgress: (Int) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        try {
            // The progress values are fixed milestones (10, 30, 50, 70, 90, 100), not measured
            // work, and the callback is invoked on the IO dispatcher's thread.
            onProgress(10)

            Log.d(TAG, "Starting APK signing for: ${apkFile.name}")

            // Get or create signing key
            val (privateKey, certificate) = getOrCreateSigningKey()

            // The output is named signed_ plus the input name in the cache directory, so signing
            // two inputs with the same name replaces the first result.
            onProgress(30)

            // Prepare output file
            val signedApk = File(context.cacheDir, "signed_${apkFile.name}")

            // Build signer configuration (v1, v2 and v3 signing enabled below)
            val signerConfig = com.android.apksig.ApkSigner.SignerConfig.Builder(
                "CERT",
                privateKey,
                listOf(certificate)
            ).build()

            // The config above passes the certificate as a one-element chain, which is all a
            // self-signed certificate needs; v1, v2 and v3 signature schemes are all written.
            onProgress(50)

            // Sign the APK
            val signer = com.android.apksig.ApkSigner.Builder(listOf(signerConfig))
                .setInputApk(apkFile)
                .setOutputApk(signedApk)
                .setV1SigningEnabled(true)
                .setV2SigningEnabled(true)
                .setV3SigningEnabled(true)
                .build()

            onProgress(70)

            Log.d(TAG, "Signing APK...")

            // Perform signing
            signer.sign()

            onProgress(90)

            // Clean up original unsigned APK
            apkFile.delete()

            // The input is deleted only after sign() has returned, so a failed signing leaves it
            // in place; the result of delete() is not checked.
            onProgress(100)

            Log.d(TAG, "APK signed successfully: ${signedApk.name}")
            signedApk

        } catch (e: Exception) {
            // Every exception, including a CancellationException raised inside this block, leaves
            // as a RuntimeException with the original as its cause.
            Log.e(TAG, "Signing failed: ${e.message}", e)
            throw RuntimeException("Failed to sign APK: ${e.message}", e)
        }
    }

    /**
     * Whether the file exists decides between reuse and creation, so every call after the first
     * returns the same key and certificate, and all outputs share one signer. If the file exists
     * but lacks the alias, getKey returns null and the cast throws.
     */
    private fun getOrCreateSigningKey(): Pair<PrivateKey, X509Certificate> {
        val keystoreFile = File(context.filesDir, "apkmodifier.p12")
        val password = "KEYSTORE_PASSWORD".toCharArray()

        // Use PKCS12 with BouncyCastle provider
        val keyStore = try {
            // If the BC lookup throws, the platform's default PKCS12 implementation is used
            // instead; the same fallback is applied to the key generator below.
            KeyStore.getInstance("PKCS12", "BC")
        } catch (e: Exception) {
            Log.d(TAG, "BC provider failed for KeyStore, using default: ${e.message}")
            KeyStore.getInstance("PKCS12")
        }

        if (keystoreFile.exists()) {
            // Load existing keystore
            FileInputStream(keystoreFile).use { fis ->
                keyStore.load(fis, password)
            }

            val privateKey = keyStore.getKey("apkmodifier", password) as PrivateKey
            val certificate = keyStore.getCertificate("apkmodifier") as X509Certificate

            Log.d(TAG, "Loaded existing signing key")
            return Pair(privateKey, certificate)
        }

        // Create new keystore
        keyStore.load(null, password)

        // Generate RSA key pair with BouncyCastle
        val keyGen = try {
            KeyPairGenerator.getInstance("RSA", "BC")
        } catch (e: Exception) {
            Log.d(TAG, "BC provider failed for KeyPairGenerator, using default: ${e.message}")
            KeyPairGenerator.getInstance("RSA")
        }
        // 2048-bit modulus with public exponent F4 (65537); the keystore was initialised empty
        // just above via load(null, ...).
        keyGen.initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
        val keyPair = keyGen.generateKeyPair()

        // Generate self-signed certificate using BouncyCastle
        val certificate = generateSelfSignedCertificate(keyPair)

        // Store in keystore
        keyStore.setKeyEntry("apkmodifier", keyPair.private, password, arrayOf(certificate))

        // Save keystore
        FileOutputStream(keystoreFile).use { fos ->
            keyStore.store(fos, password)
        }

        Log.d(TAG, "Created new signing key")
        return Pair(keyPair.private, certificate)
    }

    /**
     * Issuer equals subject, and the certificate is signed with the key pair's own private key
     * using SHA256withRSA, which makes it self-signed. The serial number is the current time in
     * milliseconds, so two certificates made in the same millisecond share a serial.
     */
    private fun generateSelfSignedCertificate(keyPair: KeyPair): X509Certificate {
        val startDate = Date()
        // The L suffixes keep the product in Long: 25 × 365 days is 788,400,000,000 ms, far beyond
        // Int range; leap days are ignored.
        val expiryDate = Date(startDate.time + 25L * 365L * 24L * 60L * 60L * 1000L) // 25 years
        val serialNumber = BigInteger.valueOf(startDate.time)

        val subject = X500Name("CN=APK Modifier, O=APK Modifier, C=US")
        val issuer = subject

        try {
            val certBuilder = JcaX509v3CertificateBuilder(
                issuer,
                serialNumber,
                startDate,
                expiryDate,
                subject,
                keyPair.public
            )

            val contentSigner = JcaContentSignerBuilder("SHA256withRSA")
                .build(keyPair.private)

            val certHolder = certBuilder.build(contentSigner)

            // Converts the BouncyCastle certificate holder into a standard java.security
            // X509Certificate, the type that both the keystore and apksig take.
            val cert = JcaX509CertificateConverter().getCertificate(certHolder)

            Log.d(TAG, "Generated self-signed certificate using BouncyCastle")

            return cert

        } catch (e: Exception) {
            // When called from signApk, this RuntimeException is wrapped once more by signApk's
            // catch block.
            Log.e(TAG, "Failed to generate certificate: ${e.message}", e)
            throw RuntimeException("Certificate generation failed", e)
        }
    }
}
