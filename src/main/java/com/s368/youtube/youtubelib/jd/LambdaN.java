/*
 * Callable that takes its arguments as an Object array and returns one result.
 */
package com.s368.youtube.youtubelib.jd;

interface LambdaN {
    Object eval(Object[] args);
}
