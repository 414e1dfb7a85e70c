/*
 * Loads a video page over HTTP with the Apache client, pulls title, date, duration, author, view
 * count and a player config URL out of the HTML with regular expressions, and exposes them through
 * getter methods. Control enters through the base-class hooks: readAndCreateData decodes the body,
 * createDataFromXml saves it to an .hdp file when the constructor matched a video URL, and then
 * parse fills the fields. Getters read the fields afterwards, so they only hold page data once a
 * load has finished; listeners learn of that through dispatchOnFinished.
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

public class MovieInfoLoader_anitube extends HttpXmlLoader 
implements MovieInfoLoaderInterface {

	//情報読み込みタイプ (0: hdpファイルへ書き出す)
	private int			mMovieInfoGetTo 	= MOVIE_INFO_GET_TO_LOCAL;

	/**
	 * Every string field starts as "" (counts as "0") so that the getters' isEmpty checks and
	 * concatenations never meet null before parse runs.
	 */
	private String		mPageUrl		= "";
	private String		mMovieUrl		= "";
	private String		mMovieTime		= "";
	private String		mMovieWidth		= "";
	private String		mMovieHeight	= "";
	private String		mMovieBitrate	= "";
	private String		mAudioBitrate	= "";
	private String		mImgExt			= "";
	private String		mImgSmallUrl	= "";
	private String		mImgBigUrl		= "";	
	private String		mTitle			= "";
	private String		mNumber			= "";
	private String		mSubTitle		= "";
	private String		mAuthor			= "";
	private String		mAuthorTag		= "";
	private String		mAuthorComment	= "";
	private String		mUserTag		= "";
	private String		mUserComment	= "";
	private String		mTotalViewCnt	= "0";
	private String		mCommentCnt		= "0";
	private String		mMylistCnt		= "0";
	private String		mAddDate		= "";
	private String		mCommentDate	= "";
	private String		mIsDelete		= "";
	private String		mDeleteReason	= "";

	private String						mMovieId;
	private String						mUrl;
	private String						mPath;
	/**
	 * Created lazily by parse and cleared on each later parse; null until then, which
	 * getSourceInfoSize reports as 0.
	 */
	private List<SourceInfo>		mSourceInfos		= null;

	private EventListener				mEventListener		= null;

	public MovieInfoLoader_anitube(String url , String path){
		Pattern			p;
		Matcher			m;

		// A URL of the form .../video/1234/name matches the non-greedy pattern up to the first
		// slash after the id; stripping the prefix and the slash leaves "1234".
		p				= 
			Pattern.compile( "http://www.anitube.se/video/.*?/" );
		m				= p.matcher( url );
		if( m.find() ){
			mMovieId	= m.group();
			mMovieId	= mMovieId.replace( "http://www.anitube.se/video/" , "" );
			mMovieId	= mMovieId.replace( "/" , "" );
			mMovieInfoGetTo = MOVIE_INFO_GET_TO_SERVER;
		}
		mUrl		= url;
		mPath		= path;
	}
	
	/**
	 * URLを更新する
	 * @param url
	 */
	@Override
	public void setUrl(String url)
	{
		mUrl = url;
	}

	@Override
	public String getMovieId() {
		return mMovieId;
	}	

	@Override
	public String getPageUrl() {
		return TextUtils.isEmpty( mPageUrl ) ? "unknow" : mPageUrl;
	}

	@Override
	public String getMovieUrl() {
		return TextUtils.isEmpty( mMovieUrl ) ? "unknow" : mMovieUrl;
	}

	@Override
	public String getImgExt() {
		return mImgExt;
	}

	@Override
	public String getImgUrl() {
		// Prefers the small thumbnail, falls back to the big one, and returns "" rather than
		// "unknow" when neither is set.
		return ( !TextUtils.isEmpty( mImgSmallUrl ) ? mImgSmallUrl :
				 ( !TextUtils.isEmpty( mImgBigUrl ) ? mImgBigUrl : "" ) );
	}

	@Override
	public String getMovieTime() {
		return TextUtils.isEmpty( mMovieTime ) ? "unknow" : mMovieTime;
	}

	@Override
	public String getMovieSize() {
		return ( TextUtils.isEmpty( mMovieWidth ) ? "unknow" :
			 ( TextUtils.isEmpty( mMovieHeight ) ? "unknow" :
			 		mMovieWidth + "×" + mMovieHeight ) );
	}

	@Override
	public String getMovieBitrate() {
		String		bitrate;
		
		bitrate		= "";
		if( !TextUtils.isEmpty( mMovieBitrate ) ){
			bitrate += mMovieBitrate + "kbps";
		}
		
		return bitrate;
	}

	@Override
	public String getAudioBitrate() {
		String		bitrate;
		
		bitrate		= "";
		// The audio value is appended only when it is purely digits, so "128" becomes "128kbps"
		// while a non-numeric value yields "".
		if( !TextUtils.isEmpty( mAudioBitrate ) && TextUtils.isDigitsOnly( mAudioBitrate ) ){
			bitrate += mAudioBitrate + "kbps";
		}
		
		return bitrate;		
	}

	@Override
	public String getTitle() {
		if( TextUtils.isEmpty( mTitle ) ){
			return "unknow";
		}
		else{
			// Joins title, number and subtitle with single spaces, skipping empty parts; for
			// example "Show", "02" and "" give "Show 02" before file-name encoding.
			String title = mTitle;
			
			if( !TextUtils.isEmpty(mNumber) ){
				title += " " + mNumber;
			}
			if( !TextUtils.isEmpty(mSubTitle) ){
				title += " " + mSubTitle;
			}			
			return FileUtil.fileNameEncode(title);
		}
	}

	@Override
	public String getFilePath( String Dir ) {
		if( TextUtils.isEmpty( mTitle ) ){
			return "unknow";
		} else{
			String title = mTitle;	
			String filePath="";
			if( !TextUtils.isEmpty(mNumber) ){
				title += " " + mNumber;
			}
			if( !TextUtils.isEmpty(mSubTitle) ){
				title += " " + mSubTitle;
			}
			filePath = Dir + "/" + FileUtil.fileNameEncode(title);
			final int MAX_LENGTH=100; //タイトル部分の最大での長さ
	        // Caps the title part at 100 characters, keeping 4 for the extension: with a
	        // 10-character Dir, any path of 106 or more characters is cut to exactly 106.
	        if (filePath.length()+4 >= Dir.length()+MAX_LENGTH){
	        	filePath =filePath.substring(0,Dir.length() + MAX_LENGTH - 4); //拡張子分
	        }				
			return filePath;
		}
	}

	@Override
	public String getAuthor() {
		return mAuthor;
	}

	@Override
	public String getAuthorTag() {
		return mAuthorTag;
	}

	@Override
	public String getAuthorComment() {
		return mAuthorComment;
	}

	@Override
	public String getUserTag() {
		return mUserTag;
	}

	@Override
	public String getUserComment() {
		return mUserComment;
	}

	@Override
	public String getViewCnt() {
		return mTotalViewCnt;
	}

	@Override
	public String getCommentCnt() {
		return mCommentCnt;
	}

	@Override
	public String getMylistCnt() {
		return mMylistCnt;
	}

	@Override
	public String getAddDate() {
		return mAddDate;
	}

	@Override
	public String getCommentDate() {
		return mCommentDate;
	}

	@Override
	public Boolean isDelete() {
		// Any non-empty value means deleted; the flag's content is not examined.
		return TextUtils.isEmpty( mIsDelete ) ? false : true;
	}

	@Override
	public String getDeleteReason() {
		return mDeleteReason;
	}

	@Override
	public List<SourceInfo> getSourceInfo() {
		return mSourceInfos;
	}

	@Override
	public int getSourceInfoSize() {
		return mSourceInfos == null ? 0 : mSourceInfos.size();
	}

	@Override
	public int getMovieInfoGetTo() {
		return mMovieInfoGetTo;
	}

	private void parse(String body) {
		String		str;
		Pattern		p;
		Matcher		m;

		// Reuses one list across parses, so a second load replaces the source entries instead of
		// adding to them; other fields are only overwritten when their pattern matches and
		// otherwise keep earlier values.
		if( mSourceInfos == null ){
			mSourceInfos = new ArrayList<SourceInfo>();
		}
		else{
			mSourceInfos.clear();
		}		
		
		try{
			// HTML entities are decoded first, so every pattern below matches literal characters
			// rather than escaped ones.
			str	= Util.convertHtmlEscapedCharacter(body);

			// The canonical link tag overrides any id taken from the constructor, using the same
			// prefix-and-slash stripping.
			p= Pattern.compile( "<link rel=\"canonical\" href=\"http://www.anitube.se/video/.*?/" );
			m = p.matcher(str);
			if( m.find() ){
				mMovieId	= m.group();
				mMovieId	= mMovieId.replace( "<link rel=\"canonical\" href=\"http://www.anitube.se/video/" , "" );
				mMovieId	= mMovieId.replace( "/" , "" );
			}
			
			//タイトル取得
			p = Pattern.compile("<h1 class=\"mainBoxHeader\">.*?</h1>");
			m = p.matcher(str);
			if (m.find()) {
				mTitle = m.group();
				mTitle = mTitle.replace("<h1 class=\"mainBoxHeader\">", "");
				mTitle = mTitle.replace("</h1>", "");
			}					
			
			//アップロード日時
			p = Pattern.compile("Adicionado: <span class=\"textGlow\">.*?</span>");
			m = p.matcher(str);
			if (m.find()) {
				mAddDate = m.group();
				mAddDate = mAddDate.replace("Adicionado: <span class=\"textGlow\">", "");
				mAddDate = mAddDate.replace("</span>", "");
			}
			
			//再生時間
			p = Pattern.compile("Duraçao: <span class=\"textGlow\">.*?</span>");
			m = p.matcher(str);
			if (m.find()) {
				mMovieTime = m.group();
				mMovieTime = mMovieTime.replace("Duraçao: <span class=\"textGlow\">", "");
				mMovieTime = mMovieTime.replace("</span>", "");
			}			
			
			//動画url 1
			p = Pattern.compile("\\?key=.*?'");
			m = p.matcher(str);
			if (m.find()) {
				SourceInfo		sourceInfo;
				String key="";

				key = m.group();
				key = key.replace("?key=", "");
				key = key.replace("'", "");
				sourceInfo = new SourceInfo();
				sourceInfo.movieUrl = "http://www.anitube.se/nuevo/config.php?key=" + key ;
				mSourceInfos.add(sourceInfo);			
			}
			else{
				//動画url  予備
				p = Pattern.compile("src=\".*?\"");
				m = p.matcher(str);
				while (m.find()) 
				{
				    
					String key = m.group();
					key = key.replace("src=", "");
					key = key.replace("\"", "");
					if(key.contains("config."))
					{
						
						SourceInfo		sourceInfo;
						sourceInfo = new SourceInfo();
						sourceInfo.movieUrl = key ;
						mSourceInfos.add(sourceInfo);							
						break;
					}
				}				
								
			}	
				
			// 投稿者
			p = Pattern.compile("Enviar Mensagem para.*?</a>");
			m = p.matcher(str);
			if( m.find() ){
				mAuthor = m.group();
				mAuthor = mAuthor.replace( "Enviar Mensagem para" , "" );
				mAuthor = mAuthor.replace( "</a>" , "" );
			}
			else{
				// When no author link is found, a fixed placeholder name is stored so the author
				// field is never left as "".
				mAuthor = "非公開";
			}			
			
			// 再生数
			p = Pattern.compile("Visualizaçoes: <span class=\"textGlow\">.*?</span>");
			m = p.matcher(str);
			if (m.find()) {
				mTotalViewCnt = m.group();
				mTotalViewCnt = mTotalViewCnt.replace("Visualizaçoes: <span class=\"textGlow\">", "");
				mTotalViewCnt = mTotalViewCnt.replace("</span>", "");
			}					

		}	
		
		
		catch( Exception e ) {
			// Any exception here stops parsing midway, leaving fields set so far in place; the
			// caller still gets true from createDataFromXml.
			e.printStackTrace();
		}
	}
	
    @Override
    protected HttpUriRequest createRequest()
    {
        HttpGet httpRequest = null;
 
        // Only URLs starting with "http" get a request; anything else returns null to the base
        // class.
        if (mUrl.startsWith("http") || mUrl.startsWith("https"))
        {
            httpRequest = new HttpGet(mUrl);
        	//PC Firefox
            httpRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1; rv:30.0) Gecko/20100101 Firefox/32.0"); 
            httpRequest.addHeader("Connection", "keep-alive");             
        }

        return httpRequest;
    }
    

    @Override
    public InputStream readLocalXml() throws FileNotFoundException
    {
    	// Strips the file scheme so the remainder can be opened as a plain filesystem path; this
    	// rewrites mUrl itself.
    	if (mUrl.startsWith("file://"))
    		{
    		mUrl = mUrl.replace("file://", "");		
    		}
    		FileInputStream is = new FileInputStream(mUrl);
    		
    		return is;
    }   

    @Override
    public void writeLocalXml( String filePath , String xmlBody ){
    	try {
    		// 事前準備
    		File file = new File( filePath );

    		
    		// ファイル生成
    		FileUtil.writeFile( file.getPath(), xmlBody );
    		// The saved page file is scheduled for removal when the JVM exits.
    		file.deleteOnExit();
    	}
    	catch (IOException e) {
    		e.printStackTrace();
    	}
    }
     
 
    @Override
    protected boolean createDataFromXml(String xmlBody)
    {
    	// The file is named after the movie id, which is set whenever this mode is active because
    	// both come from the same constructor match.
    	if( mMovieInfoGetTo == MOVIE_INFO_GET_TO_SERVER ){
    		String xmlPath = mPath + "/" + mMovieId + ".hdp" ;
    		writeLocalXml( xmlPath , xmlBody );
    	}
    	
    	// Parsing always runs and always reports success, whether or not the page held any of the
    	// expected markup.
    	parse(xmlBody);
    	return true;
    }
    
    @Override
    protected void dispatchOnFinished()
    {
        // Without a registered listener, completion and error notifications are dropped silently.
        if (mEventListener != null)
        	mEventListener.onFinished(this);
    }

    @Override
    protected void dispatchOnOccurredError(String errorMessage)
    {
        if (mEventListener != null)
        	mEventListener.onOccurredError(this, errorMessage);
    }

    @Override
    protected void dispatchOnMoved(String location)
    {
    }


    @Override
    protected boolean readAndCreateData(InputStream inDownload) throws IOException
    {
        // The body is decoded as text by the base class before parsing; saving and parsing both
        // use this same string.
        String xmlBody = readEntityAndDecode(inDownload);
        
        return createDataFromXml(xmlBody);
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
	public void setCookie(CookieStore cookieStore) {
		// Cookies are delegated to the base class's store, so requests made after this call use
		// them.
		setCookieStore(cookieStore);
		
	}

	@Override
	public CookieStore getCookie() {
		return getCookieStore();
	}	


}
