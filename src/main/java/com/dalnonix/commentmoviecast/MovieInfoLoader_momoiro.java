/*
 * Loads and scrapes metadata for one video page, either from the site or from a locally saved copy
 * of that page. The constructor takes a movie ID from a playback URL and marks the page as coming
 * from the server; any other URL is treated as a local path. createRequest builds the HTTP request
 * for http URLs, and readLocalXml opens a local file. The page body goes through readAndCreateData
 * into createDataFromXml, which caches server pages as "<id>.hdp" under mPath and then calls
 * parse. parse fills the string fields and the SourceInfo list with regexes, and the getters
 * format those fields with "unknow" or empty fallbacks.
 */
package com.dalnonix.commentmoviecast;

import android.text.TextUtils;

import com.dalnonix.commentmoviecast.util.FileUtil;
import com.dalnonix.commentmoviecast.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class MovieInfoLoader_momoiro extends HttpXmlLoader implements MovieInfoLoaderInterface {
	private String mUrl;
	private String mPath;
	
	private String mMovieId;		//動画ID
	/**
	 * Starts as local, and only the constructor switches it to server. createDataFromXml reads it
	 * to decide whether to cache the page.
	 */
	private int    mMovieInfoGetTo = MOVIE_INFO_GET_TO_LOCAL;//ローカル保存先に取得したか？
	private String mPageUrl  = "";	//ページURL
	private String mMovieUrl = "";	//動画URL
	private String mMovieTime = "";	//動画の再生時間
	private String mMovieWidth = "";
	private String mMovieHeight = "";
	private String mMovieBitrate = "";
	private String mAudioBitrate = "";
	private String mImgExt = "";
	private String mImgSmallUrl = "";
	private String mImgBigUrl = "";
	private String mTitle = "";		//動画のタイトル
	private String mNumber = "";
	private String mSubTitle = "";	//動画の副題
	private String mAuthor = "";	//投稿者
	private String mAuthorTag = "";	//投稿者タグ
	private String mAuthorComment = "";//作者コメント	
	private String mUserTag = "";	//ユーザータグ
	private String mUserComment = "";//ユーザーコメント
	private String mTotalViewCnt = "0"; //総再生回数
	private String mCommentCnt = "0";	//コメント数
	private String mMylistCnt = "0";	//マイリスト数
	private String mAddDate = "";	//登録日時
	private String mCommentDate = ""; //最新コメント?
	private String mIsDelete = ""; //削除済みか
	private String mDeleteReason = "";	//削除理由
	/**
	 * Stays null until the first parse. Later parses clear it and reuse it.
	 */
	private List<SourceInfo> mSourceInfos;
	
	private EventListener mEventListener = null;
	
	public MovieInfoLoader_momoiro(String url, String path) {
		//http://momovideo.net/mediaview/playback/$$$$$$$$$
		if( url.startsWith("http://momovideo.net/mediaview/playback/") ) {
			// The ID is cut at the first "&", then "?", then "/". For example, "abc/def?x=1"
			// becomes "abc/def" and then "abc".
			mMovieId = url.substring("http://momovideo.net/mediaview/playback/".length());
			//末尾に他のパラメータが付いていることがある
			if( mMovieId.contains("&") ) mMovieId = mMovieId.substring(0, mMovieId.indexOf("&"));
			if( mMovieId.contains("?") ) mMovieId = mMovieId.substring(0, mMovieId.indexOf("?"));
			if( mMovieId.contains("/") ) mMovieId = mMovieId.substring(0, mMovieId.indexOf("/"));
			// Marks the page as fetched from the server, so createDataFromXml writes a local copy
			// before parsing.
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}
		// For a non-matching URL, mMovieId stays null and the URL is kept as given, for example as
		// a file path for readLocalXml.
		mUrl = url;
		mPath = path;
	}
	
	//URLを変更
	public void setUrl( String url ) {
		mUrl = url;
	}

	//動画ID
	public String getMovieId() {
		return mMovieId;
	}

	//ページURL
	public String getPageUrl() {
		return (TextUtils.isEmpty(mPageUrl)) ? "unknow" : mPageUrl;
	}
	
	//動画URL
	public String getMovieUrl() {
		return (TextUtils.isEmpty(mMovieUrl)) ? "unknow" : mMovieUrl;
	}

	//画像の拡張子
	public String getImgExt() {
		return mImgExt;
	}
	//画像URL
	public String getImgUrl() {
		// Uses the small image first, then the big one, and returns an empty string when both are
		// empty.
		return (!TextUtils.isEmpty(mImgSmallUrl)) ? mImgSmallUrl :
			(!TextUtils.isEmpty(mImgBigUrl)) ? mImgBigUrl : "";
	}
	//動画時間
	public String getMovieTime() {
		return (TextUtils.isEmpty(mMovieTime)) ? "unknow" : mMovieTime;
	}
	//動画サイズ
	public String getMovieSize() {
		// Both width and height must be set; otherwise this returns "unknow".
		return (TextUtils.isEmpty(mMovieWidth)) ? "unknow" :
			(TextUtils.isEmpty(mMovieHeight)) ? "unknow" : mMovieWidth + "×" + mMovieHeight;
	}
	//動画ビットレート
	public String getMovieBitrate() {
		String bitrate = "";
		if(!TextUtils.isEmpty(mMovieBitrate))
			bitrate += mMovieBitrate + "kbps";
		return bitrate;
	}
	//音声ビットレート
	public String getAudioBitrate() {
		String bitrate = "";
		// The audio bitrate must also be digits only, a check the movie bitrate getter does not
		// make.
		if(!TextUtils.isEmpty(mAudioBitrate) && TextUtils.isDigitsOnly(mAudioBitrate))
			bitrate += mAudioBitrate + "kbps";
		return bitrate;
	}
	//動画タイトル
	public String getTitle() {
		String title = "unknow";
		if(!TextUtils.isEmpty(mTitle))
		{
			title = mTitle;
			// Parts are joined with spaces, so title "Foo", number "2" and subtitle "Bar" give
			// "Foo 2 Bar" before fileNameEncode.
			if(!TextUtils.isEmpty(mNumber)) title += " " + mNumber;
			if(!TextUtils.isEmpty(mSubTitle)) title += " " + mSubTitle;
			title = FileUtil.fileNameEncode(title);
		}
		return title;
	}
	/**
	 * Builds the same title as getTitle, prefixed with Dir and "/". It returns "unknow" with no
	 * directory when the title is empty.
	 */
	public String getFilePath(String Dir) {
		String title = "unknow";
		if(!TextUtils.isEmpty(mTitle))
		{
			title = mTitle;
			if(!TextUtils.isEmpty(mNumber)) title += " " + mNumber;
			if(!TextUtils.isEmpty(mSubTitle)) title += " " + mSubTitle;
			title = Dir + "/" + FileUtil.fileNameEncode(title);
			
			//拡張子を付けたときに計100文字までとする
			if((title.length() + 4) >= (Dir.length() + 100)) title = title.substring(0, Dir.length() + 100 - 4);
		}
		return title;
	}
	//投稿者
	public String getAuthor() {
		return mAuthor;
	}
	//投稿者タグ
	public String getAuthorTag() {
		return mAuthorTag;
	}
	//作者コメント
	public String getAuthorComment() {
		return mAuthorComment;
	}
	//ユーザータグ
	public String getUserTag() {
		return mUserTag;
	}
	//ユーザーコメント
	public String getUserComment() {
		return mUserComment;
	}
	//総再生回数
	public String getViewCnt() {
		return mTotalViewCnt;
	}
	//コメント数
	public String getCommentCnt() {
		return mCommentCnt;
	}
	//マイリスト数
	public String getMylistCnt() {
		return mMylistCnt;
	}
	//登録日時
	public String getAddDate() {
		return mAddDate;
	}
	//最新コメント?
	public String getCommentDate() {
		return mCommentDate;
	}
	//削除されたか
	public Boolean isDelete() {
		// Any non-empty value counts as deleted.
		return (TextUtils.isEmpty(mIsDelete)) ?false : true;
	}
	//削除理由
	public String getDeleteReason() {
		return mDeleteReason;
	}
	//ソース情報
	public List<SourceInfo> getSourceInfo() {
		return mSourceInfos;
	}
	public int getSourceInfoSize() {
		// Returns 0 before the first parse, when the list is still null.
		return (mSourceInfos == null) ? 0 : mSourceInfos.size();
	}
	//取得状態
	public int getMovieInfoGetTo() {
		return mMovieInfoGetTo;
	}
	
	private void parse( String body ) {
			// The list is reset on each parse so sources from an earlier page do not pile up.
			if( mSourceInfos == null ) mSourceInfos = new ArrayList< SourceInfo >();
			else mSourceInfos.clear();
			Pattern p = null;
			Matcher m = null, m2 = null;
			try {
				//htmlエンコードを変換する
				String bodyDec = Util.convertHtmlEscapedCharacter( body );
				
				//動画ID
				p = Pattern.compile("<b>動画リンクID：</b><span style=\"color:green;font-weight:bold;\">.*?</span>");
				m = p.matcher(bodyDec);
				if( m.find() ) {	//見つかった
					// Replaces the ID taken from the URL when the page shows one. By then
					// createDataFromXml has already named the cache file with the earlier ID.
					mMovieId = m.group();
					mMovieId = mMovieId.replace("<b>動画リンクID：</b><span style=\"color:green;font-weight:bold;\">", "");
					mMovieId = mMovieId.replace("</span>", "");
				}
				
				//挟まれたタイトル
				p = Pattern.compile("<h2>.*?</h2>");
				m = p.matcher(bodyDec);
				if(m.find()) {
					mTitle = m.group();
					mTitle = mTitle.replace("<h2>", "");
					mTitle = mTitle.replace("</h2>", "");
				}
				
				//登録日時
				p = Pattern.compile("<b>登録日時：</b>.*?\n");
				m = p.matcher(bodyDec);
				if(m.find()) {
					mAddDate = m.group();
					mAddDate = mAddDate.replace("<b>登録日時：</b>", "");
					mAddDate = mAddDate.replace("\n", "");
				}

				p = Pattern.compile("<option value=\".*?</option>");
				m = p.matcher(bodyDec);
				// Numbering starts at 1 and names sources that have no memo, so the first one
				// becomes "ソース1".
				int srcIndex = 1; //ソース番号
				// Each option element on the page becomes one SourceInfo, in page order.
				while( m.find() ) {
					SourceInfo sourceInfo = new SourceInfo();
					sourceInfo.movieUrl = "";
					sourceInfo.memo = "";

					p = Pattern.compile("<option value=\".*?\"");
					m2 = p.matcher(m.group());
					if( m2.find() ) {	//見つかった
						sourceInfo.sourceId = m2.group();
						sourceInfo.sourceId = sourceInfo.sourceId.replace("<option value=\"", "");
						sourceInfo.sourceId = sourceInfo.sourceId.replace("\"", "");
					}
					
					p = Pattern.compile("\">.*?</option>");
					m2 = p.matcher(m.group());
					if( m2.find() ) {	//見つかった
						sourceInfo.memo = m2.group();
						sourceInfo.memo = sourceInfo.memo.replace("\">", "");
						sourceInfo.memo = sourceInfo.memo.replace("</option>", "");
						// A malformed percent sequence throws here and jumps to the outer catch.
						// The current source is then not added, and the later fields stay unset.
						sourceInfo.memo = URLDecoder.decode(sourceInfo.memo, "UTF-8");
					}
					if(TextUtils.isEmpty(sourceInfo.memo)) {
						sourceInfo.memo = "ソース" + srcIndex;
					}
					// Only the selected option gets a movie URL, taken from the page's mediaSrc
					// line. The other sources keep an empty URL.
					if( m.group().contains("selected") ) {
						p = Pattern.compile("mediaSrc:       '.*?'");
						m2 = p.matcher(bodyDec);
						if( m2.find() ) {	//見つかった
							sourceInfo.movieUrl = m2.group();
							sourceInfo.movieUrl = sourceInfo.movieUrl.replace("mediaSrc:       '", "");
							sourceInfo.movieUrl = sourceInfo.movieUrl.replace("'", "");
							sourceInfo.movieUrl = URLDecoder.decode(sourceInfo.movieUrl, "UTF-8");
							if(!sourceInfo.movieUrl.startsWith("http")) {//前にhttpを追加してやる
								sourceInfo.movieUrl = "http://www.youtube.com/watch?v=" + sourceInfo.movieUrl;
							}
						}
					}
					mSourceInfos.add(sourceInfo);
					srcIndex++;
				}
				
				//投稿者
				p = Pattern.compile("_blank\"><span style=\"color:green;font-weight:bold;\">.*?</span>");
				m = p.matcher(bodyDec);
				if( m.find() ) {	//見つかった
					mAuthor = m.group();
					mAuthor = mAuthor.replace("_blank\"><span style=\"color:green;font-weight:bold;\">", "");
					mAuthor = mAuthor.replace("</span>", "");
				} else {
					// When no author link is found, the author is set to "非公開".
					mAuthor = "非公開";
				}
				//作者コメント
				p = Pattern.compile("<b></b>.*?</div>",Pattern.DOTALL);
				m = p.matcher(bodyDec);
				if( m.find() ) {	//見つかった
					mAuthorComment = m.group();
					mAuthorComment = mAuthorComment.replace("<b></b>", "");
					mAuthorComment = mAuthorComment.replace("</div>", "");
				}
				
				//総再生回数
				p = Pattern.compile("<b>総閲覧数：</b>.*?\\(");
				m = p.matcher(bodyDec);
				if( m.find() ) {	//見つかった
					mTotalViewCnt = m.group();
					mTotalViewCnt = mTotalViewCnt.replace("<b>総閲覧数：</b>", "");
					mTotalViewCnt = mTotalViewCnt.replace("(", "");
				}
				//コメント数
				p = Pattern.compile("<b>コメント数：</b>.*?\\n");
				m = p.matcher(bodyDec);
				if( m.find() ) {	//見つかった
					mCommentCnt = m.group();
					mCommentCnt = mCommentCnt.replace("<b>コメント数：</b>", "");
					mCommentCnt = mCommentCnt.replace("\n", "");
				}
			}catch( Exception e ) {
				e.printStackTrace();
			}
	}

	protected HttpUriRequest createRequest() {
		HttpGet httpRequest = null;
		// Only http or https URLs get a request. Any other URL returns null.
		if(mUrl.startsWith("http") || mUrl.startsWith("https")) {
			httpRequest = new HttpGet( mUrl );
			httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");
			httpRequest.addHeader("Connection", "keep-alive");
		}
		return httpRequest;
	}
	
	public InputStream readLocalXml() throws FileNotFoundException {
		if(mUrl.startsWith("file://"))
			mUrl = mUrl.replace("file://", "");
		return new FileInputStream(mUrl);
	}
	
	public void writeLocalXml(String filePath, String xmlBody) {
		try {
			File file = new File(filePath);
			FileUtil.writeFile(file.getPath(), xmlBody);
			// The cached copy is removed when the JVM exits normally.
			file.deleteOnExit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected boolean createDataFromXml( String xmlBody ) {
		if(mMovieInfoGetTo == MOVIE_INFO_GET_TO_SERVER) {
			// Writes the raw body before parse runs, so the file name uses the ID from the
			// constructor.
			String xmlPath = mPath + "/" +mMovieId + ".hdp";
			writeLocalXml(xmlPath,xmlBody);
		}
		parse( xmlBody );
		// Returns true even when parse caught an exception.
		return true;
	}
	protected void dispatchOnFinished() {
		// Does nothing when no listener has been set.
		if( mEventListener != null ) {
			mEventListener.onFinished( this );
		}
	}
	
	//イベントリスナー
	protected void dispatchOnMoved( String location ) {/* ここでは使用しない */}
	protected void dispatchOnOccurredError( String errorMessage ) {
		// Errors are forwarded only when a listener has been set.
		if( mEventListener != null ) {
			mEventListener.onOccurredError( this, errorMessage );
		}
	}
	protected boolean readAndCreateData(InputStream inDownload) throws IOException {
		// The body read here is the page that createDataFromXml caches and parses.
		String xmlBody = readEntityAndDecode( inDownload );
		return createDataFromXml( xmlBody );
	}
	protected String getXmlParseErrorString() {
		return "Movie Info XML parse failed";
	}
	public void setEventListener( EventListener eventListener ) {
		mEventListener = eventListener;
	}
	//クッキーを設定
	public void setCookie(CookieStore cookieStore) {
		// Sets the cookie store held by the loader's base class.
		setCookieStore(cookieStore);
	}
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
