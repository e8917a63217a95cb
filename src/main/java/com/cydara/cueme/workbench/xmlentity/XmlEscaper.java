package com.cydara.cueme.workbench.xmlentity;

/**
 * Escapes and unescapes text for inclusion in XML character data and attribute values.
 */
public final class XmlEscaper {
	/**
	 * Each row is {entity name, decimal code point}; loadEntities parses the second column with
	 * Integer.parseInt, so it must be a plain decimal number.
	 */
	private final static String basicEntities [] [] = {
			{ "quot", "34" },   // 34 - quotation mark
			{ "amp",  "38" },   // 38 - ampersand
			{ "lt",   "60" },   // 60 - less-than sign
			{ "gt",   "62" },   // 62 - greater-than sign
			{ "apos", "39" },
	};
	
	/**
	 * Registering "apos" again stores the same name/code pair as basicEntities, so the maps end up
	 * unchanged.
	 */
	private final static String extraEntities [] [] = {
	                                                       { "apos",  "39" },
	                                  };	

	
	/**
	 * The map field is initialized in the constructor, so it exists before the static block below
	 * fills it.
	 */
	public final static XmlEscaper INSTANCE = new XmlEscaper();
	
	static {
		// Tables load in this order; for a repeated name or code, the later table's entry replaces
		// the earlier one in both directions.
		INSTANCE.loadEntities(basicEntities);
		INSTANCE.loadEntities(extraEntities);
	}

	
	private EntityMap map = new CachedEntityMap();

	private void loadEntities(String [][] entities) {
		for (int i = 0; i < entities.length; i++) {
			String name = entities[i][0];
			int value = Integer.parseInt(entities[i][1]);
			registerEntity(name, value);
		}
	}                            

	private void registerEntity(String name, int value) {
		map.add(name, value);
	}
	
	private String lookupName(int value) {
		return map.getName(value);
	}

	private int lookupCode(String name) {
		return map.getCode(name);
	}

	/**
	 * Characters above 0x7f that have no entity become decimal references, e.g. 'é' (233) ->
	 * "&#233;". Other ASCII characters without an entity are copied as they are. The buffer starts
	 * at twice the input length.
	 */
	public final String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length() << 1);
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);

			// A char is never negative, so codes below 0x100 are served from the CachedEntityMap
			// array.
			String name = map.getName(ch);
			if (name == null) {
				if (ch > 0x7f) {
					sb.append("&#");
					if (Character.isHighSurrogate(ch) && i + 1 < len && Character.isLowSurrogate(s.charAt(i + 1))) {
						sb.append(s.codePointAt(i++));
					} else {
						sb.append((int) ch);
					}
					sb.append(';');
				} else {
					sb.append(ch);
				}
			} else {
				sb.append('&');
				sb.append(name);
				sb.append(';');
			}
		}
		return sb.toString();
	}
	
	// handles named entities as well as &#nn; and &#xhh; references
	private String unescape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);
			if (ch == '&') {
				int semicolon = s.indexOf(';', i + 1);
				if (semicolon == -1) {
					sb.append(ch);
					continue;
				}
				String name = s.substring(i + 1, semicolon);
				int charCode;
				// "&#x41;" gives 65 ('A') and "&#65;" gives 65 too; a lone "&#" falls through to
				// the named-entity lookup.
				if(name.length() > 1 && name.charAt(0)=='#') {
					char fc = name.charAt(1);
					if (fc == 'x' || fc == 'X') {
						charCode = Integer.valueOf(name.substring(2), 16);
					}else {
						charCode = Integer.parseInt(name.substring(1));
					}
				}else {
					charCode = lookupCode(name);
				}
				// An unknown named entity is written back unchanged, as "&name;".
				if (charCode == -1) {
					sb.append('&');
					sb.append(name);
					sb.append(';');
				} else {
					// The code is narrowed to a single char, so only values up to 0xFFFF keep
					// their full value.
					sb.append((char) charCode);
				}
				i = semicolon;// continue after the ';'
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
