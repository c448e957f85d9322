package dev.app.cloosi.plugin.services

/**
 * How [CloneAppTask] treats the clone's own package name in the DEX code.
 */
enum class CloneMode {
    /** Every reference to the original package is rewritten. */
    STANDARD,

    /** The BuildConfig APPLICATION_ID constant keeps the original package, for server checks. */
    SERVER_COMPATIBILITY,

    /** Requests the experimental getPackageName() interception. */
    EXPERIMENTAL_INTERCEPTION
}
