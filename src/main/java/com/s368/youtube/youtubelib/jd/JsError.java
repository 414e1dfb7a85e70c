/*
 * Unchecked exception that carries only a message text, so callers need not declare it.
 */
package com.s368.youtube.youtubelib.jd;

final class JsError extends RuntimeException {
    public JsError(final String errorText) {
        super(errorText);
    }
}
