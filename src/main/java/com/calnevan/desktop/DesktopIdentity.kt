/*
 * Stores the desktop's PKCS12 key store, and the password that protects it, in a per-user
 * directory, limiting that directory and each written file to their owner. The constructor creates
 * and locks the directory. password() creates the password file on first use, and load and save
 * read and write identity.p12 with that password.
 */
package com.calnevan.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.AclEntry
import java.nio.file.attribute.AclEntryFlag
import java.nio.file.attribute.AclEntryPermission
import java.nio.file.attribute.AclEntryType
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyStore

class DesktopIdentity(
    private val directory: Path = Path.of(System.getProperty("user.home"), ".calnevan", "identity")
) {
    init {
        Files.createDirectories(directory)
        // POSIX file systems get owner-only mode bits. Elsewhere an ACL that grants the owner
        // every permission replaces the existing entries.
        if (Files.getFileStore(directory).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwx------"))
        } else {
            restrictAcl(directory)
        }
    }

    private fun privateFile(path: Path) {
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"))
        } else {
            restrictAcl(path)
        }
    }

    private fun restrictAcl(path: Path) {
        // This throws when the file system offers no ACL view either.
        val view = Files.getFileAttributeView(path, AclFileAttributeView::class.java)
            ?: error("Private storage unavailable")
        val rule = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(Files.getOwner(path))
            .setPermissions(*AclEntryPermission.values())
        // Directory entries pass on to new files and subdirectories.
        if (Files.isDirectory(path)) rule.setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
        view.acl = listOf(rule.build())
    }

    fun password(): CharArray {
        val file = directory.resolve("key-password")
        if (!Files.exists(file)) {
            Files.writeString(file, randomSecret())
            privateFile(file)
        }
        return Files.readString(file).toCharArray()
    }

    fun load(password: CharArray): KeyStore? {
        val file = directory.resolve("identity.p12")
        // Returns null when no key store has been saved yet.
        return if (Files.exists(file)) KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, password) } } else null
    }

    fun save(store: KeyStore, password: CharArray) {
        directory.resolve("identity.p12").also { file ->
            Files.newOutputStream(file).use { store.store(it, password) }
            privateFile(file)
        }
    }
}
