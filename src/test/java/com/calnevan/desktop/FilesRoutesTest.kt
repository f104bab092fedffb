package com.calnevan.desktop

import com.calnevan.shared.ChunkFingerprint
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipFile
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Jobs 15–22: the /files/ routes the phone calls, through a real service on 127.0.0.1. */
class FilesRoutesTest {
    @TempDir lateinit var dir: Path

    /**
     * The service is closed even when an assertion fails; the folder is shared before pairing.
     */
    private fun served(block: Served.() -> Unit) {
        val service = PairingService("127.0.0.1")
        try {
            service.files.share(dir)
            // pair returns the session token that every request in the block sends.
            Served(service, ServiceTestClient.pair(service)).block()
        } finally { service.close() }
    }

    private class Served(val service: PairingService, val session: String) {
        fun post(path: String, body: Map<String, Any?>, headers: Map<String, String> = emptyMap()) =
            ServiceTestClient.request(service, "POST", path, session, body, headers)
        fun get(path: String, headers: Map<String, String> = emptyMap()) = ServiceTestClient.request(service, "GET", path, session, null, headers)
    }

    private fun sha(bytes: ByteArray) = FileWorkspace.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    /**
     * Polls every 50 ms for work finished off the request thread, and fails with "Timed out" after
     * 20 s.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "Timed out" }; Thread.sleep(50) }
    }

    @Test
    fun listAndStatShowTheSharedFolder() {
        Files.createDirectory(dir.resolve("docs")); Files.writeString(dir.resolve("docs/a.txt"), "hello")
        served {
            val listing = post("/files/list", mapOf("path" to "docs")).json()
            assertEquals(listOf("docs/a.txt"), listing["entries"].asJsonArray.map { it.asJsonObject["path"].asString })
            // A nextOffset of -1 means there is no further page.
            assertEquals(-1, listing["nextOffset"].asInt)
            assertEquals(5, post("/files/stat", mapOf("path" to "docs/a.txt")).json()["size"].asLong)
            assertEquals(401, post("/files/list", mapOf("path" to "docs/..")).status)
            // A folder of more than 100 entries comes in pages.
            Files.createDirectory(dir.resolve("many")); repeat(130) { Files.writeString(dir.resolve("many/f$it.txt"), "$it") }
            val first = post("/files/list", mapOf("path" to "many")).json()
            // With 130 entries, the first page has 100 and nextOffset 100; the page from offset
            // 100 has the remaining 30 and -1.
            assertEquals(100, first["entries"].asJsonArray.size()); assertEquals(100, first["nextOffset"].asInt)
            val rest = post("/files/list", mapOf("path" to "many", "offset" to 100)).json()
            assertEquals(30, rest["entries"].asJsonArray.size()); assertEquals(-1, rest["nextOffset"].asInt)
        }
    }

    @Test
    fun downloadReportsProgressAndPhotoSessionsNeedFocus() {
        val bytes = Random.nextBytes(200_000); Files.write(dir.resolve("photo.jpg"), bytes)
        served {
            val plain = post("/files/download", mapOf("path" to "photo.jpg"))
            assertArrayEquals(bytes, plain.body)
            // X-Content-Length carries the full size as text.
            assertEquals("200000", plain.header("X-Content-Length"))
            // The transfer shows up in service.incoming asynchronously, so the test waits for a
            // finished "Download · photo.jpg" entry with all 200,000 bytes.
            eventually { service.incoming.snapshot().any { it.name == "Download · photo.jpg" && it.finished && it.received == 200_000L } }
            // A download tagged X-Photo-Session is served only while that id is focused on the
            // path: 401 before focus, 200 while active, and 401 again after focus is turned off.
            val photo = mapOf("X-Photo-Session" to "p16")
            assertEquals(401, post("/files/download", mapOf("path" to "photo.jpg"), photo).status)
            assertEquals(200, post("/files/media/focus", mapOf("path" to "photo.jpg", "id" to "p16", "active" to true)).status)
            assertArrayEquals(bytes, post("/files/download", mapOf("path" to "photo.jpg"), photo).body)
            post("/files/media/focus", mapOf("path" to "photo.jpg", "id" to "p16", "active" to false))
            assertEquals(401, post("/files/download", mapOf("path" to "photo.jpg"), photo).status)
        }
    }

    @Test
    fun videoHonoursByteRanges() {
        val bytes = ByteArray(100) { it.toByte() }; Files.write(dir.resolve("clip.mp4"), bytes)
        served {
            // For the video route the path goes in the query string, URL-encoded.
            val path = "/files/video?path=" + URLEncoder.encode("clip.mp4", Charsets.UTF_8)
            // Byte ranges are inclusive, so bytes=10-19 returns 10 bytes with status 206 and
            // Content-Range "bytes 10-19/100".
            val part = get(path, mapOf("Range" to "bytes=10-19"))
            assertEquals(206, part.status); assertEquals("bytes 10-19/100", part.header("Content-Range"))
            assertArrayEquals(bytes.copyOfRange(10, 20), part.body)
            // The suffix range bytes=-30 returns the last 30 of the 100 bytes, offsets 70 through
            // 99.
            assertArrayEquals(bytes.copyOfRange(70, 100), get(path, mapOf("Range" to "bytes=-30")).body)
            get(path).let { assertEquals(200, it.status); assertArrayEquals(bytes, it.body) }
            // A start beyond the 100-byte file gives 416.
            assertEquals(416, get(path, mapOf("Range" to "bytes=200-")).status)
        }
    }

    @Test
    fun previewsAreScaledAndCached() {
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("pic.png").toFile())
        Files.writeString(dir.resolve("notes.txt"), "text")
        served {
            // For a 400×300 image, the preview must fit within 256 px and the thumbnail within 64
            // px on its longer edge.
            for ((route, edge) in listOf("/files/preview" to 256, "/files/thumbnail" to 64)) {
                val first = post(route, mapOf("path" to "pic.png", "size" to edge))
                assertEquals(200, first.status)
                val type = first.header("Content-Type")
                // A WebP reply is not decoded, since standard ImageIO has no WebP reader; any
                // other type must fit within edge.
                if (type != "image/webp") ImageIO.read(first.body.inputStream()).let { assertTrue(maxOf(it.width, it.height) <= edge) }
                // generations counts images produced. An identical second request must return the
                // same bytes without raising it, so it is served from the cache.
                val generated = GeneratedImageCache.generations.get()
                assertArrayEquals(first.body, post(route, mapOf("path" to "pic.png", "size" to edge)).body)
                assertEquals(generated, GeneratedImageCache.generations.get())
            }
            // A non-image file gets 404 from the thumbnail route.
            assertEquals(404, post("/files/thumbnail", mapOf("path" to "notes.txt")).status)
        }
    }

    @Test
    fun uploadChecksSumSizeAndOverwrite() {
        served {
            assertEquals("inbox", post("/files/mkdir", mapOf("path" to "", "name" to "inbox")).json()["path"].asString)
            // Sends the name and folder as Base64 and the body's SHA-256 as hex. Passing extra
            // replaces the default X-File-Size header, so it is absent unless extra includes it.
            fun upload(bytes: ByteArray, hash: String = sha(bytes), extra: Map<String, String> = mapOf("X-File-Size" to "${bytes.size}")) =
                ServiceTestClient.request(service, "POST", "/files/upload", session, bytes,
                    mapOf("X-File-Name" to b64("p.txt"), "X-Folder" to b64("inbox"), "X-Content-SHA256" to hash) + extra).status
            val first = "phone photo".toByteArray(); val second = "edited".toByteArray()
            assertEquals(200, upload(first))
            // A second upload to the existing p.txt without X-Overwrite is refused.
            assertEquals(401, upload(second))
            // The first content's hash with the second body is refused even with overwrite set.
            assertEquals(401, upload(second, sha(first), mapOf("X-File-Size" to "6", "X-Overwrite" to "true")))
            // Overwrite without an X-File-Size header is refused.
            assertEquals(401, upload(second, extra = mapOf("X-Overwrite" to "true")))
            // Only a matching hash, size 6 for "edited" and overwrite together succeed. The folder
            // then holds just p.txt with the new content.
            assertEquals(200, upload(second, extra = mapOf("X-File-Size" to "6", "X-Overwrite" to "true")))
            assertArrayEquals(second, Files.readAllBytes(dir.resolve("inbox/p.txt")))
            assertEquals(listOf("p.txt"), Files.list(dir.resolve("inbox")).use { files -> files.map { it.fileName.toString() }.toList() })
        }
    }

    @Test
    fun backupWritesAVerifiedZip() {
        Files.createDirectories(dir.resolve("work/sub")); Files.writeString(dir.resolve("work/sub/a.txt"), "alpha")
        val photo = Random.nextBytes(300_000); Files.createDirectory(dir.resolve("photos")); Files.write(dir.resolve("photos/p.jpg"), photo)
        Files.createDirectory(dir.resolve("out"))
        served {
            // The backup runs in the background; its id is polled through /files/backup/status
            // until the status leaves "running".
            val id = post("/files/backup", mapOf("path" to "out", "sources" to listOf("work", "photos"))).json()["id"].asString
            eventually { post("/files/backup/status", mapOf("path" to id)).json()["status"].asString != "running" }
            assertEquals("complete", post("/files/backup/status", mapOf("path" to id)).json()["status"].asString)
            // backup/current reports the id of the latest job.
            assertEquals(id, post("/files/backup/current", mapOf("path" to "")).json()["id"].asString)
            // Entries are named by their path under the shared folder, such as work/sub/a.txt and
            // photos/p.jpg.
            val zip = Files.list(dir.resolve("out")).use { it.toList() }.single()
            ZipFile(zip.toFile()).use {
                assertEquals("alpha", String(it.getInputStream(it.getEntry("work/sub/a.txt")).readBytes()))
                assertArrayEquals(photo, it.getInputStream(it.getEntry("photos/p.jpg")).readBytes())
            }
            // Cancelling an unknown id gives 401.
            assertEquals(401, post("/files/backup/cancel", mapOf("path" to "unknown")).status)
            // A cancelled backup stops and leaves no archive behind.
            Files.write(dir.resolve("photos/big.bin"), Random.nextBytes(48 * 1024 * 1024)); Files.delete(zip)
            val big = post("/files/backup", mapOf("path" to "out", "sources" to listOf("photos"))).json()["id"].asString
            // Cancel answers "cancelling", and the job then ends as "failed".
            assertEquals("cancelling", post("/files/backup/cancel", mapOf("path" to big)).json()["status"].asString)
            eventually { post("/files/backup/status", mapOf("path" to big)).json()["status"].asString != "running" }
            assertEquals("failed", post("/files/backup/status", mapOf("path" to big)).json()["status"].asString)
            assertEquals(0, Files.list(dir.resolve("out")).use { it.count() })
        }
    }

    @Test
    fun fingerprintsAreSampleV1AndSkipChangedFiles() {
        // At 3 MiB, more than 16 × 64 KiB = 1 MiB, big.bin is sampled in 16 spread chunks.
        // small.txt holds 1 byte but is reported below with size 2.
        val big = dir.resolve("big.bin"); Files.write(big, Random.nextBytes(3 * 1024 * 1024)); Files.writeString(dir.resolve("small.txt"), "x")
        served {
            fun item(name: String, size: Long) = mapOf("path" to name, "size" to size, "modified" to Files.getLastModifiedTime(dir.resolve(name)).toMillis())
            val reply = post("/files/fingerprints", mapOf("path" to "", "files" to listOf(item("big.bin", Files.size(big)), item("small.txt", 2)))).json()
            assertEquals("sample-v1", reply["algorithm"].asString)
            // Only big.bin gets a sample, because small.txt's stated size does not match its 1
            // byte.
            assertEquals(setOf("big.bin"), reply["samples"].asJsonObject.keySet())
            // The served value must equal ChunkFingerprint.file computed locally on the same file.
            assertEquals(ChunkFingerprint.file(big.toFile(), Files.size(big)) {}, reply["samples"].asJsonObject["big.bin"].asString)
            // An equal copy has the same fingerprint; one changed byte gives another.
            val copy = dir.resolve("copy.bin"); Files.copy(big, copy)
            fun sample(name: String) = post("/files/fingerprints", mapOf("path" to "", "files" to listOf(item(name, Files.size(dir.resolve(name)))))).json()["samples"].asJsonObject[name].asString
            assertEquals(sample("big.bin"), sample("copy.bin"))
            // Byte 0 lies in the first chunk, which always starts at offset 0, so changing it
            // changes the fingerprint.
            val bytes = Files.readAllBytes(copy); bytes[0] = (bytes[0] + 1).toByte(); Files.write(copy, bytes)
            assertTrue(sample("big.bin") != sample("copy.bin"))
        }
    }

    @Test
    fun refusalsUse403And401And503And429() {
        ImageIO.write(BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("pic.png").toFile())
        served {
            // A request with a foreign Origin header gets 403.
            assertEquals(403, get("/status", mapOf("Origin" to "https://example.com")).status)
            // A wrong session token gets 401.
            assertEquals(401, ServiceTestClient.request(service, "POST", "/files/list", "wrong", mapOf("path" to "")).status)
            // While the phone shows a photo full screen, thumbnail work is refused as busy.
            post("/files/media/focus", mapOf("path" to "pic.png", "id" to "p22", "active" to true))
            // While a photo is focused, the thumbnail route answers 503.
            assertEquals(503, post("/files/thumbnail", mapOf("path" to "pic.png")).status)
            post("/files/media/focus", mapOf("path" to "pic.png", "id" to "p22", "active" to false))
            // Requests to /status without a session: the first gets 401 and the hundredth 429, yet
            // the session-bearing get that follows still gets 200.
            val statuses = (1..100).map { ServiceTestClient.request(service, "GET", "/status").status }
            assertEquals(401, statuses.first()); assertEquals(429, statuses.last())
            assertEquals(200, get("/status").status)
        }
    }
}
