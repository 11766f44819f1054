/*
 * Callbacks for progress updates and for readiness with two flags.
 */
package com.telvator.cocos.lib;

public interface OnSAKitReadyListener
{
	void onProgress( Integer progress );
	void onSAKitReady( boolean success, boolean active );
}
