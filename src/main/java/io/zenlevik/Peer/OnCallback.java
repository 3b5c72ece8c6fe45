/*
 * Has a single method, so handlers can be lambdas or method references.
 */
package io.zenlevik.Peer;

/**
 * Receives every event, listing and statistics result of the library.
 */
public interface OnCallback {
    void onCallback(Object object);
}
