package http;

import http.internal.Util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okio.Buffer;
import okio.BufferedSource;

/**
 * Body of a received response; it must be closed to release its source.
 */
public abstract class ResponseBody implements Closeable {
  /** Charset of the Content-Type header, UTF-8 if there is none. */
  private Charset charset() {
    MediaType contentType = contentType();
    // Falls back to UTF-8 when there is no Content-Type or it names no charset.
    return contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
  }

  /** Returns the Content-Type header for this body. */
  @Nullable public abstract MediaType contentType();

  /** Returns the number of bytes in the response body. */
  public abstract long contentLength();

  /** Returns the response as a string decoded with the charset of the Content-Type header. */
  public final String string() throws IOException {
    BufferedSource source = source();
    try {
      // The whole body is read, then the source is closed even on failure, so the body cannot be
      // read a second time.
      return source.readString(Util.bomAwareCharset(source, charset()));
    } finally {
      Util.closeQuietly(source);
    }
  }

  /** Source of the response body. */
  public abstract BufferedSource source();

  public static ResponseBody createFromSource(
          @Nullable final MediaType contentType, final long contentLength, final BufferedSource source) {
    if (source == null) throw new NullPointerException("source == null");
    return new ResponseBody() {
      @Nullable
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return contentLength;
      }

      @Override public BufferedSource source() {
        // Every call returns the same source, so all reads share one position.
        return source;
      }
    };
  }

  public static ResponseBody createFromBytes(@Nullable MediaType contentType, byte[] content) {
    // The bytes are copied into the buffer, so the reported length is content.length.
    Buffer buffer = new Buffer().write(content);
    return createFromSource(contentType, content.length, buffer);
  }

  @Override
  public void close()  {
    Util.closeQuietly(source());
  }
}
