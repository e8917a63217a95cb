/*
 * Holds a URL and a text for synthesis as plain properties, both null until set.
 */
package com.cydara.mmi.voice.events;

public class SynthesisRequest extends VoiceEvent
{
	private String url;
	private String text;
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
}
