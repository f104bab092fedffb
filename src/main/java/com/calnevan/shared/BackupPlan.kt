package com.calnevan.shared

/**
 * A backup plan as entered on the "Nuovo backup" page: what to copy, where, and whether to pack it
 * into a ZIP. Equality covers all four fields, so two plans entered alike are equal.
 */
data class BackupPlan(val name: String, val sourcePath: String, val destinationPath: String, val createZip: Boolean)
