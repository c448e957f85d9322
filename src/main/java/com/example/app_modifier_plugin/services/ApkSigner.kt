/*
 * Re-signs an APK with one self-signed RSA key that is created once and then kept in a PKCS12 file
 * in the app's files folder. signApk gets the key through getOrCreateSigningKey. On first use,
 * that method generates a 2048-bit pair, wraps the public key in a certificate from
 * generateSelfSignedCertificate and saves both; later it loads the stored entry. The apksig
 * library then writes a copy signed with the v1, v2 and v3 schemes into the cache folder, and the
 * unsigned input is deleted. As long as the keystore file exists, every APK this class signs
 * carries the same certificate.
 */
package com.example.app_modifier_plugin.services

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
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

class ApkSigner(private val context: Context) {
    
    companion object {
        private const val TAG = "ApkSigner"
        
        /**
         * Runs once when the class is loaded, so that the "BC" lookups for the keystore and key
         * generator can succeed. A provider already registered under that name is left in place.
         */
        init {
            // Add BouncyCastle provider if not already present
            if (Security.getProvider("BC") == null) {
                Security.addProvider(BouncyCastleProvider())
            }
        }
    }
    
    /**
     * Generates a self-signed certificate using BouncyCastle
     */
    private fun generateSelfSignedCertificate(keyPair: KeyPair): X509Certificate {
        val now = Date()
        // This is 25 years in milliseconds. The L keeps the product a Long, because the same
        // product computed as Int would overflow.
        val notAfter = Date(now.time + 25L * 365 * 24 * 60 * 60 * 1000) // 25 years validity
        // The creation time in milliseconds doubles as the serial number.
        val serialNumber = BigInteger.valueOf(now.time)
        
        val subject = X500Name("CN=APK Modifier, O=APK Modifier, C=US")
        // Using the same name for issuer and subject is what makes the certificate self-signed.
        val issuer = subject
        
        return try {
            val certBuilder = JcaX509v3CertificateBuilder(
                issuer,
                serialNumber,
                now,
                notAfter,
                subject,
                keyPair.public
            )
            
            // The certificate is signed by the same private key whose public half it contains.
            val signer = JcaContentSignerBuilder("SHA256withRSA")
                .build(keyPair.private)
            
            val certHolder = certBuilder.build(signer)
            val cert = JcaX509CertificateConverter()
                .getCertificate(certHolder)
            
            Log.d(TAG, "Generated self-signed certificate using BouncyCastle")
            cert
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate certificate: ${e.message}", e)
            // Any builder or converter failure surfaces as this RuntimeException, which signApk's
            // catch wraps once more.
            throw RuntimeException("Certificate generation failed", e)
        }
    }
    
    /**
     * Gets or creates a signing key pair and certificate
     */
    private fun getOrCreateSigningKey(): Pair<PrivateKey, X509Certificate> {
        // The create branch and the load branch must use the same file, password and alias. If the
        // file exists but the alias finds no entry, the cast of the null result throws and no new
        // key is made.
        val keystoreFile = File(context.filesDir, "apkmodifier.p12")
        val keystorePassword = "apkmodifier123".toCharArray()
        
        // The BouncyCastle PKCS12 keystore is tried first, and the default provider's keystore is
        // used only if that lookup throws.
        val keyStore = try {
            // Try with BouncyCastle provider
            KeyStore.getInstance("PKCS12", "BC")
        } catch (e: Exception) {
            Log.d(TAG, "BC provider failed for KeyStore, using default: ${e.message}")
            // Fallback to default provider
            KeyStore.getInstance("PKCS12")
        }
        
        if (keystoreFile.exists()) {
            // Load existing keystore
            FileInputStream(keystoreFile).use { fis ->
                keyStore.load(fis, keystorePassword)
            }
            
            // Cast keys to their proper types
            val privateKey = keyStore.getKey("apkmodifier", keystorePassword) as PrivateKey
            val certificate = keyStore.getCertificate("apkmodifier") as X509Certificate
            
            Log.d(TAG, "Loaded existing signing key")
            return Pair(privateKey, certificate)
        } else {
            // Create new keystore
            keyStore.load(null, keystorePassword)
            
            // Generate RSA key pair with 2048 bits
            val keyPairGenerator = try {
                KeyPairGenerator.getInstance("RSA", "BC")
            } catch (e: Exception) {
                Log.d(TAG, "BC provider failed for KeyPairGenerator, using default: ${e.message}")
                KeyPairGenerator.getInstance("RSA")
            }
            
            keyPairGenerator.initialize(
                RSAKeyGenParameterSpec(
                    2048,
                    RSAKeyGenParameterSpec.F4 // 65537
                )
            )
            
            // Generation happens only when no keystore file exists, so it runs once unless that
            // file is removed.
            val keyPair = keyPairGenerator.generateKeyPair()
            
            // Generate self-signed certificate
            val certificate = generateSelfSignedCertificate(keyPair)
            
            // Store in keystore
            val certificateChain = arrayOf(certificate)
            // The chain holds just the one self-signed certificate.
            keyStore.setKeyEntry(
                "apkmodifier",
                keyPair.private,
                keystorePassword,
                certificateChain
            )
            
            // Save keystore
            FileOutputStream(keystoreFile).use { fos ->
                keyStore.store(fos, keystorePassword)
            }
            
            Log.d(TAG, "Created new signing key")
            return Pair(keyPair.private, certificate)
        }
    }
    
    /**
     * Signs an APK file with our custom certificate
     */
    suspend fun signApk(apkFile: File, onProgress: (Int) -> Unit = {}): File = withContext(Dispatchers.IO) {
        try {
            // The progress values are fixed steps rather than measured work: 10 at start, 30 after
            // the key, 50 and 70 after setup, 90 after signing and 100 after cleanup.
            onProgress(10)
            Log.d(TAG, "Starting APK signing for: ${apkFile.name}")
            
            // Get or create signing key
            val (privateKey, certificate) = getOrCreateSigningKey()
            onProgress(30)
            
            // Create signed APK File
            val signedApk = File(context.cacheDir, "signed_${apkFile.name}")
            
            // Create signer config
            val signerConfig = com.android.apksig.ApkSigner.SignerConfig.Builder(
                "CERT",
                privateKey,
                listOf(certificate)
            ).build()
            onProgress(50)
            
            // Create signer
            val apkSigner = com.android.apksig.ApkSigner.Builder(listOf(signerConfig))
                .setInputApk(apkFile)
                .setOutputApk(signedApk)
                .setV1SigningEnabled(true)   // JAR signing
                .setV2SigningEnabled(true)   // APK Signature Scheme v2
                .setV3SigningEnabled(true)   // APK Signature Scheme v3
                .build()
            onProgress(70)
            
            // Sign the APK
            Log.d(TAG, "Signing APK...")
            // Reads apkFile and writes the signed copy to cacheDir under the input's name prefixed
            // with "signed_".
            apkSigner.sign()
            // The input is deleted only after sign() returns. If any earlier step throws, the
            // catch below runs and the input file is left in place.
            onProgress(90)
            
            // Delete unsigned APK
            apkFile.delete()
            onProgress(100)
            
            Log.d(TAG, "APK signed successfully: ${signedApk.name}")
            return@withContext signedApk
            
        } catch (e: Exception) {
            Log.e(TAG, "Signing failed: ${e.message}", e)
            // Every failure, including loading or creating the key, reaches the caller as a
            // RuntimeException that includes the cause's message.
            throw RuntimeException("Failed to sign APK: ${e.message}", e)
        }
    }
    
}
