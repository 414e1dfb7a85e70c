/*
 * Defines the contract for a loader that fetches one video page and exposes its metadata, deletion
 * status and playable sources. Callers register an EventListener, start the load, and after
 * onFinished read the getters. SourceInfo holds one candidate source as public fields, and
 * getDetail turns its size and memo into a label.
 */
package com.dalnonix.commentmoviecast;

import android.text.TextUtils;

import java.util.List;

public interface MovieInfoLoaderInterface extends XmlLoaderInterface {
    /**
     * Possible values of getMovieInfoGetTo(), telling whether information came from the server or
     * from local data.
     */
    public static final int MOVIE_INFO_GET_TO_SERVER = 0;
    public static final int MOVIE_INFO_GET_TO_LOCAL = 1;
    
    /**
     * Parse-mode constants for the markup a loader reads: HTML or XML.
     */
    public static final int PARSE_TYPE_HTML = 0;
    public static final int PARSE_TYPE_XML = 1;

    public int getMovieInfoGetTo();
    /**
     * Returns a Boolean object rather than a primitive, so a null result would throw when unboxed
     * in an if.
     */
    public Boolean isDelete();
    public String getDeleteReason();
    public String getTitle();
    public String getMovieId();
    public String getAuthor();
    public String getImgUrl();
    public String getImgExt();
    public String getAddDate();
    public String getMovieUrl();
    public String getPageUrl();
    public String getMovieSize();
    public String getMovieTime();
    public String getMovieBitrate();
    public String getAudioBitrate();
    public String getAuthorTag();
    public String getUserTag();
    public String getAuthorComment();
    public String getUserComment();
    public String getCommentCnt();
    public String getCommentDate();
    public String getViewCnt();
    public String getMylistCnt();
    /**
     * Size of getSourceInfo(); the activity sizes its chooser array with it and treats 0 as "no
     * source".
     */
    public int getSourceInfoSize();
    public List<SourceInfo> getSourceInfo();

    /**
     * Passing null detaches the listener, as the activity does in onDestroy.
     */
    public void setEventListener(EventListener event_listener);
    public void setUrl(String url);
    public String getFilePath(String mode);

    /**
     * Exactly one of the two callbacks reports the outcome of a load.
     */
    public interface EventListener {
        public void onFinished(MovieInfoLoaderInterface movie_info_loader);
        public void onOccurredError(MovieInfoLoaderInterface movie_info_loader, String error_message);
    }

    /**
     * Public mutable fields; movieUrl is what the activity matches and resolves.
     */
    public class SourceInfo {
        public String sourceId;
        public String movieUrl;
        public String movieTime;
        public String movieWidth;
        public String movieHeight;
        public String movieBitrate;
        public String audioBitrate;
        public String memo;
        public String addDate;
        public String pageUrl;
        
        public String getDetail() {
            String detail;
            // Both width and height must be non-empty; otherwise the label is "0×0".
            if (!TextUtils.isEmpty(movieWidth) && !TextUtils.isEmpty(movieHeight)) {
                detail = movieWidth + "×" + movieHeight;
            }
            else {
                detail = "0×0";
            }
            // A memo is appended in brackets, for example width "640", height "360" and memo "low"
            // give "640×360 (low)".
            if (!TextUtils.isEmpty(memo)) {
                detail += " (" + memo + ")";
            }
            // Trimmed so that spaces in the width or memo do not reach the ends of the label.
            return detail.trim();
        }

        /**
         * memo is trimmed without a null check, so a null memo throws NullPointerException.
         */
        public String getMemo() {
            return memo.trim();
        }
    }
}
