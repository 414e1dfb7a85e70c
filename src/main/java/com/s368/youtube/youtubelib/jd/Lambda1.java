/*
 * Callable that takes a single argument of any type and returns any result.
 */
package com.s368.youtube.youtubelib.jd;

interface Lambda1 {
    Object eval(Object arg);
}
