/*
 * Sends one HTTP request whose response is read as a JSON array, which the error text calls a peer
 * list. Callers set the public fields and then run it. A failure reaches callbackError as a
 * NETWORK PeerError. Otherwise callbackSuccess gets the array. All fields are then cleared, so the
 * instance is used once.
 */
package io.zenlevik.Peer;

import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONArray;

class RunnableListing implements Runnable {
	private static final String TAG = RunnableListing.class.getSimpleName();
	
	public OnCallback callbackSuccess;
	public OnCallback callbackError;
	public AsyncHttpRequest request;
	public PeerOption option;
	
	@Override
	public void run() {
		// Without a request or a success callback nothing is sent and no callback fires.
		if(null == request || null == callbackSuccess){
			return;
		}
		// The request runs asynchronously, so run() returns before onCompleted is called.
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		client.executeJSONArray(request, new AsyncHttpClient.JSONArrayCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, JSONArray result) {
				// On failure only the error callback fires; the success callback below runs only
				// without an exception.
				if(null != e && null != callbackError){
					// The message is the fixed text, a newline and the exception's simple class
					// name, for example "...failed.\nTimeoutException".
					StringBuilder sbMsg = new StringBuilder();
					sbMsg.append("Retrieve Peer list is failed.");
					sbMsg.append("\n");
					Class<?> cls = e.getClass();
					if(null != cls){
						sbMsg.append(cls.getSimpleName());
					}
					
					PeerError error = new PeerError();
					error.type = PeerError.PeerErrorEnum.NETWORK;
					error.message = sbMsg.toString();
					error.exception = e;

					callbackError.onCallback(error);
				}
				// A null or empty result skips the logging loop.
				if(null == result || 0 >= result.length()){
					// do nothing
				}
				else{
					for (int i = 0; i < result.length(); i++) {
						String strValue = "";
						try {
							// If an element cannot be read as a string, an empty string is logged
							// for it.
							strValue = result.getString(i);
						}
						catch (Exception exp) {
							exp.printStackTrace();
						}

						if(null != option && null != option.debug){
							// Elements are logged only when debug is ALL_LOGS.
							if(Peer.DebugLevelEnum.ALL_LOGS.ordinal() == option.debug.ordinal()){
								Log.d(TAG, strValue);
							}
						}
					}
				}

				// With no exception this also runs for a null or empty result, and passes that
				// result unchanged.
				if(null != callbackSuccess && null == e) {
					callbackSuccess.onCallback(result);
				}
				// With the fields cleared, a second run() returns at the guard at the top.
				callbackSuccess = null;
				callbackError = null;
				request = null;
				option = null;
			}
		});
	}
}
