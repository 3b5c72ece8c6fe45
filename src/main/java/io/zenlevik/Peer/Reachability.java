/*
 * Watches network changes and probes whether one host and port can be reached, keeping the results
 * on one shared static instance. registerReachability stores the host, port and listener and
 * registers a receiver for connectivity broadcasts, replacing any earlier receiver. Each broadcast
 * refreshes isConnected, then starts a thread that resolves the host name and tries a TCP connect.
 * The thread writes isResolved, isReachable and exception and then calls the listener with the
 * instance. unregisterReachability unregisters the receiver and drops the instance, so the next
 * registration builds a fresh one.
 */
package io.zenlevik.Peer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class Reachability {
	private static final String TAG = Reachability.class.getSimpleName();

	/**
	 * Shared by every caller; a second registration reuses it, so results from earlier probes
	 * remain until they are overwritten.
	 */
	public static Reachability reachability = null;
	/**
	 * The Context the current receiver was registered with; unregistering has to go through this
	 * same Context.
	 */
	private static Context _context;
	private BroadcastReceiver receiver = null;

	// public members
	public boolean isConnected;
	public boolean isResolved;
	public boolean isReachable;
	public Exception exception;
	/**
	 * True while a receiver is registered; it keeps registerReachability from unregistering a
	 * receiver that was never registered.
	 */
	public boolean isReceiving;
	public String hostname;
	public Integer port;
	private OnCallback listener = null;

	// functions
	public static boolean registerReachability(Context context, String strHost, int iPort, OnCallback listener) {
		if(null == reachability){
			reachability = new Reachability();
		}
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The earlier receiver is unregistered from the Context it was registered with.
		if(reachability.isReceiving){
			_context.unregisterReceiver(reachability.receiver);
			reachability.isReceiving = false;
		}
		_context = context;
		// A snapshot taken at registration; after that only broadcasts update isConnected.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		reachability.isConnected = null != ni && ni.isAvailable() && ni.isConnected();
		reachability.receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Taken once, so a probe still running after unregisterReachability keeps the
				// instance that started it.
				final Reachability reachability = Reachability.reachability;
				ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo ni = cm.getActiveNetworkInfo();
				reachability.isConnected = null != ni && ni.isAvailable() && ni.isConnected();

				// DNS lookup and connect block, so they run off the broadcast thread; each
				// broadcast starts its own thread, and overlapping probes write to the same
				// fields.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						InetAddress addr = null;
						reachability.exception = null;
						// With no host name the lookup is skipped, addr stays null and isResolved
						// keeps its previous value.
						if(null != reachability.hostname){
							Boolean bResolvable = false;
							try{
								addr = InetAddress.getByName(reachability.hostname);
								bResolvable = true;
							}
							catch(Exception e) {
								String strMsg = String.format("%s",
										e.getLocalizedMessage());
								Log.e(TAG, strMsg);
								reachability.exception = e;
							}
							reachability.isResolved = bResolvable;
						}
						// No probe happens when there is no address: the listener still fires, but
						// isReachable keeps its value from the last probe.
						if(null == addr){
							if(null != reachability.listener){
								reachability.listener.onCallback(reachability);
							}
							return;
						}
						SocketAddress sockAddress = new InetSocketAddress(addr, reachability.port);
						Socket socket = new Socket();
						Boolean bReachable = false;
						try{
							// The connect gives up after 2000 ms, which counts as unreachable, and
							// the exception is stored.
							socket.connect(sockAddress, 2000);
							bReachable = true; // no exceptions, excellent
						}
						catch (Exception e) {
							reachability.exception = e;
						}
						finally {
							// The socket is closed only if the connect succeeded.
							if(socket.isConnected()) {
								try {
									socket.close();
								}
								catch(Exception e) {

								}
							}
						}
						reachability.isReachable = bReachable;
						if(null != reachability.listener){
							reachability.listener.onCallback(reachability);
						}
					}
				});
				thread.start();
			}
		};
		reachability.hostname = strHost;
		reachability.port = iPort;
		reachability.listener = listener;

		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		context.registerReceiver(reachability.receiver, filter);
		reachability.isReceiving = true;

		// Registration starts no probe, so this is the result of an earlier probe on a reused
		// instance, or false on a new one; fresh results arrive only through the listener.
		return reachability.isReachable;
	}

	/**
	 * Does nothing if nothing was registered; otherwise it unregisters through the stored Context
	 * and clears the singleton.
	 */
	public static void unregisterReachability() {
		if(null == reachability){
			return;
		}
		_context.unregisterReceiver(reachability.receiver);
		reachability.isReceiving = false;
		reachability.receiver = null;
		reachability.hostname = null;
		reachability.port = 0;
		reachability.listener = null;
		_context = null;
		reachability = null;
	}
}
