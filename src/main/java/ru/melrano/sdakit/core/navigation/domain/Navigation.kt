package ru.melrano.sdakit.core.navigation.domain

import io.reactivex.Observable

/**
 * Special screens navigation
 */
public interface Navigation {

    /**
     * Request to open a new screen described by [request]
     */
    public fun showScreen(
        request: NavigationRequest,
    )

    /**
     * Request to show existed screen by its [screenId]
     */
    public fun showExistedScreen(screenId: String)

    /**
     * Close screen with specified [screenId]
     */
    public fun closeScreen(screenId: String)

    /**
     * Close top screen in stack
     */
    public fun closeTopScreen()

    /**
     * Close all screens and panels except basic panel
     */
    public fun closeAll()

    /**
     * Get screen with specified [screenId]
     * @return null if opened screen not found
     */
    public fun getScreen(screenId: String): Screen?

    /**
     * Get observable for navigation state [State]
     */
    public fun getStateObservable(): Observable<State>

    /**
     * Current navigation state
     */
    public fun getState(): StateSource

    /**
     * An events to notify when screen is closed
     */
    public fun getCloseEvents(): Event

    /**
     * An events to notify when panel is collapsed
     */
    public fun getCollapseEvent(): Event

    /**
     * Host fragment for all screens
     */
    public fun getHostFragment(): Screen

    /**
     * Return true if Navigation stack is empty
     */
    public fun isEmpty(): Boolean

    /**
     * Required state of the tiny panel
     */
    public fun getRequiredTinyState(): StateSource

    /**
     * Required state of the screen
     */
    public fun getRequiredScreenState(): StateSource

    /**
     * Request to open a new screen
     *
     * @param screenId unique id of a screen. Request to open a screen with this id is ignored if
     * an opened screen with the same id is a top screen.
     * @param params params for a new screen
     * @param screenFactory a creator of the new screen
     * @param replacedScreenId id of the screen which is replaced by a new screen
     * @param removeScreenId new screen with id = [screenId] is removed if screen with [removeScreenId]
     * is opened
     */
    public data class NavigationRequest(
        val screenId: String,
        val params: ScreenFactory.ScreenParams,
        val screenFactory: ScreenFactory,
        val replacedScreenId: String? = null,
        val removeScreenId: String? = null,
    )

    /**
     * Item type of getStateObservable. It only tells whether the stack has any screen, not which
     * one or how many, so a switch between two opened screens leaves it at Opened.
     */
    public enum class State {
        /**
         * There are no opened screens in a stack
         */
        Closed,

        /**
         * There is at least one opened screen in a stack
         */
        Opened
    }

    /**
     * Three-valued rather than a Boolean, so a `when` over it must handle Undefined as well as
     * Shown and Hidden.
     */
    public enum class RequiredTinyPanelState{
        Shown,
        Hidden,
        Undefined
    }
}
