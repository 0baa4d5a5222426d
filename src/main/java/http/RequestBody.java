package http;

import http.internal.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Body of an outgoing request; implementations report type and length and write their bytes to a
 * sink.
 */
public abstract class RequestBody {
  /** Returns the Content-Type header for this body. */
  @Nullable public abstract MediaType contentType();

  /**
   * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo}.
   */
  public abstract long contentLength();

  /** Writes the content of this request to {@code sink}. */
  public abstract void writeTo(BufferedSink sink) throws IOException;



  /** Returns a new request body that transmits {@code file}. */
  public static RequestBody createFromFile(@Nullable final MediaType contentType, final File file) {
    if (file == null) throw new NullPointerException("file == null");

    return new RequestBody() {
      @Nullable
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        // The length is read at call time and can differ from what writeTo sends if the file
        // changes in between.
        return file.length();
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
          // The file is opened anew on every writeTo, so this body can be written more than once.
          source = Okio.source(file);
          sink.writeAll(source);
        } finally {
          Util.closeQuietly(source);
        }
      }
    };
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody createFromString(@Nullable MediaType contentType, String content) {
    Charset charset = Util.UTF_8;
    if (contentType != null) {
      charset = contentType.charset();
      if (charset == null) {
        charset = Util.UTF_8;
        // A type without a charset gets UTF-8 appended, e.g. "text/plain" becomes "text/plain;
        // charset=utf-8".
        contentType = MediaType.parse(contentType + "; charset=utf-8");
      }
    }
    byte[] bytes = content.getBytes(charset);
    return createFromBytes(contentType, bytes);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody createFromBytes(@Nullable MediaType contentType, final byte[] content) {
    return createFromBytesRange(contentType, content, 0, content.length);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static RequestBody createFromBytesRange(
          @Nullable final MediaType contentType,
          final byte[] content,
          final int offset,
          final int byteCount) {
    if (content == null) throw new NullPointerException("content == null");
    // A bad range fails here rather than at write time. For example, length 10 with offset 8 and
    // count 4 is rejected.
    Util.checkOffsetAndCount(content.length, offset, byteCount);
    return new RequestBody() {
      @Nullable
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        // This is byteCount, not content.length. The array is held by reference, so later changes
        // to it are what gets sent.
        return byteCount;
      }

      @Override public void writeTo(BufferedSink sink) throws IOException {
        sink.write(content, offset, byteCount);
      }
    };
  }
}
