package com.dalnonix.commentmoviecast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Loads a YouTube watch page and takes the playable movie URL from its player response. The
 * result is read with getUrl(), and the outcome is reported through EventListener.
 */
public class YoutubeInfoLoader extends HttpXmlLoader implements XmlLoaderInterface {

	public interface EventListener{
		void onFinished(YoutubeInfoLoader loader);
		void onOccurredError(YoutubeInfoLoader loader, String errorMessage);
	};
	private static final String FORMATS_KEY = "\"formats\":";
	private String mUrl;
	private String mMovieUrl = null;
	private boolean mCache;
	private EventListener mEventListener;

	public YoutubeInfoLoader(){
	}

	/**
	 * 動画ページのURLを指定します。
	 * @param _url
	 */
	public void setUrl(String _url){
		mUrl = _url;
	}

	/**
	 * 再生できる動画のURLを取得します。最後の読み込みで見つからなければnullです。
	 * @return
	 */
	public String getUrl(){
		return mMovieUrl;
	}

	public void setCache(boolean _cache){
		mCache = _cache;
	}

	public boolean isCache(){
		return mCache;
	}

	/**
	 * Reads the "formats" array of the player response as JSON, so its escapes are undone, and
	 * keeps the "url" of the first video/mp4 entry that has one.
	 */
	private void parse(String html){
		mMovieUrl = null;
		int index = html.indexOf(FORMATS_KEY);
		if(index < 0){
			return;
		}
		try{
			JSONArray formats = (JSONArray) new JSONTokener(html.substring(index + FORMATS_KEY.length())).nextValue();
			for(int i = 0; i < formats.length(); i++){
				JSONObject format = formats.getJSONObject(i);
				if(format.optString("mimeType").startsWith("video/mp4") && format.has("url")){
					mMovieUrl = format.getString("url");
					break;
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
		return "Youtube Info parse failed";
	}

	@Override
	protected boolean createDataFromXml(String xml) {
		parse(xml);
		// Listeners check getUrl() for null, as with AnitubeInfoLoader.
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
	protected boolean readAndCreateData(InputStream inputStream) throws IOException {
		return createDataFromXml(readEntityAndDecode(inputStream));
	}

	@Override
	public void setCookie(CookieStore cookie) {
	}

	@Override
	public CookieStore getCookie() {
		return null;
	}
}
