package com.dalnonix.commentmoviecast;

import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

/**
 * Serves the movie folder as web pages. Folders ("/" and "PATH/?dir") are listed, "PATH" shows a
 * player for "PATH.mp4", and "/site" shows a player for the movie handed to
 * WebServerService.setIntent(). Every page is a receiver: its script follows the commands sent
 * through SimpleWebSocketServer.sendToAll(). Everything else, the .mp4 files included, is served
 * by the base class.
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer {

	private volatile boolean mMuteOn = false;
	private volatile boolean mCommentOn = true;

	public SimpleWebServer(String host, int port, List<File> rootDirs, boolean quiet, SharedPreferences prefs) {
		super(host, port, rootDirs, quiet);
	}
	/**
	 * Player pages served from now on start muted.
	 */
	public void setMuteOn(boolean isMuteOn) {
		mMuteOn = isMuteOn;
	}
	/**
	 * Player pages served from now on start with the comment layer shown.
	 */
	public void setCommentOn(boolean isCommentOn) {
		mCommentOn = isCommentOn;
	}

	@Override
	public Response serve(IHTTPSession session) {
		// NanoHTTPD hands over the path already decoded, without the query string.
		String uri = session.getUri();
		if ( ("/" + uri + "/").contains("/../") ) {
			return getForbiddenResponse("Won't serve ../ for security reasons.");
		}
		if ( uri.equals("/site") ) {
			Intent intent = WebServerService.getIntent();
			if ( intent == null || intent.getDataString() == null ) {
				return getNotFoundResponse();
			}
			String name = intent.getStringExtra("movie_name");
			return player(name != null ? name : "", intent.getDataString());
		}
		File root = rootDirs.get(0);
		// getQueryParameterString() is not used: NanoHTTPD 2.3.1 keeps the previous request's
		// value on a keep-alive connection when the next one has no query.
		if ( uri.equals("/") || session.getParameters().containsKey("dir") ) {
			File dir = new File(root, uri);
			return dir.isDirectory() ? listing(uri.endsWith("/") ? uri : uri + "/", dir) : getNotFoundResponse();
		}
		if ( !uri.endsWith("/") && new File(root, uri + ".mp4").isFile() ) {
			return player(uri.substring(uri.lastIndexOf('/') + 1), encodePath(uri) + ".mp4");
		}
		return super.serve(session);
	}

	/**
	 * Lists the subfolders as "PATH/NAME/?dir" and the .mp4 files as "PATH/NAME" without ".mp4",
	 * sorted by name. path starts and ends with "/".
	 */
	private Response listing(String path, File dir) {
		File[] files = dir.listFiles();
		if ( files == null ) files = new File[0];
		Arrays.sort(files);
		StringBuilder body = new StringBuilder("<h1>").append(escape(path)).append("</h1>\n<ul>\n");
		for ( File f : files ) {
			String name = f.getName();
			String href;
			if ( f.isDirectory() ) {
				href = encodePath(path + name) + "/?dir";
				name += "/";
			} else if ( name.endsWith(".mp4") ) {
				name = name.substring(0, name.length() - 4);
				href = encodePath(path + name);
			} else {
				continue;
			}
			body.append("<li><a href=\"").append(escape(href)).append("\">").append(escape(name)).append("</a></li>\n");
		}
		body.append("</ul>");
		return page(path, body.toString());
	}

	/**
	 * A page with a &lt;video&gt; playing src, and the comment layer over it.
	 */
	private Response player(String title, String src) {
		String body = "<div style=\"position:relative\">\n"
			+ "<video id=\"video\" src=\"" + escape(src) + "\" controls autoplay" + (mMuteOn ? " muted" : "")
			+ " style=\"width:100%\"></video>\n"
			+ "<div id=\"comment\" style=\"position:absolute;top:0;left:0;right:0;bottom:0;pointer-events:none"
			+ (mCommentOn ? "" : ";display:none") + "\"></div>\n"
			+ "</div>";
		return page(title, body);
	}

	/**
	 * Wraps body in the common page, whose script connects to the WebSocket server on the port it
	 * was started on, and follows its commands.
	 */
	private Response page(String title, String body) {
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\">\n"
			+ "<title>" + escape(title) + "</title>\n"
			+ "<script>\n"
			+ "var ws = new WebSocket('ws://' + location.hostname + ':" + WebServerService.getPortNo_ws() + "');\n"
			+ "ws.onmessage = function(e) {\n"
			+ "\tvar m = String(e.data), v = document.getElementById('video'), c = document.getElementById('comment');\n"
			+ "\tif (m.indexOf('http') == 0) location.href = m;\n"
			+ "\telse if (m == 'go_to_list') location.href = '/';\n"
			+ "\telse if (m == 'comment_on' || m == 'comment_off') { if (c) c.style.display = m == 'comment_on' ? '' : 'none'; }\n"
			+ "\telse if (!v) return;\n"
			+ "\telse if (m == 'play') v.play();\n"
			+ "\telse if (m == 'pause') v.pause();\n"
			+ "\telse if (m == 'stop') { v.pause(); v.currentTime = 0; }\n"
			+ "\telse if (m == 'rew') v.currentTime = Math.max(0, v.currentTime - 10);\n"
			+ "\telse if (m == 'ff') v.currentTime += 10;\n"
			+ "\telse if (m.indexOf('seek:') == 0) v.currentTime = Number(m.substring(5));\n"
			+ "\telse if (m == 'volume_up') v.volume = Math.min(1, v.volume + 0.1);\n"
			+ "\telse if (m == 'volume_down') v.volume = Math.max(0, v.volume - 0.1);\n"
			+ "\telse if (m == 'volume_mute_on') v.muted = true;\n"
			+ "\telse if (m == 'volume_mute_off') v.muted = false;\n"
			+ "};\n"
			+ "</script></head>\n<body>\n" + body + "\n</body></html>\n";
		return newFixedLengthResponse(Response.Status.OK, MIME_HTML + "; charset=UTF-8", html);
	}

	/**
	 * URL-encodes each segment of a path, keeping the "/" between them.
	 */
	private static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		String[] segments = path.split("/", -1);
		for ( int i = 0; i < segments.length; i++ ) {
			if ( i > 0 ) sb.append('/');
			try {
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			} catch ( UnsupportedEncodingException e ) {
				throw new AssertionError(e);
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
