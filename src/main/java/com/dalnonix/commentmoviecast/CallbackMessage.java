package com.dalnonix.commentmoviecast;

/**
 * Callback handed to XmlLoaderInterface.finishAsync, told once the loader has stopped.
 */
public interface CallbackMessage<S, E> {
	void sendMessageSuccess(S result);
}
