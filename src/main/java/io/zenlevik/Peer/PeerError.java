/*
 * Carries a PeerErrorEnum type, a message and an optional cause; until a caller sets them they
 * hold NO_ERROR, an empty string and null.
 */
package io.zenlevik.Peer;

public class PeerError extends java.lang.Error
{
	public enum PeerErrorEnum {
		NO_ERROR,
		BROWSER_INCOMPATIBLE,
		DISCONNECTED,
		INVALID_ID,
		INVALID_KEY,
		NETWORK,
		PEER_UNAVAILABLE,
		SSL_UNAVAILABLE,
		SERVER_ERROR,
		SOCKET_ERROR,
		SOCKET_CLOSED,
		UNAVAILABLE_ID,
		WEBRTC
	};

	public PeerErrorEnum type = PeerErrorEnum.NO_ERROR;
	public String message = "";
	public Exception exception = null;
}
