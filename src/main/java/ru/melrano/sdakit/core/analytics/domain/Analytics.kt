/*
 * Declares the analytics contract: named events with typed parameters, user properties, errors and
 * free-text messages. Parameter values are limited to strings or ints by the sealed ParamValue.
 */
package ru.melrano.sdakit.core.analytics.domain

public interface Analytics {
    public fun logEvent(name: String, vararg params: EventParam)
    public fun setUserProperty(name: String, value: String)
    public fun logError(throwable: Throwable)
    public fun logMessage(message: String)

    public data class EventParam(val name: String, val value: ParamValue)

    public sealed class ParamValue {
        public data class StringValue(val data: String) : ParamValue()
        public data class IntValue(val data: Int) : ParamValue()
    }
}
