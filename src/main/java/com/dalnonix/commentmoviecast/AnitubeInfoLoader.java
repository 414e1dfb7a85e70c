/*
 * Fetches a web page with an HTTP GET to the URL given to setUrl and pulls a video URL out of its
 * body, which getUrl then returns. The inherited run loop calls createRequest, then
 * readAndCreateData, which turns the body into text and passes it through createDataFromXml to
 * parse. parse fills mMovieUrl, and the dispatch overrides forward the outcome to the
 * EventListener. createDataFromXml returns true whatever parse finds, so a page with no usable URL
 * still reports onFinished, with getUrl returning null.
 */
package com.dalnonix.commentmoviecast;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.commentmoviecast.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnitubeInfoLoader extends HttpXmlLoader implements XmlLoaderInterface {

	public interface EventListener{
		void onFinished(AnitubeInfoLoader loader);
		void onOccurredError(AnitubeInfoLoader loader, String errorMessage);
	}
	private String mUrl;
	/**
	 * Result of the latest parse: reset to null at its start and left null when neither the tag
	 * scan nor the fallback finds a URL.
	 */
	private String mMovieUrl = null;
	private boolean mCache;
	private EventListener mEventListener;
	
 	public AnitubeInfoLoader(){
	}
	
	/**
	 * URLを指定します。
	 * @param _url
	 */
	public void setUrl(String _url){
		mUrl = _url;
	}
	
	/**
	 * 動画のURLを取得します。
	 * @return
	 */
	public String getUrl(){
		return mMovieUrl;
	}

	/**
	 * キャッシュの有効/無効を設定します。
	 * @param _cache trueの場合、キャッシュ取得を有効にします。
	 */
	public void setCache(boolean _cache){
		mCache = _cache;
	}

	/**
	 * キャッシュの状態を取得します。
	 * @return
	 */
	public boolean isCache(){
		return mCache;
	}
	
	/**
	 * A "filehd" element's text wins and stops the scan at once. A "file" element's text is kept,
	 * but a later "file" or "filehd" replaces it. Parser exceptions are printed and swallowed, so
	 * the regex fallback below still runs on markup that is not well-formed.
	 */
	private void parse(String html){
		mMovieUrl = null;
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(html));
			String tagName = null;
			int eventType;
			boolean isFound = false;
			for ( ;; ) {
				eventType = parser.next();
	            if (eventType == XmlPullParser.END_DOCUMENT){
	                break;
	            }
	            switch ( eventType ) {
	            case XmlPullParser.TEXT:
	            	if("file".equals(tagName)){
	            		mMovieUrl = Util.convertHtmlEscapedCharacter(parser.getText().trim());
	            	}else if("filehd".equals(tagName)){
	            		mMovieUrl = Util.convertHtmlEscapedCharacter(parser.getText().trim());
	            		isFound = true;
	            	}
	                break;
	            case XmlPullParser.START_TAG:
	            	// tagName holds the element just opened; END_TAG clears it, so text after a
	            	// closing tag is not taken as that element's value.
	            	tagName = parser.getName();
	                break;
	            case XmlPullParser.END_TAG:
	            	tagName = null;
	            	break;
	            }
	            if(isFound){
	            	break;
	            }
			}
		}catch(XmlPullParserException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			// Fallback when the tag scan found nothing: for the input file: "a.flv" file:
			// "b/c.mp4", the matches become a.flv and b/c.mp4, and only the second is kept because
			// it ends in mp4.
			if(TextUtils.isEmpty(mMovieUrl)){
				try{
					Pattern pattern = Pattern.compile("file: \".*?\"");
					Matcher matcher = pattern.matcher(html);
					while(matcher.find()){
						String url = matcher.group().replace("file: \"", "").replace("\"", "");
						// Every mp4 match overwrites the previous one, so the last mp4 match in
						// the page is the one kept.
						if(url.endsWith("mp4")){
							mMovieUrl = url;
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void writeLocalXml(String storeFilePath, String entityStr) {
	}

	@Override
	protected HttpUriRequest createRequest() {
        // A non-null request makes the base loader take its network branch rather than the
        // local-file branch.
        HttpGet httpRequest = new HttpGet(mUrl);
        httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");
        httpRequest.addHeader("Connection", "keep-alive");
        return httpRequest;
	}

	@Override
	protected InputStream readLocalXml() throws FileNotFoundException {
		return null;
	}

	@Override
	protected String getXmlParseErrorString() {
		return "Anitube Info XML parse failed";
	}

	@Override
	protected boolean createDataFromXml(String xml) {
		parse(xml);
		return true;
	}

	public void setEventListener(EventListener listener) {
		mEventListener = listener;
	}

	@Override
	protected void dispatchOnFinished() {
		if(mEventListener != null){
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(String message) {
		if(mEventListener != null){
			mEventListener.onOccurredError(this, message);
		}
	}

	@Override
	protected void dispatchOnMoved(String newUrl) {
	}

	@Override
	protected boolean readAndCreateData(InputStream inputStream)
			throws IOException {
        String foundTextBuffer = readEntityAndDecode(inputStream);
        return createDataFromXml(foundTextBuffer);
	}

	@Override
	public void setCookie(CookieStore cookie) {
	}

	@Override
	public CookieStore getCookie() {
		return null;
	}
}
