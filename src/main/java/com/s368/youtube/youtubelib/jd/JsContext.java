/*
 * Holds JavaScript source text in a mutable buffer, plus maps from names to LambdaN functions and
 * to JsObject instances, all exposed as public final fields.
 */
package com.s368.youtube.youtubelib.jd;

import java.util.HashMap;
import java.util.Map;

class JsContext {
    public final StringBuilder jscode;
    public final Map<String, LambdaN> functions;
    public final Map<String, JsObject> objects;

    public JsContext(final String jscode) {
        this.jscode = new StringBuilder(jscode);

        this.functions = new HashMap<>();
        this.objects = new HashMap<>();
    }

    /**
     * Empties the source buffer and releases its capacity, but leaves the function and object maps
     * intact.
     */
    public void free() {
        jscode.setLength(0);
        jscode.trimToSize();
    }
}
