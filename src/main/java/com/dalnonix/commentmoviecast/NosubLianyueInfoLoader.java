/*
 * Fetches a document over HTTP and reports the outcome to an optional EventListener. createRequest
 * builds a GET for mUrl and turns off automatic redirects on the client, so the client does not
 * follow them. readAndCreateData decodes the body through the base class reader and passes the
 * text to createDataFromXml. The dispatch methods forward finish, error and move events to the
 * listener. setUrl must be called before loading, because the request is built from mUrl.
 */
package com.dalnonix.commentmoviecast;

import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

public class NosubLianyueInfoLoader extends HttpXmlLoader implements XmlLoaderInterface {
	public interface EventListener {
		void onFinished(NosubLianyueInfoLoader loader);
		void onOccurredError(NosubLianyueInfoLoader loader, String errorMessage);
		void onMoved(NosubLianyueInfoLoader loader, String newUrl);
	}
	private String mUrl;
	private boolean mCache;
	private EventListener mEventListener;
	public NosubLianyueInfoLoader() {
		super();
	}
	public void setUrl(String url) {
		mUrl = url;
	}
	public String getUrl() {
		return mUrl;
	}
	public void setCache(boolean cache) {
		mCache = cache;
	}
	public boolean isCache() {
		return mCache;
	}
	private void parse(String data) {
	}
	@Override
	protected HttpUriRequest createRequest() {
		HttpUriRequest method = new HttpGet(mUrl);
		method.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");
		method.addHeader("Accept-Encoding", "gzip");
		method.addHeader("Connection", "keep-alive");
		DefaultHttpClient httpclient = getHttpClient();
		// Redirects are switched off on the client's parameters, not on this request, so the
		// setting holds for whatever else is sent through that client.
		HttpClientParams.setRedirecting(httpclient.getParams(), false);
		return method;
	}
	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		return null;
	}
	@Override
	protected void writeLocalXml(String path, String data) {
	}
	@Override
	protected String getXmlParseErrorString() {
		return "Nosub Lianyue Info XML parse failed";
	}
	@Override
	protected boolean createDataFromXml(String xmlBody) {
		parse(xmlBody);
		// Reports success for any body, including empty text, so this step never produces the
		// parse error string.
		return true;
	}
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}
	@Override
	protected void dispatchOnFinished() {
		if ( mEventListener != null ) {
			mEventListener.onFinished(this);
		}
	}
	@Override
	protected void dispatchOnOccurredError(String message) {
		if ( mEventListener != null ) {
			mEventListener.onOccurredError(this, message);
		}
	}
	@Override
	protected void dispatchOnMoved(String newUrl) {
		if ( mEventListener != null ) {
			// mUrl only takes the new location when a listener is set and the URL is non-empty.
			// The listener is told about the move even when the URL is empty.
			if ( !TextUtils.isEmpty(newUrl)) {
				mUrl = newUrl;
			}
			mEventListener.onMoved(this, newUrl);
		}
	}
	@Override
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		// A null stream counts as success, and no data is parsed.
		if ( inDownload == null ) return true;
		String data = readEntityAndDecode(inDownload);
		return createDataFromXml(data);
	}
	@Override
	public void setCookie(CookieStore cookie) {
	}
	@Override
	public CookieStore getCookie() {
		return null;
	}
}
