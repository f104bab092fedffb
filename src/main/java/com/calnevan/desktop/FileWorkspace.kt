package com.calnevan.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

fun computerVolumes(): List<Path> {
    val roots = File.listRoots().map(File::toPath).toMutableList()
    val system = System.getProperty("os.name").lowercase()
    val containers = when {
        "mac" in system -> listOf("/Volumes")
        "linux" in system -> listOf("/media", "/mnt", "/run/media")
        else -> emptyList()
    }
    containers.forEach { container ->
        val path = Path.of(container)
        // A container that cannot be listed is skipped.
        if (Files.isDirectory(path)) runCatching {
            Files.newDirectoryStream(path).use { entries ->
                entries.filter(Files::isDirectory).forEach { mount ->
                    roots.add(mount)
                    // These containers commonly hold one folder per user, so mounts one level
                    // deeper are also collected.
                    if (container == "/media" || container == "/run/media") {
                        runCatching {
                            Files.newDirectoryStream(mount).use { nested ->
                                nested.filter(Files::isDirectory).forEach(roots::add)
                            }
                        }
                    }
                }
            }
        }
    }
    // A mount may appear twice, so duplicates are dropped, along with roots the process cannot
    // read.
    return roots.distinct().filter(Files::isReadable)
}
