/*
 * Tests the request and response body factories together with MediaType and the byte-order-mark
 * handling in Util. Request bodies are written into an okio Buffer and compared byte for byte, to
 * check the charset taken from the type, the UTF-8 default, byte ranges and files that are read
 * again on each write. Response bodies check decoding by the declared charset, that string()
 * closes the source, and that a leading byte-order mark overrides the declared charset.
 */
package http

import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import okio.ByteString.Companion.decodeHex
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class HttpBodyTest {
    /**
     * Each call writes into a fresh Buffer, so calling it twice on one body shows whether the body
     * can be written more than once.
     */
    private fun bytesOf(body: RequestBody) = Buffer().also { body.writeTo(it) }.readByteArray()

    @Test
    fun aStringBodyWithoutACharsetIsUtf8AndSaysSo() {
        // "né" is two characters, but é takes two bytes in UTF-8, so the content length is 3.
        val body = RequestBody.createFromString(MediaType.parse("text/plain"), "né")
        assertEquals("text/plain; charset=utf-8", body.contentType().toString())
        assertEquals(3, body.contentLength())
        assertArrayEquals("né".toByteArray(Charsets.UTF_8), bytesOf(body))
        // Kotlin's toByteArray() defaults to UTF-8, so this checks that a body with no type is
        // also encoded as UTF-8.
        assertArrayEquals("né".toByteArray(), bytesOf(RequestBody.createFromString(null, "né")))
    }

    @Test
    fun aStringBodyIsEncodedInTheTypesCharset() {
        val body = RequestBody.createFromString(MediaType.parse("text/plain; charset=\"UTF-16BE\""), "né")
        // parse strips the quotes to find the charset, but toString keeps the text as it was
        // given.
        assertEquals("text/plain; charset=\"UTF-16BE\"", body.contentType().toString())
        assertArrayEquals("né".toByteArray(Charsets.UTF_16BE), bytesOf(body))
    }

    @Test
    fun aByteRangeBodyWritesItsRangeAndABadRangeFailsAtOnce() {
        val content = "0123456789".toByteArray()
        val body = RequestBody.createFromBytesRange(null, content, 2, 3)
        assertEquals(3, body.contentLength())
        assertEquals("234", String(bytesOf(body)))
        assertEquals("0123456789", String(bytesOf(RequestBody.createFromBytes(null, content))))
        // Each pair is invalid for a 10-byte array: it runs past the end, has a negative offset,
        // has a negative count, or starts past the end even with a count of 0. The throw must come
        // when the body is created.
        for ((offset, count) in listOf(8 to 4, -1 to 2, 2 to -1, 11 to 0)) {
            assertThrows(ArrayIndexOutOfBoundsException::class.java) {
                RequestBody.createFromBytesRange(null, content, offset, count)
            }
        }
    }

    @Test
    fun aFileBodyIsReadAnewOnEachWrite() {
        val file = File.createTempFile("body", ".txt")
        file.deleteOnExit()
        file.writeText("first")
        val body = RequestBody.createFromFile(MediaType.parse("text/plain"), file)
        assertEquals(5, body.contentLength())
        assertEquals("first", String(bytesOf(body)))
        file.writeText("second")
        // The file is changed after the body is created, so the second write must show the new
        // contents.
        assertEquals("second", String(bytesOf(body)))
    }

    @Test
    fun aResponseDecodesByItsTypeAndIsClosedAfter() {
        var closed = false
        // The wrapper records close() so the test can check that string() releases the source; in
        // ISO-8859-1, é is one byte, which gives the declared length of 2.
        val source = object : ForwardingSource(Buffer().write("né".toByteArray(Charsets.ISO_8859_1))) {
            override fun close() {
                closed = true
                super.close()
            }
        }.buffer()
        val body = ResponseBody.createFromSource(MediaType.parse("text/plain; charset=iso-8859-1"), 2, source)
        assertEquals("né", body.string())
        assertTrue(closed)
        // No type and UTF-8 bytes: the body decodes them as UTF-8.
        assertEquals("né", ResponseBody.createFromBytes(null, "né".toByteArray()).string())
        assertNull(MediaType.parse("text/plain")!!.charset())
    }

    @Test
    fun aByteOrderMarkWinsOverTheType() {
        val type = MediaType.parse("text/plain; charset=iso-8859-1")
        // Each test case pairs a mark with the charset used for the text after it; the declared
        // iso-8859-1 must lose every time.
        for ((bom, charset) in listOf("efbbbf" to Charsets.UTF_8, "feff" to Charsets.UTF_16BE, "fffe" to Charsets.UTF_16LE,
                "0000feff" to Charsets.UTF_32BE, "fffe0000" to Charsets.UTF_32LE)) {
            val bytes = Buffer().write(bom.decodeHex()).write("né".toByteArray(charset)).readByteArray()
            assertEquals("né", ResponseBody.createFromBytes(type, bytes).string())
        }
    }
}
