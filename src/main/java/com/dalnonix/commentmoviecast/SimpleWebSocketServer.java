package com.dalnonix.commentmoviecast;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

/**
 * WebSocket server the receivers' pages connect to. It only pushes commands to them; what they
 * send is ignored.
 */
public class SimpleWebSocketServer extends WebSocketServer {

	private final CountDownLatch mStarted = new CountDownLatch(1);
	private volatile Exception mStartError;

	public SimpleWebSocketServer(InetSocketAddress address) {
		super(address);
		// Lets a restart bind the same port again while the old socket is still in TIME_WAIT.
		setReuseAddr(true);
	}

	/**
	 * Returns once the port is bound; throws when the bind failed, e.g. the port is in use.
	 */
	@Override
	public void start() {
		super.start();
		try {
			mStarted.await();
		} catch ( InterruptedException e ) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		if ( mStartError != null ) {
			throw new IllegalStateException(mStartError);
		}
	}

	/**
	 * Sends the text to every open connection. Returns false when none is open.
	 */
	public boolean sendToAll(String text) {
		boolean sent = false;
		for ( WebSocket conn : getConnections() ) {
			if ( !conn.isOpen() ) continue;
			try {
				conn.send(text);
				sent = true;
			} catch ( WebsocketNotConnectedException e ) {
				// Closed after the isOpen() check.
			}
		}
		return sent;
	}

	/**
	 * True while at least one receiver is connected.
	 */
	public boolean isEnabledSockets() {
		for ( WebSocket conn : getConnections() ) {
			if ( conn.isOpen() ) return true;
		}
		return false;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}
	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}
	@Override
	public void onMessage(WebSocket conn, String message) {
	}
	/**
	 * conn is null when the server itself failed, e.g. the port could not be bound.
	 */
	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
		if ( conn == null && mStarted.getCount() > 0 ) {
			mStartError = ex;
			mStarted.countDown();
		}
	}
	@Override
	public void onStart() {
		mStarted.countDown();
	}
}
