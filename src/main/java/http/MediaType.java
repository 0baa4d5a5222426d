/*
 * Parses a Content-Type header value into a MediaType, or returns null when the type/subtype part
 * is malformed. The whole input string is kept for toString. The only parameter that is remembered
 * is charset, with one pair of surrounding quotes removed. The charset methods turn that name into
 * a java Charset on each call and fall back to a caller-given default when the name is absent or
 * can't be resolved.
 */
package http;

import java.nio.charset.Charset;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * A Content-Type such as {@code text/plain; charset=utf-8}: a type, a subtype and parameters.
 */
public final class MediaType {
  private final String mediaType;
  @Nullable private final String charset;

  private MediaType(String mediaType, @Nullable String charset) {
    this.mediaType = mediaType;
    this.charset = charset;
  }

  /** Returns the media type of {@code string}, or null if it is not a well-formed type. */
  @Nullable public static MediaType parse(String string) {
    // The -1 limit keeps trailing empty pieces, so "text/plain;" gives an empty parameter that the
    // loop below skips.
    String[] parts = string.split(";", -1);
    // "text/" splits into "text" and "", and the empty subtype fails isToken because the pattern
    // needs at least one character.
    String[] typeAndSubtype = parts[0].trim().split("/", -1);
    if (typeAndSubtype.length != 2 || !isToken(typeAndSubtype[0]) || !isToken(typeAndSubtype[1])) {
      return null;
    }
    String charset = null;
    for (int i = 1; i < parts.length; i++) {
      String parameter = parts[i].trim();
      if (parameter.isEmpty()) continue;
      int equals = parameter.indexOf('=');
      // A parameter with no '=' (index -1) or with an empty name (index 0) makes the whole type
      // unparseable.
      if (equals <= 0) return null;
      String value = parameter.substring(equals + 1).trim();
      // One pair of quotes is stripped, so charset="UTF-16BE" gives UTF-16BE; the length check
      // stops a lone quote from counting as both ends.
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      // When charset appears more than once, the last one wins.
      if (parameter.substring(0, equals).trim().equalsIgnoreCase("charset")) {
        charset = value;
      }
    }
    return new MediaType(string, charset);
  }

  private static boolean isToken(String s) {
    return s.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+");
  }

  /** Returns the charset parameter, or null if there is none or it isn't supported here. */
  @Nullable public Charset charset() {
    return charset(null);
  }

  /** Returns the charset parameter, or {@code defaultValue} if there is none or it isn't supported. */
  @Nullable public Charset charset(@Nullable Charset defaultValue) {
    try {
      // Names are upper-cased with Locale.US so the result doesn't change with the default locale;
      // an unsupported or illegal name throws a subclass of IllegalArgumentException, which is
      // caught below.
      return charset != null ? Charset.forName(charset.toUpperCase(Locale.US)) : defaultValue;
    } catch (IllegalArgumentException e) {
      return defaultValue;
    }
  }

  /** Returns the type as it was parsed, so that it can be parsed again. */
  @Override public String toString() {
    return mediaType;
  }
}
