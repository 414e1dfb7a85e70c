/*
 * Groups LambdaN functions under one object, keyed by name in a HashMap.
 */
package com.s368.youtube.youtubelib.jd;

import java.util.HashMap;
import java.util.Map;

class JsObject {

    public final Map<String, LambdaN> functions;
    public JsObject() {
        this.functions = new HashMap<>();
    }
}
