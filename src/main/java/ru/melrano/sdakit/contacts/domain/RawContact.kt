/*
 * Holds a contact's phone and name, with an optional avatar URL and client flag.
 */
package ru.melrano.sdakit.contacts.domain

public data class RawContact(
    val phone: String,
    val name: String,
    val avatarUrl: String? = "",
    val isClient: Boolean? = false
)
