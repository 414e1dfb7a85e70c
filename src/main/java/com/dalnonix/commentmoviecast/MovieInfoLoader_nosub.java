/*
 * Gathers details about one video from the HTML of its watch page, fetched over HTTP or read back
 * from a saved local copy, and turns them into string fields plus a list of SourceInfo entries,
 * one per embedded player. The constructor decides the mode from the URL prefix. Decoded page text
 * flows from readAndCreateData to createDataFromXml, which, in server mode, first saves a copy
 * named after the movie id and then hands the text to parse. Parse fills the fields with regex
 * matches. The getters format those fields for display, often substituting "unknow" when a value
 * is missing, and results reach the caller through the registered EventListener.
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public class MovieInfoLoader_nosub extends HttpXmlLoader implements MovieInfoLoaderInterface{
	private String mUrl;
	private String mPath;
	private String mMovieId;
	/**
	 * Stays local unless the constructor recognizes a watch-page URL. This flag alone decides
	 * whether createDataFromXml writes a local copy.
	 */
	private int mMovieInfoGetTo = MOVIE_INFO_GET_TO_LOCAL;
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
	 * The counts start as "0", so they read as zero when parse finds no matching element.
	 */
	private String mTotalViewCnt = "0";
	private String mCommentCnt = "0";
	private String mMylistCnt = "0";
	private String mAddDate = "";
	private String mCommentDate = "";
	private String mIsDelete = "";
	private String mDeleteReason = "";
	private List<SourceInfo> mSourceInfos;
	private EventListener mEventListener = null;

	public MovieInfoLoader_nosub(String url, String path) {
		super();
		if(url.startsWith("http://www.nosub.tv/watch/")) {
			// Cuts the 26-character watch prefix and the 5-character ".html" suffix, so a URL
			// ending in "watch/abc.html" yields the id "abc". A URL without the ".html" suffix
			// would lose five characters of the id instead.
			mMovieId = url.substring(26, url.length()-5);
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}
		mUrl = url;
		mPath = path;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getMovieId() { return mMovieId; }
	public String getPageUrl() { return TextUtils.isEmpty(mPageUrl)?"unknow":mPageUrl; }
	public String getMovieUrl() { return TextUtils.isEmpty(mMovieUrl)?"unknow":mMovieUrl; }
	public String getImgExt() { return mImgExt; }
	/**
	 * Prefers the small image, falls back to the big one, and returns an empty string rather than
	 * "unknow" when neither is set.
	 */
	public String getImgUrl() { return !TextUtils.isEmpty(mImgSmallUrl)?mImgSmallUrl:!TextUtils.isEmpty(mImgBigUrl)?mImgBigUrl:""; }
	public String getMovieTime() { return TextUtils.isEmpty(mMovieTime)?"unknow":mMovieTime; }
	public String getMovieSize() { 
		// Both dimensions must be present; if either is empty the whole size is "unknow".
		return TextUtils.isEmpty(mMovieWidth)?"unknow":
			   TextUtils.isEmpty(mMovieHeight)?"unknow":mMovieWidth+"×"+mMovieHeight; 
	}
	public String getMovieBitrate() {
		String ret = "";
		if(!TextUtils.isEmpty(mMovieBitrate)) {
			ret += mMovieBitrate+"kbps";
		}
		return ret;
	}
	public String getAudioBitrate() {
		String ret = "";
		// The digits-only check drops non-numeric bitrates, so a value such as "128k" yields an
		// empty string rather than "128kkbps".
		if(!TextUtils.isEmpty(mAudioBitrate) && TextUtils.isDigitsOnly(mAudioBitrate)) {
			ret += mAudioBitrate+"kbps";
		}
		return ret;
	}
	public String getTitle() { 
		String tmp = "";
		if(TextUtils.isEmpty(mTitle)) {
			return "unknow";
		}else {
			tmp = mTitle;
			if(!TextUtils.isEmpty(mNumber)) {
				tmp += " "+mNumber;
			}
			if(!TextUtils.isEmpty(mSubTitle)) {
				tmp += " "+mSubTitle;
			}
		}
		// Number and subtitle are appended with single spaces only when non-empty, and the
		// combined text is encoded so it can serve as a file name.
		return FileUtil.fileNameEncode(tmp);
	}

	public String getFilePath(String Dir) { 
		String tmp = "";
		if(TextUtils.isEmpty(mTitle)) {
			return "unknow";
		}else {
			tmp = mTitle;
			if(!TextUtils.isEmpty(mNumber)) {
				tmp += " "+mNumber;
			}
			if(!TextUtils.isEmpty(mSubTitle)) {
				tmp += " "+mSubTitle;
			}
			tmp =  Dir+"/"+FileUtil.fileNameEncode(tmp);
			//長い場合はトリム
			int tmpMax = 100;
			// Limits the encoded name to about 100 characters beyond the directory. For example,
			// with a 10-character Dir and a 120-character name, tmp is 131 long, 135 >= 110, so it
			// is cut to 106 characters: 96 after the directory prefix.
			if((tmp.length() + 4) >= (tmpMax + Dir.length())) {
				tmp = tmp.substring(0, Dir.length() + tmpMax - 4);
			}
			return tmp;
		}
	}

	public String getAuthor() { return mAuthor; }
	public String getAuthorTag() { return mAuthorTag; }
	public String getAuthorComment() { return mAuthorComment; }
	public String getUserTag() { return mUserTag; }
	public String getUserComment() { return mUserComment; }
	public String getViewCnt() { return mTotalViewCnt; }
	public String getCommentCnt() { return mCommentCnt; }
	public String getMylistCnt() { return mMylistCnt; }
	public String getAddDate() { return mAddDate; }
	public String getCommentDate() { return mCommentDate; }
	/**
	 * Only parse's error404 branch sets mIsDelete, so any non-empty value means the page reported
	 * a missing video.
	 */
	public Boolean isDelete() { return TextUtils.isEmpty(mIsDelete) ? false : true; }
	public String getDeleteReason() { return mDeleteReason; }
	public List<SourceInfo> getSourceInfo() { return mSourceInfos; }
	public int getSourceInfoSize() { return mSourceInfos==null?0:mSourceInfos.size();}
	public int getMovieInfoGetTo() { return mMovieInfoGetTo; }


	private void parse(String src) {
		// Reuses or clears the list so a repeated parse never accumulates sources from an earlier
		// page.
		if (mSourceInfos == null)
			mSourceInfos = new ArrayList<SourceInfo>();
		else
			mSourceInfos.clear();

		try {
			// Entities are unescaped before matching, so every pattern below sees literal quotes
			// and ampersands.
			src = Util.convertHtmlEscapedCharacter(src);
			if(src.contains("error404")) {
				// Returns before any other field is touched, so on a 404 page the title, date and
				// counts keep their earlier values.
				mIsDelete = "error404";
				return;
			}
			String regExp = "<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/.*?.html";
			Pattern p = Pattern.compile(regExp);
			Matcher m;
			Matcher m2;
			m = p.matcher(src);
			if (m.find()) {
				mMovieId = m.group();
				// Strips the canonical-link prefix and ".html", overwriting the id the constructor
				// took from the URL. This lets local copies recover their id too.
				mMovieId = mMovieId.replace("<link rel=\"canonical\" href=\"http://www.nosub.tv/watch/", "");
				mMovieId = mMovieId.replace(".html", "");
			}
			m = Pattern.compile("<h1 class=\"title\">.*?</h1>").matcher(src);
			if (m.find()) {
				mTitle = m.group();
				mTitle = mTitle.replace("<h1 class=\"title\">", "");
				mTitle = mTitle.replace("</h1>", "");
			}
			m = Pattern.compile("<div class=\"time\">.*?</div>").matcher(src);
			if (m.find()) {
				mAddDate = m.group();
				mAddDate = mAddDate.replace("<div class=\"time\">", "");
				mAddDate = mAddDate.replace("</div>", "");
			}
			// Each addVideo(...) call in the page script becomes one SourceInfo, numbered from 1
			// in page order.
			m = Pattern.compile("addVideo\\(.*?\\);").matcher(src);
			int sourceNo = 1;
			while (m.find()) {
				String sourceType = "";
				SourceInfo sourceInfo = new SourceInfo();
				//デフォルトではサポートしていないURLにしておく
				sourceInfo.movieUrl = "not supported url";
				regExp = "type=.*?\\&";
				p = Pattern.compile(regExp);
				m2 = p.matcher(m.group());
				// The type is the text between "type=" and the next "&". A call without a trailing
				// "&" leaves sourceType empty, so the entry stays unsupported.
				if(m2.find()) {
					sourceType = m2.group();
					sourceType = sourceType.replace("type=", "");
					sourceType = sourceType.replace("&", "");
				}
				if(sourceType.equals("video")) {
					// Direct video sources carry their URL in the file parameter, which ends where
					// "&cid=" begins.
					regExp = "file=.*?\\&cid=";
					p = Pattern.compile(regExp);
					m2 = p.matcher(m.group());
					if(m2.find()) {
						sourceInfo.movieUrl = m2.group();
						sourceInfo.movieUrl = sourceInfo.movieUrl.replace("file=", "");
						sourceInfo.movieUrl = sourceInfo.movieUrl.replace("&cid=", "");
					}
				}else if(sourceType.equals("fc2")
						||sourceType.equals("youtube")
						||sourceType.equals("bokecc")
						||sourceType.equals("qq")
						||sourceType.equals("veoh")
						||sourceType.equals("tudou")
						||sourceType.equals("wat")
						||sourceType.equals("sina")
						||sourceType.equals("youku")
						||sourceType.equals("6room")
						||sourceType.equals("xiami")
						) {
					// Hosted sources carry only an id in vid; the player URL is built from it per
					// type below.
					regExp = "vid=.*?\\&cid=";
					p = Pattern.compile(regExp);
					m2 = p.matcher(m.group());
					if(m2.find()) {
						sourceInfo.sourceId = m2.group();
						sourceInfo.sourceId = sourceInfo.sourceId.replace("vid=", "");
						sourceInfo.sourceId = sourceInfo.sourceId.replace("&cid=", "");
						if(sourceType.equals("fc2")) {
							sourceInfo.movieUrl = "http://video.fc2.com/content/" + sourceInfo.sourceId;
						}else if(sourceType.equals("youtube")) {
							sourceInfo.movieUrl = "http://www.youtube.com/watch?v=" + sourceInfo.sourceId;
						}else if(sourceType.equals("bokecc")) {
							sourceInfo.movieUrl = "https://www.nosub.tv/wp-content/plugins/mukiopress/lianyue/?/" + sourceType + "/" + sourceInfo.sourceId;
						}else if(sourceType.equals("qq")) {
							sourceInfo.movieUrl = "http://v.qq.com/play/" + sourceInfo.sourceId + ".html";
						}else if(sourceType.equals("veoh")) {
							sourceInfo.movieUrl = "http://www.veoh.com/watch/" + sourceInfo.sourceId;
						}else if(sourceType.equals("tudou")) {
							sourceInfo.movieUrl = "http://www.tudou.com/programs/view/" + sourceInfo.sourceId + "/";
						}else if(sourceType.equals("wat")) {
							sourceInfo.movieUrl = "http://www.wat.tv/video/" + sourceInfo.sourceId;
						}else if(sourceType.equals("sina")) {
							sourceInfo.movieUrl = "http://you.video.sina.com.cn/api/sinawebApi/outplayrefer.php/vid=" + sourceInfo.sourceId+"_0/s.swf";
						}else if(sourceType.equals("youku")) {
							sourceInfo.movieUrl = "http://v.youku.com/v_show/id_" + sourceInfo.sourceId+".html";
						}else if(sourceType.equals("6room")) {
							sourceInfo.movieUrl = "http://6.cn/p/" + sourceInfo.sourceId+".html";
						}else if(sourceType.equals("xiami")) {
							sourceInfo.movieUrl = "http://www.xiami.com/song/" + sourceInfo.sourceId;
						}
					}
				}
				//リンクラベルを取り出す
				regExp = "\",\".*?\"";
				// The label is the text between the first "\",\"" and the following quote in the
				// call; calls without it get a generated label such as "ソース2" for the second
				// source.
				p = Pattern.compile(regExp);
				m2 = p.matcher(m.group());
				if (m2.find()) {
					sourceInfo.memo = m2.group();
					sourceInfo.memo = sourceInfo.memo.replace("\",\"", "");
					sourceInfo.memo = sourceInfo.memo.replace("\"", "");
				}else {
					sourceInfo.memo = "ソース" + sourceNo;
				}
				//ソース番号を取り出す
				regExp = "cid=.*?\"";
				p = Pattern.compile(regExp);
				m2 = p.matcher(m.group());
				if (m2.find()) {
					// This overwrites the vid value stored above, so after the loop sourceId holds
					// the cid when one is present, and the vid served only to build movieUrl.
					sourceInfo.sourceId = m2.group();
					sourceInfo.sourceId = sourceInfo.sourceId.replace("cid=", "");
					sourceInfo.sourceId = sourceInfo.sourceId.replace("\"", "");
				}

				mSourceInfos.add(sourceInfo);
				sourceNo++;
			}
			
			//投稿者名
			m= Pattern.compile("title=\"Posts by .*?\"").matcher(src);
			if (m.find()) {
				mAuthor = m.group();
				mAuthor = mAuthor.replace("title=\"Posts by ", "");
				mAuthor = mAuthor.replace("\"", "");
			}else {
				// Falls back to this fixed label when the page has no "Posts by" link.
				mAuthor = "非公開"; 
			}
			// DOTALL lets the match span line breaks, since the description usually runs over
			// several lines; it stops at the first closing div.
			m = Pattern.compile("<div class=\"content_single\"><p>.*?</div>", Pattern.DOTALL).matcher(src);
			if (m.find()) {
				mAuthorComment = m.group();
				mAuthorComment = mAuthorComment.replace("<div class=\"content_single\"><p>", "");
				// Line-break tags become CRLF before the other tags are deleted, so the text keeps
				// its line structure.
				mAuthorComment = mAuthorComment.replace("<br>", "\r\n");
				mAuthorComment = mAuthorComment.replace("<br/>", "\r\n");
				mAuthorComment = mAuthorComment.replace("<br />", "\r\n");
				mAuthorComment = mAuthorComment.replace("<p>", "");
				mAuthorComment = mAuthorComment.replace("</p>", "");
				mAuthorComment = mAuthorComment.replace("</div>", "");
				mAuthorComment = mAuthorComment.replace("<strong>", "");
				mAuthorComment = mAuthorComment.replace("</strong>", "");
				mAuthorComment = mAuthorComment.replace("<span>", "");
				mAuthorComment = mAuthorComment.replace("</span>", "");

				//リンク
				mAuthorComment = mAuthorComment.replace("</a>", "");

				regExp = "<img.*?/>";
				p = Pattern.compile(regExp);
				m2 = p.matcher(mAuthorComment);
				// Each match is removed from the growing result string while the matcher scans the
				// original snapshot; replace removes every copy of a match, so later duplicates
				// are already gone.
				while(m2.find()) {
					mAuthorComment = mAuthorComment.replace(m2.group(), "");
				}
				regExp = "<p.*?>";
				p = Pattern.compile(regExp);
				m2 = p.matcher(mAuthorComment);
				// Removes opening p tags that carry attributes, which the literal "<p>"
				// replacement above did not catch.
				while(m2.find()) {
					mAuthorComment = mAuthorComment.replace(m2.group(), "");
				}
				regExp = "<a.*?>";
				p = Pattern.compile(regExp);
				m2 = p.matcher(mAuthorComment);
				while(m2.find()) {
					mAuthorComment = mAuthorComment.replace(m2.group(), "");
				}

			}
			
			//再生数
			m = Pattern.compile("<div class=\"view\">.*?</div>").matcher(src);
			if (m.find()) {
				mTotalViewCnt = m.group();
				mTotalViewCnt = mTotalViewCnt.replace("<div class=\"view\">", "");
				mTotalViewCnt = mTotalViewCnt.replace("</div>", "");
			}
			//コメント数
			m = Pattern.compile("<div class=\"reply\">.*?</div>").matcher(src);
			if (m.find()) {
				mCommentCnt = m.group();
				mCommentCnt = mCommentCnt.replace("<div class=\"reply\">", "");
				mCommentCnt = mCommentCnt.replace("</div>", "");
			}

		} catch (Exception e) {
			// Any failure ends parsing with whatever fields were already set; createDataFromXml
			// still reports success.
			e.printStackTrace();
		}
	}
	
	@Override
	protected HttpUriRequest createRequest() {
		HttpGet request = null;
		// Only http and https URLs get a request; any other URL, such as a local path, yields
		// null.
		if(mUrl.startsWith("http") 
				||mUrl.startsWith("https")) {
			request = new HttpGet(mUrl);
			// The request imitates a desktop browser User-Agent and asks to keep the connection
			// alive.
			request.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");
			request.addHeader("Connection", "keep-alive");
		}
		return request;
	}
	
	public InputStream readLocalXml() throws FileNotFoundException {
		//file:// を削除
		if(mUrl.startsWith("file://")) {
			// Also changes mUrl itself, so later calls see the plain path.
			mUrl = mUrl.replace("file://", "");
		}
		// A missing file is passed to the caller as FileNotFoundException.
		return new FileInputStream(mUrl);
	}
	
	public void writeLocalXml(String path, String xml) {
		try {
			File filename = new File(path);
			FileUtil.writeFile(filename.getPath(), xml);
			// The copy is only registered for deletion when the VM exits, so it stays readable
			// while the process runs. Write failures are printed, not thrown.
			filename.deleteOnExit();
		}catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected boolean createDataFromXml(String xml) {
		if(mMovieInfoGetTo == MOVIE_INFO_GET_TO_SERVER) {
			// The file name uses the id known before parsing, which in server mode is the one cut
			// from the constructor URL.
			String path = mPath+"/"+ mMovieId +".hdp";
			this.writeLocalXml(path, xml);
		}
		parse(xml);
		// Always reports success, because parse handles its own errors.
		return true;
	}
	
	@Override
	protected void dispatchOnFinished() {
		if(mEventListener != null) {
			// Without a listener the result is silently dropped, so setEventListener must be
			// called before loading.
			mEventListener.onFinished(this);
		}
	}
	
	@Override
	protected void dispatchOnOccurredError(String msg) {
		if(mEventListener != null) {
			mEventListener.onOccurredError(this, msg);
		}
	}
	
	@Override
	protected void dispatchOnMoved(String newUrl) {
	}
	
	@Override
	protected boolean readAndCreateData(InputStream is) throws IOException {
		// The body is fully read and decoded into one string before any parsing starts.
		String xml = readEntityAndDecode(is);
		return createDataFromXml(xml);
	}
	
	@Override
	protected String getXmlParseErrorString() {
		return "Movie Info XML parse failed";
	}
	
	@Override
	public void setEventListener(EventListener eventListener) {
		mEventListener = eventListener;
	}
	
	@Override
	public void setCookie(CookieStore cookie) {
		// Delegates to the inherited cookie store, so session cookies can be shared with other
		// loaders.
		setCookieStore(cookie);
	}
	
	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}
}
