/*
 * Runs one HTTP request on the given client and returns the client's response, letting any
 * IOException it throws reach the caller.
 */
package com.dalnonix.commentmoviecast;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The loaders' one network call.
 */
public class HttpManager {
	public static HttpResponse executeWrapper(DefaultHttpClient httpClient, HttpUriRequest request) throws IOException {
		return httpClient.execute(request);
	}
}
