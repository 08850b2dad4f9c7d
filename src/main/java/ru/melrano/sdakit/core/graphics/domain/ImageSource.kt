package ru.melrano.sdakit.core.graphics.domain

/**
 * Image can be either locally in resources or remotely.
 */
public sealed class ImageSource {
    /**
     * There is no image
     */
    public object NoImage : ImageSource()

    /**
     * Image from resources
     */
    public data class ResourceImage(
        public val resourceId: Int
    ) : ImageSource()

    /**
     * Image from URL with hash
     */
    public data class SecureRemoteImage(
        public val url: String,
        public val hash: String?,
    ) : ImageSource()

    /**
     * Image from URL
     */
    public data class RemoteImage(
        public val url: String,
    ) : ImageSource()

    /**
     * Image is a circle with text title
     */
    public data class CircleWithTextImage(
        public val title: String,
        public val backgroundId: Int,
    ) : ImageSource()
}
