/*
 * Scrapes a video page's HTML into text fields and a list of playable sources, which the getters
 * then expose. The constructor reads the URL: a URL with the comeplay prefix gives a movie id and
 * switches to server mode, and any other URL stays in local mode. readAndCreateData decodes the
 * downloaded body and hands it to createDataFromXml, which, in server mode only, first writes the
 * raw body to a file and then runs parse. parse matches regular expressions against the
 * entity-decoded page and fills the fields. Listener callbacks go through the dispatch methods.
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

public class MovieInfoLoader_saymove extends HttpXmlLoader implements MovieInfoLoaderInterface {

	/**
	 * Starts as local and switches to server only in the constructor. It decides whether
	 * createDataFromXml writes a copy of the body to disk.
	 */
	private int mMovieInfoGetTo = MOVIE_INFO_GET_TO_LOCAL;
	/**
	 * Set by the constructor from the URL, then replaced in parse by the id taken from the page's
	 * og:url meta tag. It stays null if the URL lacks the comeplay prefix and the page has no such
	 * tag.
	 */
	private String mMovieId;
	private String mUrl;
	private String mPath;

	private String mPageUrl = "";
	private String mMovieUrl = "";
	private String mMovieTime = "";
	private String mMovieWidth = "";
	private String mMovieHeight = "";
	private String mMovieBitrate = "";
	private String mAudioBitrate = "";
	private String mImgExt = "";
	private String mImgSmallUrl = "";
	private String mImgBigUrl = "";
	private String mTitle = "";
	private String mNumber = "";
	private String mSubTitle = "";
	private String mAuthor = "";
	private String mAuthorTag = "";
	private String mAuthorComment = "";
	private String mUserTag = "";
	private String mUserComment = "";
	/**
	 * The count fields start at "0", so their getters return "0" when the page lacks the matching
	 * label.
	 */
	private String mTotalViewCnt = "0";
	private String mCommentCnt = "0";
	private String mMylistCnt = "0";
	private String mAddDate = "";
	private String mCommentDate = "";

	private String mIsDelete = "";
	private String mDeleteReason = "";

	/**
	 * Null until the first parse, which is why getSourceInfoSize checks for null.
	 */
	private List<SourceInfo> mSourceInfos;
	private EventListener mEventListener = null;

	/**
	 * コンストラクタ
	 * @param url
	 */
	public MovieInfoLoader_saymove(String url, String path) {
		// The id is the text after the prefix, cut at the first '&', then at the first '?', then
		// at the first '/'. For example, a URL ending in "comeid=123&x=1" gives "123".
		if(url.startsWith("http://say-move.org/comeplay.php?comeid=")){
			mMovieId = url.substring("http://say-move.org/comeplay.php?comeid=".length());
			if(mMovieId.contains("&")){
				mMovieId = mMovieId.substring(0, mMovieId.indexOf("&"));
			}
			if(mMovieId.contains("?")){
				mMovieId = mMovieId.substring(0, mMovieId.indexOf("?"));
			}
			if(mMovieId.contains("/")){
				mMovieId = mMovieId.substring(0, mMovieId.indexOf("/"));
			}
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}
		mUrl = url;
		mPath = path;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	/**
	 * 動画Idを取得
	 * @return mMovieId
	 */
	public String getMovieId() {
		return mMovieId;
	}

	/**
	 * 動画ページのURLを取得
	 * @return mPageUrl
	 */
	public String getPageUrl() {
		// An empty value is shown as "unknow". getMovieUrl and getMovieTime below follow the same
		// rule.
		return TextUtils.isEmpty(mPageUrl)? "unknow" : mPageUrl;
	}

	/**
	 * 動画のURLを取得
	 * @return mMovieUrl
	 */
	public String getMovieUrl() {
		return TextUtils.isEmpty(mMovieUrl)? "unknow" : mMovieUrl;
	}

	/**
	 * サムネイル画像の拡張子を取得
	 * @return mImgExt
	 */
	public String getImgExt() {
		return mImgExt;
	}

	/**
	 * サムネイル画像のURLを取得
	 * @return mImgSmallUrl, mImgBigUrl
	 */
	public String getImgUrl() {
		// The small image is preferred and the big one is the fallback. If neither is set, the
		// result is an empty string, not "unknow".
		if(!TextUtils.isEmpty(mImgSmallUrl)){
			return mImgSmallUrl;
		}else if(!TextUtils.isEmpty(mImgBigUrl)){
			return mImgBigUrl;
		}
		return "";
	}

	/**
	 * 動画の再生時間を取得
	 * @return mMovieTime
	 */
	public String getMovieTime() {
		return TextUtils.isEmpty(mMovieTime)? "unknow" : mMovieTime;
	}

	/**
	 * 動画の横幅×縦幅を取得
	 * @return mMovieWidth x mMovieHeight
	 */
	public String getMovieSize() {
		// Both dimensions must be non-empty. For example, "640" and "360" give "640×360", and a
		// missing height gives "unknow".
		return TextUtils.isEmpty(mMovieWidth)? "unknow" : TextUtils.isEmpty(mMovieHeight)? "unknow" : mMovieWidth + "×" + mMovieHeight;
	}

	/**
	 * 動画のビットレートを取得
	 * @return mMovieBitrate
	 */
	public String getMovieBitrate() {
		String ret = "";
		if(!TextUtils.isEmpty(mMovieBitrate)){
			ret += mMovieBitrate + "kbps";
		}
		return ret;
	}

	/**
	 * 音声ビットレートを取得
	 * @return mAudioBitrate
	 */
	public String getAudioBitrate() {
		String ret = "";
		// Unlike the video bitrate, the audio bitrate must also be digits only. A value such as
		// "128" gives "128kbps", while "128k" gives an empty string.
		if(!TextUtils.isEmpty(mAudioBitrate) && TextUtils.isDigitsOnly(mAudioBitrate)){
			ret += mAudioBitrate + "kbps";
		}
		return ret;
	}

	/**
	 * 動画タイトルを取得
	 * @return mTitle + mNumber
	 */
	public String getTitle() {
		// Title, number and subtitle are joined with single spaces, and any empty part is skipped.
		// The joined text is then passed through FileUtil.fileNameEncode.
		String ret = "unknow";
		if(!TextUtils.isEmpty(mTitle)){
			ret = mTitle;
			if(!TextUtils.isEmpty(mNumber)){
				ret = ret + " " + mNumber;
			}
			if(!TextUtils.isEmpty(mSubTitle)){
				ret = ret + " " + mSubTitle;
			}
			ret = FileUtil.fileNameEncode(ret);
		}
		return ret;
	}

	/**
	 * 動画を保存する為のファイル名を取得
	 * @return mTitle + mNumber
	 */
	public String getFilePath(String Dir) {
		String ret = "unknow";
		if(!TextUtils.isEmpty(mTitle)){
			ret = mTitle;
			if(!TextUtils.isEmpty(mNumber)){
				ret = ret + " " + mNumber;
			}
			if(!TextUtils.isEmpty(mSubTitle)){
				ret = ret + " " + mSubTitle;
			}
			// ret holds the directory, a slash and the encoded name, so the length check below
			// counts the directory too.
			ret = Dir + "/" + FileUtil.fileNameEncode(ret);

			// The path is cut to Dir.length() + 96 characters once it reaches that length. For
			// example, with a 20-character Dir, a 130-character path is cut to 116 characters,
			// which leaves 95 for the name after the slash.
			if((ret.length() + 4) >= (Dir.length() + 100)){
				int cutNum = Dir.length() + 100 - 4;
				ret = ret.substring(0, cutNum);
			}
		}
		return ret;
	}

	/**
	 * 投稿者を取得
	 * @return mAuthor
	 */
	public String getAuthor() {
		return mAuthor;
	}

	/**
	 * 投稿者が設定したタグを取得
	 * @return mAuthorTag
	 */
	public String getAuthorTag() {
		return mAuthorTag;
	}

	/**
	 * 投稿者が設定したコメントを取得
	 * @return mAuthorComment
	 */
	public String getAuthorComment() {
		return mAuthorComment;
	}

	/**
	 * ユーザーが設定したタグを取得
	 * @return mUserTag
	 */
	public String getUserTag() {
		return mUserTag;
	}

	/**
	 * ユーザーが設定したコメントを取得
	 * @return mUserComment
	 */
	public String getUserComment() {
		return mUserComment;
	}

	/**
	 * 再生数を取得
	 * @return mTotalViewCnt
	 */
	public String getViewCnt() {
		return mTotalViewCnt;
	}

	/**
	 * コメント数を取得
	 * @return mCommentCnt
	 */
	public String getCommentCnt() {
		return mCommentCnt;
	}

	/**
	 * mylist数を取得
	 * @return mMylistCnt
	 */
	public String getMylistCnt() {
		return mMylistCnt;
	}

	/**
	 * 動画の投稿日時を取得
	 * @return mAddDate
	 */
	public String getAddDate() {
		return mAddDate;
	}

	/**
	 * コメントの最終書き込み日時を取得
	 * @return mCommentDate
	 */
	public String getCommentDate() {
		return mCommentDate;
	}

	/**
	 * 削除されているかを取得
	 * @return not(TextUtils.isEmpty(mIsDelete))
	 */
	public Boolean isDelete() {
		// True exactly when mIsDelete is non-empty.
		return TextUtils.isEmpty(mIsDelete)? false : true;
	}

	/**
	 * 削除理由を取得
	 * @return mDeleteReason
	 */
	public String getDeleteReason() {
		return mDeleteReason;
	}

	/**
	 * 動画ソース情報を取得
	 * @return mSourceInfos
	 */
	public List<SourceInfo> getSourceInfo() {
		return mSourceInfos;
	}

	/**
	 * 動画ソース数を取得
	 * @return mSourceInfos.size()
	 */
	public int getSourceInfoSize() {
		return mSourceInfos == null? 0 : mSourceInfos.size();
	}

	public int getMovieInfoGetTo(){
		return mMovieInfoGetTo;
	}

	private void parse(String xml) {

		// The list is reused and cleared, so parsing again replaces the sources instead of adding
		// to them.
		if(mSourceInfos == null){
			mSourceInfos = new ArrayList<SourceInfo>();
		} else {
			mSourceInfos.clear();
		}

		//動画の情報を取得
		try {
			// The patterns run on the entity-decoded text, so they must be written for decoded
			// characters. Any exception inside this try ends the parse, and fields not yet reached
			// keep their earlier values.
			String entityDecoded = Util.convertHtmlEscapedCharacter(xml);
			Matcher m;
			Pattern p;

			// id
			p = Pattern.compile("<meta property=\"og:url\" content=\".*?\">");
			m = p.matcher(entityDecoded);
			if (m.find()) {
				mMovieId = m.group();
				mMovieId = mMovieId.replace("<meta property=\"og:url\" content=\"","");
				mMovieId = mMovieId.replace("\">","");
				// The comeplay prefix is removed so that only the id is left. An og:url without
				// that prefix is kept as the whole URL.
				mMovieId = mMovieId.replace("http://say-move.org/comeplay.php?comeid=","");
			}

			// サムネイル
			m = Pattern.compile("<meta property=\"og:image\" content=\".*?\">").matcher(entityDecoded);
			if (m.find()) {
				mImgSmallUrl = m.group();
				mImgSmallUrl = mImgSmallUrl.replace("<meta property=\"og:image\" content=\"","");
				mImgSmallUrl = mImgSmallUrl.replace("\">","");
			}

			// タイトル
			m = Pattern.compile("<h2>.*?</h2>").matcher(entityDecoded);
			if(m.find()){
				mTitle = m.group();
				mTitle = mTitle.replace("<h2>","");
				mTitle = mTitle.replace("</h2>","");
			}

			// 投稿日時
			m = Pattern.compile("登録:</b>([0-9]|:|/| )+").matcher(entityDecoded);
			if(m.find()){
				mAddDate = m.group();
				mAddDate = mAddDate.replace("登録:</b>","");
				mAddDate = mAddDate.trim();
			}

			// デフォルトの動画ソース
			SourceInfo sourceInfo;
			// At most one default source is added. The value of the first read-only input is used,
			// and a link indented by four tabs is the fallback.
			m = Pattern.compile("<input readonly=\"readonly\" value=\".*?\"").matcher(entityDecoded);
			if(m.find()){
				sourceInfo = new MovieInfoLoaderInterface.SourceInfo();
				sourceInfo.movieUrl = m.group();
				sourceInfo.movieUrl = sourceInfo.movieUrl.replace("<input readonly=\"readonly\" value=\"", "");
				sourceInfo.movieUrl = sourceInfo.movieUrl.replace("\"", "");
				sourceInfo.movieUrl = Util.completionUrl(sourceInfo.movieUrl);
				sourceInfo.memo = "デフォルト";
				mSourceInfos.add(sourceInfo);
			}else{
				m = Pattern.compile("\t\t\t\t<a target=\"_blank\" href=\".*?\">").matcher(entityDecoded);
				if(m.find()){
					sourceInfo = new MovieInfoLoaderInterface.SourceInfo();
					sourceInfo.movieUrl = m.group();
					sourceInfo.movieUrl = sourceInfo.movieUrl.replace("\t\t\t\t<a target=\"_blank\" href=\"", "");
					sourceInfo.movieUrl = sourceInfo.movieUrl.replace("\">", "");
					sourceInfo.movieUrl = Util.completionUrl(sourceInfo.movieUrl);
					sourceInfo.memo = "デフォルト";
					mSourceInfos.add(sourceInfo);
				}
			}

			//別動画再生
			int num = 0;
			// Numbered sources are read as add_memoN, add_movie_widthN, add_movie_heightN and
			// add_flvlinkN, with N counting up from 0. The loop stops at the first missing N, so a
			// later number after a gap is never read.
			while(true){
				sourceInfo = new SourceInfo();

				// The memo value ends at '&'. When no '&' follows, it ends at a closing quote, and
				// both terminators are stripped below.
				m = Pattern.compile("add_memo"+num+"=.*?\\&").matcher(entityDecoded);
				if(!m.find()){
					m = Pattern.compile("add_memo"+num+"=.*?\"").matcher(entityDecoded);
					if(!m.find()){
						break;
					}
				}
				sourceInfo.memo = m.group();
				sourceInfo.memo = sourceInfo.memo.replace("add_memo"+num+"=", "");
				sourceInfo.memo = sourceInfo.memo.replace("&", "");
				sourceInfo.memo = sourceInfo.memo.replace("\"", "");
				sourceInfo.memo = URLDecoder.decode(sourceInfo.memo, "UTF-8");

				// Width and height are optional, and their fields stay unset when the page lacks
				// them.
				m = Pattern.compile("add_movie_width"+num+"=.*?\\&").matcher(entityDecoded);
				if(m.find()){
					sourceInfo.movieWidth = m.group();
					sourceInfo.movieWidth = sourceInfo.movieWidth.replace("add_movie_width"+num+"=", "");
					sourceInfo.movieWidth = sourceInfo.movieWidth.replace("&", "");
				}

				m = Pattern.compile("add_movie_height"+num+"=.*?\\&").matcher(entityDecoded);
				if(m.find()){
					sourceInfo.movieHeight = m.group();
					sourceInfo.movieHeight = sourceInfo.movieHeight.replace("add_movie_height"+num+"=", "");
					sourceInfo.movieHeight = sourceInfo.movieHeight.replace("&", "");
				}

				// The link is required. Without it the loop stops and drops the memo already read
				// for this N.
				m = Pattern.compile("add_flvlink"+num+"=.*?\\&").matcher(entityDecoded);
				if(!m.find()){
					break;
				}
				sourceInfo.movieUrl = m.group();
				sourceInfo.movieUrl = sourceInfo.movieUrl.replace("add_flvlink"+num+"=", "");
				sourceInfo.movieUrl = sourceInfo.movieUrl.replace("&", "");
				sourceInfo.movieUrl = Util.completionUrl(sourceInfo.movieUrl);

				mSourceInfos.add(sourceInfo);
				num++;
			}



			// コメント
			m = Pattern.compile("<p id=\"setumei_txt\">.*?</p>", Pattern.DOTALL).matcher(entityDecoded);
			if (m.find()) {
				mAuthorComment = m.group();
				mAuthorComment = mAuthorComment.replace("<p id=\"setumei_txt\">","");
				mAuthorComment = mAuthorComment.replace("<br>","\r\n");
				mAuthorComment = mAuthorComment.replace("<br/>","\r\n");
				mAuthorComment = mAuthorComment.replace("<br />","\r\n");
				mAuthorComment = mAuthorComment.replace("</p>","");

				// Bare "comeid=N" references become full comeplay URLs padded with spaces so they
				// stand apart from the surrounding text. Those already in a comeplay URL stay.
				p = Pattern.compile("(?<!comeplay\\.php\\?)comeid=[0-9]+");
				m = p.matcher(mAuthorComment);
				mAuthorComment = m.replaceAll(" http://say-move.org/comeplay.php?$0 ");
			}

			// 再生数
			m = Pattern.compile("再生:</b>.*?<b>").matcher(entityDecoded);
			if(m.find()){
				mTotalViewCnt = m.group();
				mTotalViewCnt = mTotalViewCnt.replace("再生:</b>","");
				mTotalViewCnt = mTotalViewCnt.replace("<b>","");
				mTotalViewCnt = mTotalViewCnt.replace("　","");
			}

			// コメント数
			m = Pattern.compile("コメント:</b>[0-9]+").matcher(entityDecoded);
			if(m.find()){
				mCommentCnt = m.group();
				mCommentCnt = mCommentCnt.replace("コメント:</b>","");
				mCommentCnt = mCommentCnt.replace("<b>","");
				mCommentCnt = mCommentCnt.replace("　","");
				mCommentCnt = mCommentCnt.trim();
			}

		}catch(Exception e){e.printStackTrace();}
	}

	@Override
	protected HttpUriRequest createRequest() {
		// The result is null for any URL that does not begin with "http".
		HttpUriRequest ret = null;

		//URL.
		if(mUrl.startsWith("http") || mUrl.startsWith("https")){

			final HttpGet httpRequest = new HttpGet(mUrl);

			httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");

			httpRequest.addHeader("Connection", "keep-alive");

			ret = httpRequest;
		}

		return ret;
	}

    public InputStream readLocalXml() throws FileNotFoundException{
		// The file scheme is removed from mUrl itself, so FileInputStream gets a plain path. Later
		// calls see the changed URL.
		if(mUrl.startsWith("file://")){
			mUrl = mUrl.replace("file://", "");
		}
		return new FileInputStream(mUrl);
    }

	@Override
	public void writeLocalXml(String filePath, String xmlBody) {
		try {
			File file = new File(filePath);

	        FileUtil.writeFile(file.getPath(), xmlBody);

	        // deleteOnExit marks the copy for deletion when the JVM exits. A write failure is only
	        // printed.
	        file.deleteOnExit();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean createDataFromXml(String xmlBody) {
		// The write comes before parse, so the file is named from the id the constructor took from
		// the URL. The return value is always true.
		if(mMovieInfoGetTo == MOVIE_INFO_GET_TO_SERVER) {
			String xmlPath = mPath + "/" + mMovieId + ".hdp";
			writeLocalXml(xmlPath, xmlBody);
		}
		parse(xmlBody);
		return true;
	}

	@Override
	protected void dispatchOnFinished() {
		// Both dispatch methods do nothing when no listener is set.
		if (mEventListener != null) {
			mEventListener.onFinished(this);
		}
	}

	@Override
	protected void dispatchOnOccurredError(final String message) {
		if (mEventListener != null) {
			mEventListener.onOccurredError(this, message);
		}
	}

	@Override
	protected void dispatchOnMoved(String url) {
	}

	@Override
	protected boolean readAndCreateData(InputStream inDownload)
			throws IOException {

		// readEntityAndDecode comes from the base loader. Its text goes through the same path, and
		// the same server-mode copy, as any other body.
		final String xmlBody = readEntityAndDecode(inDownload);
		return createDataFromXml(xmlBody);
	}

	@Override
	protected String getXmlParseErrorString() {
		return "Movie Info XML parse failed";
	}

	@Override
	public void setEventListener(EventListener eventListener) {
		this.mEventListener = eventListener;
	}

	@Override
	public void setCookie(CookieStore cookieStore) {
		// Both cookie methods hand off to the base loader's cookie store.
		setCookieStore(cookieStore);
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}

}
