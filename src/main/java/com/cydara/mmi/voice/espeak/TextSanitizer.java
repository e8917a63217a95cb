package com.cydara.mmi.voice.espeak;

/**
 * Prepares text for the speech engine: markup tags and characters it cannot speak (control and
 * format characters, emoji and other pictographic symbols, private-use and unassigned code points)
 * are replaced by a given character.
 */
public final class TextSanitizer {

	private TextSanitizer() {
	}

	/**
	 * Returns the text with each markup tag and each unspeakable character replaced by
	 * replacement; never null (a null text gives "").
	 */
	public static String sanitize(String text, char replacement) {
		if (text == null) {
			return "";
		}
		// Tags are replaced first, each by a single character: "<b>hi</b>" gives "*hi*" with '*'.
		// A lone '<' without a closing '>' is kept.
		String plain = text.replaceAll("<[^<>]*>", String.valueOf(replacement));
		StringBuilder out = new StringBuilder(plain.length());
		for (int i = 0; i < plain.length(); ) {
			int codePoint = plain.codePointAt(i);
			// Steps by code point, so a surrogate pair gives one replacement, not two. The
			// SURROGATE case catches only unpaired halves.
			i += Character.charCount(codePoint);
			switch (Character.getType(codePoint)) {
				case Character.CONTROL:
				case Character.FORMAT:
				case Character.PRIVATE_USE:
				case Character.SURROGATE:
				case Character.UNASSIGNED:
				case Character.OTHER_SYMBOL:
					out.append(replacement);
					break;
				default:
					out.appendCodePoint(codePoint);
			}
		}
		return out.toString();
	}
}
