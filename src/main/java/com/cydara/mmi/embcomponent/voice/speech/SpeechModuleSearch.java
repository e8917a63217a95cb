package com.cydara.mmi.embcomponent.voice.speech;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One named search of the embedded recognizer: a JSGF grammar file (type "jsgf") or a keyword list
 * file of "phrase /threshold/" lines (type "keyword" or "KWS"), with the sound to play when it is
 * activated and the onResult and timeout settings of its setup.
 */
public class SpeechModuleSearch {

	private final String id;
	private final String type;
	/**
	 * This is null until set, and addCuemeSearch hands it to the decoder as the file path.
	 */
	private String grammarUrl;
	private final List<String> keywords = new ArrayList<String>();
	private String onKWActivateSound;
	private JSONObject onResult;
	private JSONObject onTimeOut;

	public SpeechModuleSearch(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/** The grammar or keyword list file, a local path. */
	public String getGrammarUrl() {
		return grammarUrl;
	}

	public void setGrammarUrl(String grammarUrl) {
		this.grammarUrl = grammarUrl;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	/** True when the recognized text holds one of the keywords (case is ignored). */
	public boolean isKeywordFound(String hypothesis) {
		if (hypothesis != null) {
			// Both sides are lowered with the default locale, so they are compared alike.
			String text = hypothesis.toLowerCase();
			for (String keyword : keywords) {
				// Empty keywords are skipped, because contains("") is always true. This is a
				// substring match, so the keyword "no" is also found in "know".
				if (keyword.length() > 0 && text.contains(keyword.toLowerCase())) {
					return true;
				}
			}
		}
		// A null hypothesis never matches.
		return false;
	}

	public String getOnKWActivateSound() {
		return onKWActivateSound;
	}

	public void setOnKWActivateSound(String onKWActivateSound) {
		this.onKWActivateSound = onKWActivateSound;
	}

	public JSONObject getOnResult() {
		return onResult;
	}

	public void setOnResult(JSONObject onResult) {
		this.onResult = onResult;
	}

	public JSONObject getOnTimeOut() {
		return onTimeOut;
	}

	public void setOnTimeOut(JSONObject onTimeOut) {
		this.onTimeOut = onTimeOut;
	}
}
