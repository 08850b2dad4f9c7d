package ru.melrano.sdakit.core.navigation.domain

import android.os.Bundle

/**
 * A creator of a screen
 */
public interface ScreenFactory {

    /**
     * A type holder of extra data for screen creation
     */
    public data class ScreenParams(
        val args: Bundle
    )

    /**
     * Creates a screen
     */
    public fun createScreen(params: ScreenParams): Screen
}
