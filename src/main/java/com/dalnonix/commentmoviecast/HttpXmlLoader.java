/*
 * Abstract loader that gets a document over HTTP, or from a local stream when createRequest
 * returns null, hands it to the subclass's readAndCreateData, and reports through the dispatch
 * methods. run creates a gzip-aware client and calls loadMain in a loop. loadMain returns true
 * only to ask for a retry after a network failure, and each retry gets a new client carrying the
 * saved cookies. Subclasses supply the request, the local stream, the parse-error text and the
 * parsing itself.
 */
package com.dalnonix.commentmoviecast;

import android.os.Handler;
import android.text.TextUtils;

import com.dalnonix.commentmoviecast.util.FileUtil;
import com.dalnonix.commentmoviecast.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public abstract class HttpXmlLoader extends XmlLoader {
	
    /** 入力のストリームを処理中か否かをストリームの参照で持ちます。（クローズする際の排他制御のために） */
	private AtomicReference<InputStream> mInDownload = new AtomicReference<InputStream>();
	/**
	 * Cookies from the last successful response, or whatever was passed to setCookieStore; each
	 * new client in run gets this store.
	 */
	private CookieStore mCookieStore = null;
	private DefaultHttpClient mHttpClient;
	/**
	 * Set by the fallback shutdown thread and polled, under mWaitObj, by shutdownNetwork.
	 */
	private boolean mShutdown = false;
	private Object mWaitObj = new Object();
	
	/**
	 * コンストラクタ
	 * @param handler ハンドラーオブジェクト
	 */
	protected HttpXmlLoader(Handler handler){
		super(handler);
	}
	
	/**
	 * コンストラクタ
	 */
	protected HttpXmlLoader(){
		super();
	}

	protected abstract void writeLocalXml(String storeFilePath, String entityStr);
	protected abstract HttpUriRequest  createRequest();
	protected abstract InputStream readLocalXml() throws FileNotFoundException;
	protected abstract String getXmlParseErrorString();
	
	@Override
	public void run(){
		// クッキーストアを設定
		DefaultHttpClient httpclient = createHttpClient();
		mHttpClient = httpclient;
		// The fresh client's cookies are cleared first; a saved store, when present, then replaces
		// the client's store entirely.
		httpclient.getCookieStore().clear(); 
		if(mCookieStore != null){
			httpclient.setCookieStore(mCookieStore);
		}
		// The retry budget starts full for each run call.
		mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
		while(!mIsFinish){
			if(loadMain()){
				if(!mIsFinish){
					// ネットワークエラーの場合はリトライさせる。
					httpclient = createHttpClient();
					if(mCookieStore != null){
						httpclient.setCookieStore(mCookieStore);
					}
					mHttpClient = httpclient;
				}else{
					break;
				}
			}else{
				break;
			}
		}
	}
	
	/**
	 * Returns true only when a network-type exception struck and retry budget remains. Every other
	 * path returns false after dispatching a finish, an error or a redirect. With a budget of 2,
	 * failures 1 and 2 each wait and retry, and failure 3 dispatches the error.
	 */
	private boolean loadMain(){
		DefaultHttpClient httpclient = mHttpClient;
		HttpEntity entity = null;
		InputStream inDownload = null;
		try {
			HttpUriRequest httpReq = createRequest();
			if(httpReq != null){
				// ネットワークへのアクセスの場合
				HttpResponse response = HttpManager.executeWrapper(httpclient, httpReq);
				StatusLine statusLine = response.getStatusLine();
				// Any response, even an error status, refills the budget, so it only counts
				// failures that follow each other with no response in between.
				mNetworkIORetryCount = NETWORK_IO_RETRY_COUNT;
		        int statusCode = statusLine.getStatusCode();
		        boolean result = false;
		        
		        if(statusCode == HttpStatus.SC_OK){
		            entity = response.getEntity();
		            // A 200 response with no entity passes a null stream to readAndCreateData.
		            inDownload = entity != null ? entity.getContent() : null;
	            	mInDownload.set(inDownload);
	            	result = readAndCreateData(inDownload);
	            	
	            	if(result){
	            		// Cookies are kept only after the body has been parsed successfully.
	            		mCookieStore = httpclient.getCookieStore();
	
		            	dispatchOnFinished();
	            	}else{
	        			dispatchOnOccurredError(getXmlParseErrorString());
	            	}
		        }else{
		        	Header value = response.getFirstHeader("Location");
		        	if(value != null && !TextUtils.isEmpty(value.getValue())){
		        		dispatchOnMoved(value.getValue());
		        	}else{
	            		// For example, a 404 with no Location header becomes "HTTP Status Code:
	            		// 404".
	            		String errorMessage = "HTTP Status Code: "+statusCode;
	        			dispatchOnOccurredError(errorMessage);
		        	}
		        }
			}else{
				// ローカルファイルの場合
				inDownload = readLocalXml();
				if(inDownload != null){
	            	mInDownload.set(inDownload);
	            	boolean result = readAndCreateData(inDownload);
	            	if(result){
	            		dispatchOnFinished();
	            	}else{
	            		dispatchOnOccurredError(getXmlParseErrorString());
	            	}
				}else{
					String errorMessage = "Read File Error!";
	            	dispatchOnOccurredError(errorMessage);
				}
			}
		} catch (FileNotFoundException e) {
			String errorMessage = e.toString();
			dispatchOnOccurredError(errorMessage);
			return false;
		} catch (UnsupportedEncodingException e) {
			String errorMessage = e.toString();
			dispatchOnOccurredError(errorMessage);
		} catch (ClientProtocolException e) {
			String errorMessage = e.toString();
			mNetworkIORetryCount--;
			if(mNetworkIORetryCount >= 0){
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(errorMessage);
		} catch (IOException e) {
			String errorMessage = e.toString();
			mNetworkIORetryCount--;
			if(mNetworkIORetryCount >= 0){
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(errorMessage);
		} catch (IllegalStateException e) {
			String errorMessage = e.toString();
			mNetworkIORetryCount--;
			if(mNetworkIORetryCount >= 0){
				waitForNetworkError();
				return true;
			}
			dispatchOnOccurredError(errorMessage);
		} finally{
			// Runs on every path, including a retry, so the connection manager is shut down after
			// each attempt.
			if(entity != null){
				try {
					entity.consumeContent();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			shutdownNetwork();
			// ストリームをクローズ
	        if(inDownload != null && mInDownload.getAndSet(null) != null){
	        	FileUtil.closeIgnoreException(inDownload);
	        }
		}
		
		// 終了
		return false;
	}
	
	/**
	 * ネットワークの終了処理を行います。
	 * 失敗した場合は個別のスレッドを動かして停止させています。
	 */
	@Override
	protected void shutdownNetwork(){
		// If the normal shutdown throws, a separate thread retries it. The caller then waits for
		// that thread's notify for up to ten 100 ms intervals, or until mShutdown is set.
		if(mHttpClient != null){
			try{
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}catch(Exception e){
				// wait releases mWaitObj, which is why the helper thread can take the same lock to
				// call notifyAll.
				synchronized(mWaitObj){
					new Thread(new Runnable(){
						@Override
						public void run() {
							try{
								mHttpClient.getConnectionManager().shutdown();
							}finally{
								mHttpClient = null;
								mShutdown = true;
								synchronized(mWaitObj){
									mWaitObj.notifyAll();	
								}
							}
						}
					}).start();
					// 停止の完了を最大で約1秒待つ
					for(int cnt = 0; cnt < 10 && !mShutdown; cnt++){
						try {
							mWaitObj.wait(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Cookieを取得します。
	 */
	@Override
	protected CookieStore getCookieStore(){
		return mCookieStore;
	}
	
	/**
	 * Cookieを設定します。
	 * @param cookie
	 */
	@Override
	protected void setCookieStore(CookieStore cookie){
		mCookieStore = cookie;
	}
	
    /**
     * gzip圧縮に対応するように設定したHTTPクライアントを生成します。 
     * @return
     */
    private DefaultHttpClient createHttpClient(){
        DefaultHttpClient client = Util.createHttpClient();
        // Asks for gzip only when the request has no Accept-Encoding header already, so a header
        // set by createRequest is kept.
        client.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(final HttpRequest request, final HttpContext context) 
                    throws HttpException, IOException {
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
 
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response, final HttpContext context) 
                    throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                if(entity == null ) {
                    return;
                }
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        // The entity is wrapped when any element of Content-Encoding is named
                        // gzip, case-insensitively.
                        if("gzip".equalsIgnoreCase(codec.getName())) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity())); 
                        }
                    }
                }
            }
        });
        return client;
    }

    /**
     * 圧縮解凍を行うときに利用するエンコーダクラス
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException {
            InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // -1 means the length is unknown, since the decompressed size cannot be read from the
            // compressed entity's length.
            return -1;
        }
    }
    
	/**
	 * HTTPクライアントを取得します。
	 * @return
	 */
	public DefaultHttpClient getHttpClient() {
		// Null after shutdownNetwork has succeeded and before run or a retry creates a new client.
		return mHttpClient;
	}

	/**
	 * HTTPクライアントを設定します。
	 * @param httpClient
	 */
	public void setHttpClient(DefaultHttpClient httpClient) {
		this.mHttpClient = httpClient;
	}
}
