package com.calnevan.desktop

/**
 * Built with only the required fields, a listing has error and more false and offset 0.
 */
data class PhoneListing(
    val id: String,
    val folderId: String,
    val path: String,
    val entries: List<PhoneEntry>,
    val error: Boolean = false,
    val offset: Int = 0,
    val more: Boolean = false,
    val forWrite: Boolean = false
)

/**
 * The listing of one phone folder page, as the send screen's file picker names it.
 */
typealias PhoneFolderListing = PhoneListing
