/*
 * Callbacks for phrase spotting; PhraseSpot calls onPhraseSpot with JSON result text.
 */
package com.cydara.eva.voice.support;

public interface IPhraseSpotRecogntionListener {
	void onError(String error,String message);
	void onStop();
	void onStart();
	void onTimeout();
	void onPhraseSpot(String result);
}
