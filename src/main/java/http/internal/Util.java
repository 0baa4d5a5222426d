/*
 * Static helpers used by the HTTP request and response bodies. closeQuietly ignores a null
 * argument and any IOException from close. checkOffsetAndCount throws if a byte range doesn't fit
 * inside an array. bomAwareCharset looks at the start of a buffered source for a byte-order mark;
 * if it finds one, it consumes the mark and returns that mark's charset instead of the declared
 * one.
 */
package http.internal;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

import okio.BufferedSource;
import okio.ByteString;

/** Helpers shared by the request and response bodies. */
public final class Util {
  public static final Charset UTF_8 = StandardCharsets.UTF_8;

  /** Byte-order marks and their charsets; UTF-32LE comes before UTF-16LE, whose mark it begins with. */
  private static final ByteString[] BOMS = {
      ByteString.decodeHex("efbbbf"), ByteString.decodeHex("0000feff"), ByteString.decodeHex("fffe0000"),
      ByteString.decodeHex("feff"), ByteString.decodeHex("fffe")};
  /**
   * This array runs in parallel with BOMS: the mark at index i means the charset at index i, so
   * the two arrays must keep the same length and order.
   */
  private static final Charset[] BOM_CHARSETS = {
      UTF_8, Charset.forName("UTF-32BE"), Charset.forName("UTF-32LE"),
      StandardCharsets.UTF_16BE, StandardCharsets.UTF_16LE};

  private Util() {
  }

  /** Closes {@code closeable}, ignoring a null and any IOException. */
  public static void closeQuietly(@Nullable Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }

  /** Throws ArrayIndexOutOfBoundsException unless offset and count lie within an array of that length. */
  public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
    // The test uses arrayLength - offset < count rather than a sum, so a large offset plus count
    // can't overflow. Example: length 10, offset 8, count 4 gives 2 < 4 and throws; offset 11
    // fails offset > arrayLength even when count is 0.
    if (offset < 0 || count < 0 || offset > arrayLength || arrayLength - offset < count) {
      throw new ArrayIndexOutOfBoundsException(
          "length=" + arrayLength + ", offset=" + offset + ", count=" + count);
    }
  }

  /** Consumes a byte-order mark at the start of {@code source} and returns its charset, else {@code charset}. */
  public static Charset bomAwareCharset(BufferedSource source, Charset charset) throws IOException {
    // Marks are tried in array order and the first match wins, so a mark that starts with a
    // shorter one must come first.
    for (int i = 0; i < BOMS.length; i++) {
      // rangeEquals only peeks without consuming, so a source with no mark is left untouched; a
      // source shorter than the mark simply doesn't match.
      if (source.rangeEquals(0, BOMS[i])) {
        // The mark is skipped so that the decoded text doesn't begin with it.
        source.skip(BOMS[i].size());
        return BOM_CHARSETS[i];
      }
    }
    return charset;
  }
}
