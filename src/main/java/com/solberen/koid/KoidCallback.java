/*
 * Declares the single callback that receives an authorization reply string.
 */
package com.solberen.koid;

public interface KoidCallback {
	public void onAuthReply(String params);
}
