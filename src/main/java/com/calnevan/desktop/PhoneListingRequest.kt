/*
 * Carries an id, folder id, path, page offset and write flag, matching PhoneListing's fields.
 */
package com.calnevan.desktop

data class PhoneListingRequest(
    val id: String,
    val folderId: String,
    val path: String,
    val offset: Int = 0,
    val forWrite: Boolean = false
)
