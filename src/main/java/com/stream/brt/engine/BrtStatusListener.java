/*
 * Callback interface with one method that receives a status string.
 */
package com.stream.brt.engine;

public interface BrtStatusListener {
	void onStatus(String status);
}
