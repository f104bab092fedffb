/*
 * Builds a preview for one image as bytes plus a string, inside GeneratedImageCache.single for the
 * given key. It checks the cache first and otherwise generates and stores the preview.
 * imagePreviewGuard runs before the cache read, after a cache hit, inside generation through a
 * callback, and after generation. If any of those calls throws, nothing is returned and nothing is
 * written to the cache.
 */
package com.calnevan.desktop

import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

internal class ImagePreviewLoader(
    private val key: String,
    private val source: Path,
    private val version: BasicFileAttributes,
    private val edge: Int,
    private val workspace: FileWorkspace,
    private val relative: String,
    private val authorize: () -> Unit,
    private val base: Path,
    private val inside: String
) : () -> Pair<ByteArray, String>? {
    override fun invoke(): Pair<ByteArray, String>? = GeneratedImageCache.single(key) {
            workspace.imagePreviewGuard(authorize, base, inside, source, version)
            GeneratedImageCache.read(key)?.also { cached ->
                workspace.imagePreviewGuard(authorize, base, inside, source, version)
                println("[MEDIA] CACHE_HIT id=${key.take(12)} edge=$edge")
                // A cache hit returns the cached pair from the single block and skips generation.
                return@single cached
            }
            val started = System.nanoTime()
            // This counter only counts cache misses.
            GeneratedImageCache.generations.incrementAndGet()
            println("[MEDIA] GENERATE_START id=${key.take(12)} format=${source.fileName.toString().substringAfterLast('.')} sourceBytes=${version.size()} edge=$edge")
            val generated = workspace.generateImagePreview(relative, edge) {
                workspace.imagePreviewGuard(authorize, base, inside, source, version)
            }
            workspace.imagePreviewGuard(authorize, base, inside, source, version)
            // A null result is not cached and is logged as bytes=0.
            generated?.let { GeneratedImageCache.write(key, it) }
            // For example, 2_500_000 elapsed nanoseconds are logged as totalMs=2.
            println("[MEDIA] GENERATE_END id=${key.take(12)} edge=$edge bytes=${generated?.first?.size ?: 0} totalMs=${(System.nanoTime() - started) / 1_000_000}")
            generated
        }
}
