/*
 * Fetches the metadata of one movie, either from a server address or from a local file, and turns
 * the body into string fields and a list of SourceInfo download sources. The constructor decides
 * the source and builds mUrl. createRequest supplies the HTTP request for that URL, and
 * readLocalXml opens the local file. readAndCreateData reads the stream and passes the text to
 * createDataFromXml, which caches server bodies under mPath before calling parse. parse fills the
 * fields either by XML pull parsing or by regex scraping of HTML, depending on mParseType. The
 * getters only read those fields, so they return the defaults until parse has run.
 */
package com.dalnonix.commentmoviecast;

import android.text.TextUtils;
import android.util.Xml;

import com.dalnonix.commentmoviecast.util.FileUtil;
import com.dalnonix.commentmoviecast.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//-------------------------------------------------------------------------
// クラス定義
//-------------------------------------------------------------------------
/**
 * 動画情報取得 実装クラス
 */
public class MovieInfoLoader extends HttpXmlLoader implements MovieInfoLoaderInterface
{
	//-------------------------------------------------------------------------
	// メンバー変数
	//-------------------------------------------------------------------------
	private String					mUrl;							// アクセス先のアドレス
	/**
	 * Starts as local and becomes server only in the constructor, when the URL begins with the
	 * host prefix; createDataFromXml caches the body only in the server case.
	 */
	private int						mMovieInfoGetTo	= MOVIE_INFO_GET_TO_LOCAL;			// 動画情報の取得先
	private String					mMovieId;						// 動画ID
	/**
	 * Chooses both the URL rewriting in the constructor and the branch taken in parse; the only
	 * assignment is this initializer.
	 */
	private int						mParseType		= PARSE_TYPE_XML;			// 解析種別

	/**
	 * Directory that createDataFromXml writes the cached server body into, as movieId + ".hdp".
	 */
	private String					mPath;							// ダウンロードパス

	/**
	 * The text fields default to "" so that the getters can test them with TextUtils.isEmpty and
	 * substitute a placeholder; parse overwrites only the fields whose tags or patterns it finds.
	 */
	private String					mPageUrl		= "";			// 画面URL
	private String					mMovieUrl		= "";			// 動画URL
	private String					mMovieTime		= "";			// 動画時間
	private String					mMovieWidth		= "";			// 動画の幅
	private String					mMovieHeight	= "";			// 動画の高さ
	private String					mMovieBitrate	= "";			// 動画のビットレート
	private String					mAudioBitrate	= "";			// 音声のビットレート
	private String					mImgExt			= "";			// サムネイル拡張子
	private String					mImgSmallUrl	= "";			// サムネイル(小)URL
	private String					mImgBigUrl		= "";			// サムネイル(大)URL
	private String					mTitle			= "";			// タイトル
	private String					mNumber			= "";			// 番号
	private String					mSubTitle		= "";			// サブタイトル
	private String					mAuthor			= "";			// 投稿者
	private String					mAuthorTag		= "";			// 投稿者のタグ
	private String					mAuthorComment	= "";			// 投稿者のコメント
	private String					mUserTag		= "";			// ユーザーのタグ
	private String					mUserComment	= "";			// ユーザーコメント
	/**
	 * The counts default to "0", so getCommentCnt and getMylistCnt return a number string even
	 * when the body never mentions them.
	 */
	private String					mTotalViewCnt	= "0";			// 合計の再生数
	private String					mTodayViewCnt	= "0";			// 本日の再生数
	private String					mWeekViewCnt	= "0";			// 今週の再生数
	private String					mMonthViewCnt	= "0";			// 今月の再生数
	private String					mCommentCnt		= "0";			// コメント件数
	private String					mMylistCnt		= "0";			// マイリスト件数
	private String					mAddDate		= "";			// 投稿日
	private String					mCommentDate	= "";			// コメント日
	/**
	 * isDelete does not interpret this text; any non-empty value makes it return true.
	 */
	private String					mIsDelete		= "";			// 削除しないといけないかどうか？
	private String					mDeleteReason	= "";			// エラーを含めた削除理由
	/**
	 * Null until the first parse, which creates the list or clears the existing one;
	 * getSourceInfoSize treats null as size 0.
	 */
	private List<SourceInfo>		mSourceInfos;					// 動画リスト

	/**
	 * While this is null, the dispatch methods send nothing.
	 */
	private EventListener			mEventListener	= null;			// イベントリスナ

	//-------------------------------------------------------------------------
	// 関数定義
	//-------------------------------------------------------------------------
	//-------------------------------------------------------------------------
	/**
	 * コンストラクタ
	 *
	 * @param	url					ファイルアドレス
	 * @param	savePath			保存パス
	 *
	 */
	public MovieInfoLoader(String url, String savePath)
	{
		// Example: for a URL made of this prefix followed by "abc123", mMovieId becomes "abc123"
		// and the source becomes the server; any other URL, such as a file path, leaves mMovieId
		// null and the source local.
		String host = "http://dalnonix.in/";
		if( url.startsWith(host) ){
			mMovieId = url.substring( host.length() );
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}
		// In the XML mode a server URL is rewritten into a query for the same ID with mode=movie;
		// non-server URLs are used as given.
		if( mParseType == PARSE_TYPE_XML ){
			if( url.startsWith(host) ){
				mUrl = "http://dalnonix.in/?id=" + mMovieId + "&mode=movie";
			} else {
				mUrl = url;
			}
		} else {
			mUrl = url;
		}
		// Kept only for createDataFromXml's cache file; the constructor does not check that the
		// directory exists.
		mPath = savePath;
	}

	/**
	 * URLを設定
	 *
	 * @param	url					アドレス
	 *
	 */
    @Override
	public void setUrl(String url)
	{
		// Only the address changes; mMovieId and mMovieInfoGetTo keep the values the constructor
		// derived from the first URL.
		mUrl = url;
	}

	/**
	 * 映像IDの取得
	 *
	 * @return	動画ID
	 *
	 */
    @Override
	public String getMovieId()
	{
		// Null for a non-server URL until parse sees a top-level movie_id tag.
		return mMovieId;
	}

	/**
	 * 画面のURLを取得
	 *
	 * @return	画面URL
	 *
	 */
    @Override
	public String getPageUrl()
	{
		// The placeholder "unknow" stands in when the page URL was never parsed.
		return TextUtils.isEmpty(mPageUrl) ? "unknow" : mPageUrl;
	}

	/**
	 * 映像のURLを取得
	 *
	 * @return	動画URL
	 *
	 */
    @Override
	public String getMovieUrl()
	{
		return TextUtils.isEmpty(mMovieUrl) ? "unknow" : mMovieUrl;
	}

	/**
	 * 画像保存の拡張子を取得
	 *
	 * @return	画像の拡張子
	 *
	 */
    @Override
	public String getImgExt()
	{
		return mImgExt;
	}

	/**
	 * イメージURLを取得
	 *
	 * @return	イメージURL
	 *
	 */
    @Override
	public String getImgUrl()
	{
		String url;

		// The small thumbnail wins over the big one; when neither was parsed the result is "", not
		// the placeholder.
		if( !TextUtils.isEmpty(mImgSmallUrl) ){
			url = mImgSmallUrl;
		} else if( !TextUtils.isEmpty(mImgBigUrl) ){
			url = mImgBigUrl;
		} else {
			url = "";
		}
		return url;
	}

	/**
	 * 動画時間を取得
	 *
	 * @return	再生動画時間
	 *
	 */
    @Override
	public String getMovieTime()
	{
		return TextUtils.isEmpty(mMovieTime) ? "unknow" : mMovieTime;
	}

	/**
	 * 動画サイズを取得
	 *
	 * @return	動画サイズ
	 *
	 */
    @Override
	public String getMovieSize()
	{
		// Example: width "640" and height "360" give "640×360"; if either one is empty, only the
		// placeholder is returned.
		return TextUtils.isEmpty( mMovieWidth) ? "unknow" :
				TextUtils.isEmpty( mMovieHeight ) ? "unknow" : mMovieWidth + "×" + mMovieHeight;
	}

	/**
	 * 動画ビットレートを取得
	 *
	 * @return	動画のビットレート
	 *
	 */
    @Override
	public String getMovieBitrate()
	{
		String result = "";
		// Example: the XML branch turns "524288" into "512", which is shown here as "512kbps"; an
		// empty field gives "" with no unit.
		if( !TextUtils.isEmpty(mMovieBitrate) ){
			result += mMovieBitrate + "kbps";
		}
		return result;
	}

	/**
	 * 音声ビットレートを取得
	 *
	 * @return	音声ビットレート
	 *
	 */
    @Override
	public String getAudioBitrate()
	{
		String result = "";
		// Unlike the video rate, the text must also be all digits, so scraped text such as "96k"
		// yields "".
		if( !TextUtils.isEmpty(mAudioBitrate) && TextUtils.isDigitsOnly(mAudioBitrate) ){
			result += mAudioBitrate + "kbps";
		}
		return result;
	}

	/**
	 * 映像のタイトルを取得
	 *
	 * @return	映像のタイトル
	 *
	 */
    @Override
	public String getTitle()
	{
		String title;
		// Example: title "Show", number "3" and sub_title "Part" give "Show 3 Part" before
		// encoding; number and sub_title are ignored whenever the title is empty.
		if( TextUtils.isEmpty(mTitle) ){
			title = "unknow";
		} else {
			title = mTitle;
			// 番号と副題があれば付ける
			if( !TextUtils.isEmpty(mNumber) ){
				title += " " + mNumber;
			}
			if( !TextUtils.isEmpty(mSubTitle) ){
				title += " " + mSubTitle;
			}
			// ファイル名に使えない文字を変換
			title = FileUtil.fileNameEncode( title );
		}

		return title;
	}

	/**
	 * 映像保存用のパスを取得
	 *
	 * @param	path			保存先ディレクトリ名
	 * @return	動画保存パス
	 *
	 */
    @Override
	public String getFilePath(String path)
	{
		String filePath;
		// The title is built the same way as in getTitle; without a title the result is the bare
		// placeholder, with no directory in front of it.
		if( TextUtils.isEmpty(mTitle) ){
			filePath = "unknow";
		} else {
			String title = mTitle;
			// 番号と副題があれば付ける
			if( !TextUtils.isEmpty(mNumber) ){
				title += " " + mNumber;
			}
			if( !TextUtils.isEmpty(mSubTitle) ){
				title += " " + mSubTitle;
			}
			// 映像パスを取得
			filePath = path + "/" + FileUtil.fileNameEncode( title );
			// Example: with path "/sdcard/x" (9 chars), any result of 105 chars or more is cut to
			// 105, so that adding four more characters stays within path.length() + 100.
			final int LIMIT = 100;
			if( filePath.length() + 4 >= path.length() + LIMIT ){
				filePath = filePath.substring(0, path.length() + LIMIT - 4);
			}
		}
		return filePath;
	}


	/**
	 * 投稿者を取得
	 *
	 * @return	投稿者
	 *
	 */
    @Override
	public String getAuthor()
	{
		return mAuthor;
	}

	/**
	 * 投稿者のタグを取得
	 *
	 * @return	投稿者のタグ
	 *
	 */
    @Override
	public String getAuthorTag()
	{
		return mAuthorTag;
	}

	/**
	 * 投稿者のコメントを取得
	 *
	 * @return	投稿者のコメント
	 *
	 */
    @Override
	public String getAuthorComment()
	{
		return mAuthorComment;
	}

	/**
	 * ユーザーのタグを取得
	 *
	 * @return	ユーザーのタグ
	 *
	 */
    @Override
	public String getUserTag()
	{
		return mUserTag;
	}

	/**
	 * ユーザーコメントを取得
	 *
	 * @return	ユーザーコメント
	 *
	 */
    @Override
	public String getUserComment()
	{
		return mUserComment;
	}

	/**
	 * 閲覧数を取得
	 *
	 * @return	閲覧数
	 *
	 */
    @Override
	public String getViewCnt()
	{
		// Builds four lines joined by CRLF: total, today, this week, this month; an empty count is
		// shown as 0, e.g. total "10" with the rest at their defaults gives "全期間:10" followed by
		// three ":0" lines.
		String viewCnt = "";
		if( !TextUtils.isEmpty(mTotalViewCnt) ){
			viewCnt += "全期間:" + mTotalViewCnt;
		} else {
			viewCnt += "全期間:0";
		}
		if( !TextUtils.isEmpty(mTodayViewCnt) ){
			viewCnt += "\r\n本日　:" + mTodayViewCnt;
		} else {
			viewCnt += "\r\n本日　:0";
		}
		if( !TextUtils.isEmpty(mWeekViewCnt) ){
			viewCnt += "\r\n今週　:" + mWeekViewCnt;
		} else {
			viewCnt += "\r\n今週　:0";
		}
		if( !TextUtils.isEmpty(mMonthViewCnt) ){
			viewCnt += "\r\n今月　:" + mMonthViewCnt;
		} else {
			viewCnt += "\r\n今月　:0";
		}
		return viewCnt;
	}

	/**
	 * コメント件数を取得
	 *
	 * @return	コメント件数
	 *
	 */
    @Override
	public String getCommentCnt()
	{
		return mCommentCnt;
	}

	/**
	 * マイリスト件数を取得
	 *
	 * @return	マイリスト件数
	 *
	 */
    @Override
	public String getMylistCnt()
	{
		return mMylistCnt;
	}

	/**
	 * 追加日を取得
	 *
	 * @return	追加日
	 *
	 */
    @Override
	public String getAddDate()
	{
		return mAddDate;
	}

	/**
	 * コメント日を取得
	 *
	 * @return	コメント日
	 *
	 */
    @Override
	public String getCommentDate()
	{
		return mCommentDate;
	}


	/**
	 * 削除しないといけないかどうかを取得
	 * @return true:削除対象
	 */
    @Override
	public Boolean isDelete()
	{
		// Even the text "0" counts as a deletion, since only emptiness is tested.
		return TextUtils.isEmpty(mIsDelete) ? false : true;
	}

	/**
	 * 削除理由を取得
	 * @return 削除理由
	 */
    @Override
	public String getDeleteReason()
	{
		return mDeleteReason;
	}

	/**
	 * 動画情報のリストを取得する
	 * @return ダウンロード動画のリスト
	 */
    @Override
	public List<SourceInfo> getSourceInfo()
	{
		// The field itself is returned, so the caller sees later clears and refills by parse; it
		// is null before the first parse.
		return mSourceInfos;
	}

	/**
	 * 動画情報のリスト数を取得する
	 * @return ダウンロードリストのサイズ
	 */
    @Override
	public int getSourceInfoSize()
	{
		int result;

		if( mSourceInfos == null ){
			result = 0;
		} else {
			result = mSourceInfos.size();
		}
		return result;
	}

	/**
	 * 取得先種別を取得する
	 * @return 動画情報の取得先
	 */
    @Override
	public int getMovieInfoGetTo()
	{
		return mMovieInfoGetTo;
	}

	/**
	 * 取得した本文を解析して値をセットする
	 *
	 * @param	xml		解析する文字列
	 */
	private void parse(String xml)
	{
		// 動画情報リストの生成
		if( mSourceInfos == null ){
			// Clearing the reused list keeps a second parse from appending the sources again after
			// those of the first.
			mSourceInfos = new ArrayList<SourceInfo>();
		} else {
			// 既にあるのに生成されていたらクリアする
			mSourceInfos.clear();
		}

		try{
			if( mParseType == PARSE_TYPE_XML ){
				//-------------------------------------------------------------------------
				// XML解析を行う
				//-------------------------------------------------------------------------
				XmlPullParser parser = Xml.newPullParser();
				try{
					parser.setInput( new StringReader( xml ) );
					// The loop has no exit condition of its own; it ends only by the return at
					// END_DOCUMENT or by a parser exception, which leaves the fields assigned so
					// far in place.
					int numberEvent = XmlPullParser.START_DOCUMENT;
					String name;
					// Holds the trimmed, unescaped text of the most recent TEXT event; END_TAG
					// uses it only when non-empty, so whitespace-only content leaves a field at
					// its earlier value.
					String text = null;
					// Non-null only between the start and end of an add_source element, and that
					// decides whether a closing tag fills the source or a top-level field.
					SourceInfo sourceInfo = null;
					while( true ){
						numberEvent = parser.next();
						switch( numberEvent ){
						case XmlPullParser.END_DOCUMENT:
							// ソースが入っているなら
							if( !TextUtils.isEmpty(mMovieUrl) ){
								// ソースを設定
								sourceInfo = new SourceInfo();
								sourceInfo.movieUrl = Util.completionUrl( mMovieUrl );
								sourceInfo.memo = "デフォルト";
								sourceInfo.movieWidth = mMovieWidth;
								sourceInfo.movieHeight = mMovieHeight;
								// 一番最初に追加
								mSourceInfos.add(0, sourceInfo);
							}
							// Returning here also ends parse as a whole, so the outer HTML branch
							// is never reached.
							return;

						case XmlPullParser.START_TAG:
							name = parser.getName();
							if( "add_source".equals( name ) ){
								sourceInfo = new SourceInfo();
							}
							break;

						case XmlPullParser.TEXT:
							// Trimming comes before unescaping; this is where the "&amp;"-escaped
							// entities from createDataFromXml are turned back into characters.
							text = Util.convertHtmlEscapedCharacter(parser.getText().trim());
							break;

						case XmlPullParser.END_TAG:
							name = parser.getName();
							if( "add_source".equals( name ) ){
								// Sources are appended in document order, after which child tags
								// go back to the top-level fields.
								mSourceInfos.add(sourceInfo);
								sourceInfo = null;
							} else if( !TextUtils.isEmpty(text) ){
								if( sourceInfo != null ){
									if( "source_id".equals( name ) ){
										sourceInfo.sourceId = text;
									} else if( "page_url".equals( name ) ){
										sourceInfo.pageUrl = text;
									} else if( "movie_url".equals( name ) ){
										if( text.startsWith( "external:" ) ){
											// replace removes every occurrence of the marker, not
											// just the leading one.
											text = text.replace( "external:", "" );
										}
										// Source URLs go through Util.completionUrl right away,
										// while the top-level URL is completed only when the
										// default source is built at END_DOCUMENT.
										sourceInfo.movieUrl = Util.completionUrl( text );
									} else if( "movie_time".equals( name ) ){
										sourceInfo.movieTime = text;
									} else if( "movie_width".equals( name ) ){
										sourceInfo.movieWidth = text;
									} else if( "movie_height".equals( name ) ){
										sourceInfo.movieHeight = text;
									} else if( "movie_bitrate".equals( name ) ){
										sourceInfo.movieBitrate = text;
									} else if( "audio_bitrate".equals( name ) ){
										sourceInfo.audioBitrate = text;
									} else if( "memo".equals( name ) ){
										sourceInfo.memo = text;
									} else if( "adddate".equals( name ) ){
										sourceInfo.addDate = text;
									}
								} else {
									if( "movie_id".equals( name ) ){
										mMovieId = text;
									} else if( "page_url".equals( name ) ){
										mPageUrl = text;
									} else if( "movie_url".equals( name ) ){
										if( text.startsWith( "external:" ) ){
											text = text.replace( "external:", "" );
										}
										// Stored without completion; getMovieUrl returns it in
										// this raw form.
										mMovieUrl = text;
									} else if( "movie_time".equals( name ) ){
										try{
											// Seconds become minutes:seconds, each at least two
											// digits, e.g. "125" gives "02:05" and "3725" gives
											// "62:05", since minutes do not roll over into hours;
											// text that is not a number gives "00:00".
											mMovieTime = String.format(Locale.getDefault(), "%1$02d", Integer.parseInt( text ) / 60 );
											mMovieTime += ":";
											mMovieTime += String.format(Locale.getDefault(), "%1$02d", Integer.parseInt( text ) % 60 );
										}catch( Exception e ){
											mMovieTime = "00:00";
										}
									} else if( "movie_width".equals( name ) ){
										mMovieWidth = text;
									} else if( "movie_height".equals( name ) ){
										mMovieHeight = text;
									} else if( "movie_bitrate".equals( name ) ){
										try{
											// 1024で割る
											mMovieBitrate = String.valueOf( Integer.parseInt( text ) / 1024 );
										}catch( Exception e ){
											mMovieBitrate = "0";
										}
									} else if( "audio_bitrate".equals( name ) ){
										try{
											// 1024で割る
											mAudioBitrate = String.valueOf( Integer.parseInt( text ) / 1024 );
										}catch( Exception e ){
											mAudioBitrate = "0";
										}
									} else if( "img_ext".equals( name ) ){
										mImgExt = text;
									} else if( "img_small_url".equals( name ) ){
										mImgSmallUrl = text;
									} else if( "img_big_url".equals( name ) ){
										mImgBigUrl = text;
									} else if( "title".equals( name ) ){
										mTitle = text;
									} else if( "number".equals( name ) ){
										mNumber = text;
									} else if( "sub_title".equals( name ) ){
										mSubTitle  = text;
									} else if( "author_comment".equals( name ) ){
										mAuthorComment = text;
									} else if( "user_comment".equals( name ) ){
										mUserComment = text;
									} else if( "author_tag".equals( name ) ){
										mAuthorTag = text;
									} else if( "user_tag".equals( name ) ){
										mUserTag = text;
									} else if( "total_view_cnt".equals( name ) ){
										mTotalViewCnt = text;
									} else if( "today_view_cnt".equals( name ) ){
										mTodayViewCnt = text;
									} else if( "week_view_cnt".equals( name ) ){
										mWeekViewCnt = text;
									} else if( "month_view_cnt".equals( name ) ){
										mMonthViewCnt = text;
									} else if( "comment_cnt".equals( name ) ){
										mCommentCnt = text;
									} else if( "mylist_cnt".equals( name ) ){
										mMylistCnt = text;
									} else if( "add_date".equals( name ) ){
										mAddDate = text;
									} else if( "comment_date".equals( name ) ){
										mCommentDate = text;
									} else if( "isdelete".equals( name ) ){
										mIsDelete = text;
									} else if( "delete_reson".equals( name ) ){
										mDeleteReason = text;
									}
								}
							}
							break;
						}
					}
				}catch( XmlPullParserException e ){
					// Parser errors are only printed; createDataFromXml still reports success.
					e.printStackTrace();
				}catch( IOException e ){
					e.printStackTrace();
				}
			} else {
				//-------------------------------------------------------------------------
				// HTMLから情報を解析
				//-------------------------------------------------------------------------
				Pattern pattern;
				Matcher matcher;

				// タイトルを取得
				pattern = Pattern.compile( "<div id=topmovie><h1 id=movie_title>.*?</h1>" );
				// Each HTML lookup takes the first non-greedy match and strips its fixed markers;
				// without Pattern.DOTALL these matches cannot span a line break, and a missing
				// match leaves the field as it was.
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mTitle = matcher.group();
					mTitle = mTitle.replace( "<div id=topmovie><h1 id=movie_title>", "" );
					mTitle = mTitle.replace( "</h1>", "" );
				}

				// 登録を取得
				pattern = Pattern.compile( "登録:<b>.*?</b>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mAddDate = matcher.group();
					mAddDate = mAddDate.replace( "登録:<b>", "" );
					mAddDate = mAddDate.replace( "</b>","" );
				}

				// 時間を取得
				pattern = Pattern.compile( "時間:<b>.*?</b>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mMovieTime = matcher.group();
					mMovieTime = mMovieTime.replace( "時間:<b>", "" );
					mMovieTime = mMovieTime.replace( "</b>", "" );
				}

				// サイズを取得
				int no = 0;
				// Example: "サイズ:<b>640</b>×<b>360</b> <b>800</b><br>" sets width 640, height 360
				// and bitrate 800; any <b> values after the third are ignored, and the bitrate is
				// kept as written, not divided.
				pattern = Pattern.compile( "サイズ:<b>.*?<br>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					// 無駄な情報削除
					pattern = Pattern.compile( "(<b>.*?</b>)" );
					matcher = pattern.matcher( matcher.group() );
					while( matcher.find() ){
						String string = matcher.group();
						string = string.replace( "<b>", "" );
						string = string.replace( "</b>", "" );
						switch( no ){
						case 0:
							mMovieWidth = string;
							break;
						case 1:
							mMovieHeight = string;
							break;
						case 2:
							mMovieBitrate = string;
							break;
						}
						no++;
					}
				}

				// ソースリストのタイトルを取得
				no = 1;
				pattern = Pattern.compile( "<option value=\\\"\\./\\?id=.*?>.*?</option>" );
				matcher = pattern.matcher( xml );
				while( matcher.find() ){
					// 情報生成
					SourceInfo sourceInfo = new SourceInfo();
					// The URL stays empty here and is filled in by index in the URL steps below.
					sourceInfo.movieUrl = "";

					// ソースリストのタイトルを取得
					Pattern pattern2 = Pattern.compile( ">.*?</option>" );
					Matcher matcher2 = pattern2.matcher( matcher.group() );
					if( matcher2.find() ){
						// The first ">" in the match closes the option tag, so dropping it and
						// then "</option>" leaves only the label text.
						sourceInfo.memo = matcher2.group().substring( 1 );
						sourceInfo.memo = sourceInfo.memo.replace( "</option>", "" );
					} else {
						sourceInfo.memo = "ソース"+ no;
					}

					mSourceInfos.add(sourceInfo);
					no++;
				}

				// 動画アドレスを取得（第一ソース）
				pattern = Pattern.compile( "var display_movie_url = '.*?'" );
				matcher = pattern.matcher( xml );
				// The first URL is the text inside the single quotes, URL-decoded as UTF-8 and
				// then completed; when no option entries were found, a "デフォルト" source is created
				// to hold it.
				if( matcher.find() ){
					if( mSourceInfos.size() == 0 ){
						SourceInfo sourceInfo = new SourceInfo();
						sourceInfo.memo = "デフォルト";
						mSourceInfos.add(sourceInfo);
					}
					mSourceInfos.get(0).movieUrl = matcher.group();
					mSourceInfos.get(0).movieUrl = mSourceInfos.get(0).movieUrl.replace( "var display_movie_url = '", "" );
					mSourceInfos.get(0).movieUrl = mSourceInfos.get(0).movieUrl.replace( "'", "" );
					mSourceInfos.get(0).movieUrl = URLDecoder.decode( mSourceInfos.get(0).movieUrl, "UTF-8" );
					mSourceInfos.get(0).movieUrl = Util.completionUrl( mSourceInfos.get(0).movieUrl );

					// 動画アドレスを取得（第二ソース以降）
					no = 1;
					pattern = Pattern.compile( "\\{\\\"lid\\\":\\\".*?\\\"\\,\\\"src\\\":\\\".*?\\\"\\}" );
					matcher = pattern.matcher( xml );
					while( matcher.find() ){
						if( mSourceInfos.size() <= no ){
							SourceInfo sourceInfo = new SourceInfo();
							sourceInfo.memo = "ソース" + ( no + 1 );
							mSourceInfos.add(sourceInfo);
						}
						// URL取得
						Pattern pattern2 = Pattern.compile( "\\\"src\\\":\\\".*?\\\"\\}" );
						Matcher matcher2 = pattern2.matcher( matcher.group() );
						if( matcher2.find() ){
							// substring(7) drops the seven characters of "src":" and then the
							// closing quote and brace are removed, leaving the encoded URL.
							mSourceInfos.get(no).movieUrl = matcher2.group().substring( 7 );
							mSourceInfos.get(no).movieUrl = mSourceInfos.get(no).movieUrl.replace( "\"}", "" );
							mSourceInfos.get(no).movieUrl = URLDecoder.decode( mSourceInfos.get(no).movieUrl, "UTF-8" );
							mSourceInfos.get(no).movieUrl = Util.completionUrl( mSourceInfos.get(no).movieUrl );
						}
						no++;
					}
				}

				// 投稿者を取得
				pattern = Pattern.compile( "<a href=\\./\\?mode=profile\\&user_no=.*?>.*?</b>" );
				matcher = pattern.matcher( xml );
				// The author is the link text after the first ">", with </a> and </b> removed;
				// without the profile link, a "非公開" marker sets the author to that word.
				if( matcher.find() ){
					pattern = Pattern.compile( ">.*?</b>" );
					matcher = pattern.matcher( matcher.group() );
					if( matcher.find() ){
						mAuthor = matcher.group().substring( 1 );
						mAuthor = mAuthor.replace( "</a>", "" );
						mAuthor = mAuthor.replace( "</b>", "" );
					}
				} else {
					// 非公開だったりする場合がある
					pattern = Pattern.compile( "ユーザー:<a title=.*?>非公開</a>" );
					matcher = pattern.matcher( xml );
					if( matcher.find() ){
						mAuthor = "非公開";
					}
				}

				// 投稿者のコメントを取得
				pattern = Pattern.compile( "<div id=author_comment>.*?</div>", Pattern.DOTALL );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mAuthorComment = matcher.group();
					mAuthorComment = mAuthorComment.replace( "<div id=author_comment>", "" );
					mAuthorComment = mAuthorComment.replace( "<br>", "\r\n" );
					mAuthorComment = mAuthorComment.replace( "</div>", "" );
				}

				// 閲覧数を取得
				no = 0;
				pattern = Pattern.compile( "再生:<b>.*?<br> コメント" );
				matcher = pattern.matcher( xml );
				// The <b> values are assigned in the order total, today, this week, this month;
				// any further values are ignored.
				if( matcher.find() ){
					// 無駄な情報削除
					pattern = Pattern.compile( "(<b>.*?</b>)" );
					matcher = pattern.matcher( matcher.group() );
					while( matcher.find() ){
						String string = matcher.group();
						string = string.replace( "<b>", "" );
						string = string.replace( "</b>", "" );
						switch( no ){
						case 0:
							mTotalViewCnt = string;
							break;
						case 1:
							mTodayViewCnt = string;
							break;
						case 2:
							mWeekViewCnt = string;
							break;
						case 3:
							mMonthViewCnt = string;
							break;
						}
						no++;
					}
				}

				// コメント件数を取得
				pattern = Pattern.compile( "コメント:<b>.*?</b>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mCommentCnt = matcher.group();
					mCommentCnt = mCommentCnt.replace( "コメント:<b>", "" );
					mCommentCnt = mCommentCnt.replace( "</b>", "" );
				}


				// 削除理由を取得
				pattern = Pattern.compile( "<div id=link_disablemessag_own>.*?</div>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mDeleteReason = matcher.group() + "\r\n";
					mDeleteReason = mDeleteReason.replace( "<div id=link_disablemessag_own>", "" );
					mDeleteReason = mDeleteReason.replace( "</div>", "" );
				}
				pattern = Pattern.compile( "<div id=link_disablemessage_rights>.*?</div>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mDeleteReason += matcher.group() + "\r\n";
					mDeleteReason = mDeleteReason.replace( "<div id=link_disablemessage_rights>", "" );
					mDeleteReason = mDeleteReason.replace( "</div>", "" );
				}
				pattern = Pattern.compile( "<div id=link_unavailablemessag_own>.*?</div>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mDeleteReason = matcher.group() + "\r\n";
					mDeleteReason = mDeleteReason.replace( "<div id=link_unavailablemessag_own>", "" );
					mDeleteReason = mDeleteReason.replace( "</div>", "" );
				}
				pattern = Pattern.compile( "<div id=pagedel_message>.*?</div>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mDeleteReason = matcher.group() + "\r\n";
					mDeleteReason = mDeleteReason.replace( "<div id=pagedel_message>", "" );
					mDeleteReason = mDeleteReason.replace( "</div>", "" );
				}
				pattern = Pattern.compile( "--><div class=datablock>.*?</div>" );
				matcher = pattern.matcher( xml );
				if( matcher.find() ){
					mDeleteReason = matcher.group();
					mDeleteReason = mDeleteReason.replace( "--><div class=datablock>", "" );
					mDeleteReason = mDeleteReason.replace( "</div>", "" );
				}
			}
		}catch( Exception e ){
			// Any other failure, for example in URL decoding, is only printed, and the fields keep
			// whatever was assigned before it.
			e.printStackTrace();
		}
	}

	/**
	 * リクエストオブジェクトを生成する
	 *
	 */
	@Override
	protected HttpUriRequest createRequest()
	{
		HttpGet httpRequest = null;
		// Any address not starting with "http", such as a local path, yields a null request.
		if( mUrl.startsWith("http") || mUrl.startsWith("https") ){
			//リクエスト//
			httpRequest = new HttpGet( mUrl );
			// A fixed desktop browser User-Agent and a keep-alive header are sent with every
			// request.
			httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0");
			httpRequest.addHeader("Connection", "keep-alive");
		}
		return httpRequest;
	}

	/**
	 * ローカルXMLファイルを読み込むストリームを取得する
	 *
	 * @return ストリーム
	 * @throws FileNotFoundException
	 *
	 */
    @Override
	public InputStream readLocalXml() throws FileNotFoundException
	{
		// The scheme is stripped and written back into mUrl, so later uses of mUrl see the plain
		// path.
		if( mUrl.startsWith("file://") ){
			mUrl = mUrl.replace( "file://", "" );
		}
		// The caller owns the stream and must close it; a missing file throws
		// FileNotFoundException.
		return new FileInputStream( mUrl );
	}

	/**
	 * ローカルXMLファイル書き込み
	 *
	 * @param path		保存先パス
	 * @param xml		xmlの文字列
	 *
	 */
    @Override
	public void writeLocalXml(String path, String xml)
	{
		try{
			// The file is written and then marked for deletion when the JVM exits, so the cache
			// lasts only for the life of the process; a write failure is only printed.
			FileUtil.writeFile( path, xml );
			File file = new File( path );
			file.deleteOnExit();
		}catch( IOException e ){
			e.printStackTrace();
		}
	}

	/**
	 * XMLからデータ生成を行う
	 *
	 * @param	xmlData 		XMLデータ文字列
	 * @return	読み込み終了できたかどうか
	 *
	 */
	@Override
	protected boolean createDataFromXml(String xmlData)
	{
		if( mMovieInfoGetTo == MOVIE_INFO_GET_TO_SERVER ){
			// Only server bodies are cached, named after the movie ID inside mPath.
			String xmlFile = mPath + "/" + mMovieId + ".hdp";
			writeLocalXml(xmlFile, xmlData);
		}
		// Every "&" is escaped so the pull parser does not fail on bare ampersands in the body. An
		// existing entity such as "&lt;" becomes "&amp;lt;", so the parser hands back the literal
		// "&lt;", which the TEXT case passes to Util.convertHtmlEscapedCharacter.
		parse( xmlData.replace("&", "&amp;") );
		// True is returned even when parse failed partway, because parse catches its own errors.
		return true;
	}

	/**
	 * イベントを通知する
	 */
	@Override
	protected void dispatchOnFinished()
	{
		// Both callbacks pass this loader, so the listener reads the results through the getters.
		if( mEventListener != null ){
			mEventListener.onFinished(this);
		}
	}

	/**
	 * イベントを通知する
	 */
	@Override
	protected void dispatchOnOccurredError(String string)
	{
		if( mEventListener != null ){
			mEventListener.onOccurredError(this, string);
		}
	}

	/**
	 * イベントを通知する
	 */
	@Override
	protected void dispatchOnMoved(String url)
	{
	}

	/**
	 * インプットストリームから読み込み実行する
	 *
	 * @param	inDownload インプットストリーム
	 * @return	読み込み終了できたかどうか
	 * @throws IOException
	 *
	 */
	@Override
	protected boolean readAndCreateData(InputStream inDownload)
		throws IOException
	{
		// The whole stream is read into one string before parsing starts.
		String xmlData = readEntityAndDecode(inDownload);
		return createDataFromXml(xmlData);
	}

	/**
	 * XML解析に失敗したときの文字列
	 *
	 */
	@Override
	protected String getXmlParseErrorString()
	{
		// Message text for the error case of the XML parsing.
		return "Movie Info XML parse failed";
	}

	/**
	 * イベントリスナを登録しておく
	 *
	 * @param	listener		リスナ
	 *
	 */
	@Override
	public void setEventListener(EventListener listener)
	{
		// Replacing the listener affects only later dispatches.
		mEventListener = listener;
	}

	/**
	 * クッキーデータをセットする
	 *
	 * @param	cookieStore		クッキーデータ
	 *
	 */
	@Override
	public void setCookie( CookieStore cookieStore )
	{
		// The cookie store is kept by the base class through setCookieStore, and getCookie reads
		// it back from there.
		setCookieStore(cookieStore);
	}

	/**
	 * クッキーデータを取得する
	 *
	 * @return	クッキーデータ
	 *
	 */
	@Override
	public CookieStore getCookie()
	{
		return getCookieStore();
	}
}
