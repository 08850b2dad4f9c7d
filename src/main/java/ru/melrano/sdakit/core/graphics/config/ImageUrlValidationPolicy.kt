/*
 * Decides whether an image URL is VALID, needs a hash check, or is NOT_VALID, by matching the
 * URL's host against configured host lists. Each variant maps a URL plus a CheckHashFeatureFlag to
 * a ValidationStatus. All matching goes through normalizeHost, so list entries and URLs compare by
 * parsed host only, case-insensitively, ignoring scheme, port and path.
 */
package ru.melrano.sdakit.core.graphics.config

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

public sealed class ImageUrlValidationPolicy {

    public abstract fun getValidationStatus(
        url: String,
        checkHashFlag: CheckHashFeatureFlag
    ): ValidationStatus

    /**
     * This image url can have two possible statuses:
     * [ValidationStatus.VALID] or [ValidationStatus.CHECK_HASH_REQUIRED]
     */
    public data class HashCheckValidationPolicy(
        val whitelistProvider: () -> Iterable<String>
    ) : ImageUrlValidationPolicy() {

        override fun getValidationStatus(
            url: String,
            checkHashFlag: CheckHashFeatureFlag
        ): ValidationStatus {

            // Rebuilt on every call, so list changes take effect at once; entries are parsed as
            // URLs, so a bare entry like example.com has no host and is dropped.
            val validHostsSet = whitelistProvider()
                .mapNotNull { normalizeHost(it) }
                .toHashSet()

            // A whitelisted host is VALID; any other host needs a hash check only while the flag
            // is enabled.
            return when {
                validHostsSet.contains(normalizeHost(url)) -> ValidationStatus.VALID
                checkHashFlag.isEnabled() -> ValidationStatus.CHECK_HASH_REQUIRED
                else -> ValidationStatus.VALID
            }
        }
    }

    public data class HostWhiteList(
        val whitelist: List<String>,
        val grayList: List<String>
    ) : ImageUrlValidationPolicy() {

        /**
         * Built once at construction; entries without a parsable host are dropped.
         */
        private val whiteHostsSet = whitelist
            .mapNotNull { normalizeHost(it) }
            .toHashSet()

        private val grayHostsSet = grayList
            .mapNotNull { normalizeHost(it) }
            .toHashSet()

        override fun getValidationStatus(
            url: String,
            checkHashFlag: CheckHashFeatureFlag
        ): ValidationStatus {

            val host = normalizeHost(url)
            // For a non-white host: flag off gives NOT_VALID, flag on with gray list off gives
            // CHECK_HASH_REQUIRED, and both on give CHECK_HASH_REQUIRED only for gray hosts. A
            // null host matches neither set.
            return when {
                whiteHostsSet.contains(host) -> ValidationStatus.VALID
                !checkHashFlag.isEnabled() -> ValidationStatus.NOT_VALID
                !checkHashFlag.grayListEnabled() -> ValidationStatus.CHECK_HASH_REQUIRED
                grayHostsSet.contains(host) -> ValidationStatus.CHECK_HASH_REQUIRED
                else -> ValidationStatus.NOT_VALID
            }
        }
    }

    public object NoValidationPolicy : ImageUrlValidationPolicy() {
        override fun getValidationStatus(
            url: String,
            checkHashFlag: CheckHashFeatureFlag
        ): ValidationStatus = ValidationStatus.VALID
    }

    public enum class ValidationStatus {
        VALID,
        NOT_VALID,
        CHECK_HASH_REQUIRED
    }

    public companion object {
        // Host part of the url, or null if the url can't be parsed
        private fun normalizeHost(url: String): String? {
            val host = try {
                URI(url.trim()).host
            } catch (e: URISyntaxException) {
                null
            }
            return host?.lowercase(Locale.ROOT)
        }
    }
}
