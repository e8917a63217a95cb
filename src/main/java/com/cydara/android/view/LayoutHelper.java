package com.cydara.android.view;

import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

/**
 * Define some helper functions to create {@link android.view.ViewGroup.LayoutParams} based on
 * XML values
 */
public final class LayoutHelper {
	
	/* Define constant */
	private static int fillParent = -1;
	
	/**
	 * Create a new instance of {@link ViewGroup.LayoutParams} depending of the parent type.
	 * @param parent The parent view
	 * @param attr The XML attributes
	 * @param idMap The id definition map
	 * @return
	 */
	public static ViewGroup.LayoutParams createLayoutParams(ViewGroup parent, AttributeSet attr, HashMap idMap) {
		/* First parse the layout XML attributes. The name of these attributes is the same for all
		 * extended layout so it needs to be considered here
		 */
		String layout_widthStr = attr.getAttributeValue(null, "layout_width");
		String layout_heightStr = attr.getAttributeValue(null, "layout_height");
		
		/* Parse the layout XML attributes */
		int layout_width = parseDimension(layout_widthStr);
		int layout_height = parseDimension(layout_heightStr);
		
		/* Now create the element based on parent type */
		ViewGroup.LayoutParams params;
		// Only LinearLayout and RelativeLayout get their own params type; every other parent falls
		// back to MarginLayoutParams, so only margins are read for them.
		if(parent instanceof LinearLayout){
			params = new LinearLayout.LayoutParams(layout_width, layout_height);
			applyMarginAttributes(params, attr);
		}
		else if(parent instanceof RelativeLayout){
			params =  new RelativeLayout.LayoutParams(layout_width, layout_height);
			applyMarginAttributes(params, attr);
			/* With relative view, we need to different parse all layout props */
			applyRelativeAttributes(params, attr, idMap);
		}
		else{
			params =  new ViewGroup.MarginLayoutParams(layout_width, layout_height);
			/* Parse margin attributes for generic layout */
			applyMarginAttributes(params, attr);
		}
		
		return params;
	}
	
	
	/**
	 * Parse margin props from XML to {@link ViewGroup.MarginLayoutParams}
	 * @param params
	 * @param attr
	 */
	private static void applyMarginAttributes(ViewGroup.LayoutParams params, AttributeSet attr){
		int attrCount = attr.getAttributeCount();
		
		/* loop over all attribute */
		for(int i = 0; i < attrCount; i++){
			// The cast holds because this method is only called with MarginLayoutParams built just
			// above.
			ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
			
			/* First recognize the attribute */
			String attName = attr.getAttributeName(i);
			// An attribute that is not a margin name maps to NO_VAL and matches no case, so it is
			// silently ignored.
			MarginLayoutAttributes marginsRecognized = MarginLayoutAttributes.fromString(attName);
			String attValue = attr.getAttributeValue(i);
			int value;
			// Attributes are applied in document order. A layout_margin that comes after
			// layout_marginLeft overwrites it, while one that comes before is refined by it.
			switch(marginsRecognized){
			case layout_margin:
				value = parseDimension(attValue);
				// A negative result means wrap_content, fill_parent, a negative pixel value or an
				// unreadable value; none of these is a valid margin, so the old margin stays.
				if(value >= 0){
					margins.setMargins(value, value, value, value);
				}
				break;
			case layout_marginLeft:
				value = parseDimension(attValue);
				if(value >= 0){
					margins.leftMargin = value;
				}
				break;
			case layout_marginBottom:
				value = parseDimension(attValue);
				if(value >= 0){
					margins.bottomMargin = value;
				}
				break;
			case layout_marginRight:
				value = parseDimension(attValue);
				if(value >= 0){
					margins.rightMargin = value;
				}
				break;
			case layout_marginTop:
				value = parseDimension(attValue);
				if(value >= 0){
					margins.topMargin = value;
				}
				break;
			}
		}
	}
	
	/**
	 * Parse the Relative XML props and apply them to the {@link ViewGroup.LayoutParams} passed
	 * @param params
	 * @param attr
	 * @param idMap
	 */
	private static void applyRelativeAttributes(ViewGroup.LayoutParams params, AttributeSet attr, HashMap idMap){
		int attrCount = attr.getAttributeCount();
		
		/* loop over all attribute */
		for(int i = 0; i < attrCount; i++){
			// The cast holds because this method is only called with RelativeLayout.LayoutParams.
			RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
			
			/* First recognize the attribute */
			String attName = attr.getAttributeName(i);
			RelativeLayoutAttributes layoutAtt = RelativeLayoutAttributes.fromString(attName);
			String attValue = attr.getAttributeValue(i);
			switch(layoutAtt){
			case layout_alignWithParentIfMissing:
				// Only a case-insensitive "true" enables it; any other value, including a missing
				// one, turns it off.
				relParams.alignWithParent = parseBoolean(attValue);
				break;
			case layout_toLeftOf:
				addRuleFromReference(relParams, RelativeLayout.LEFT_OF, attValue, idMap);
				break;
			case layout_toRightOf:
				addRuleFromReference(relParams, RelativeLayout.RIGHT_OF, attValue, idMap);
				break;
			case layout_above:
				addRuleFromReference(relParams, RelativeLayout.ABOVE, attValue, idMap);
				break;
			case layout_below:
				addRuleFromReference(relParams, RelativeLayout.BELOW, attValue, idMap);
				break;
			case layout_alignBaseline:
				addRuleFromReference(relParams, RelativeLayout.ALIGN_BASELINE, attValue, idMap);
				break;
			case layout_alignLeft:
				addRuleFromReference(relParams, RelativeLayout.ALIGN_LEFT, attValue, idMap);
				break;
			case layout_alignTop:
				addRuleFromReference(relParams, RelativeLayout.ALIGN_TOP, attValue, idMap);
				break;
			case layout_alignRight:
				addRuleFromReference(relParams, RelativeLayout.ALIGN_RIGHT, attValue, idMap);
				break;
			case layout_alignBottom:
				addRuleFromReference(relParams, RelativeLayout.ALIGN_BOTTOM, attValue, idMap);
				break;
			case layout_alignParentLeft:
				// -1 is RelativeLayout.TRUE and switches the rule on; 0 clears it, so "false"
				// undoes an earlier rule for the same verb.
				relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, parseBoolean(attValue) ? -1 : 0);
				break;
			case layout_alignParentTop:
				relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, parseBoolean(attValue) ? -1 : 0);
				break;
			case layout_alignParentRight:
				relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, parseBoolean(attValue) ? -1 : 0);
				break;
			case layout_alignParentBottom:
				relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, parseBoolean(attValue) ? -1 : 0);
				break;
			case layout_centerInParent:
				relParams.addRule(RelativeLayout.CENTER_IN_PARENT, parseBoolean(attValue) ? -1 : 0);
				break;
			case layout_centerHorizontal:
				relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, parseBoolean(attValue) ? -1 : 0);
				break;
			case layout_centerVertical:
				relParams.addRule(RelativeLayout.CENTER_VERTICAL, parseBoolean(attValue) ? -1 : 0);
				break;
			}
		}
	}
	
	/**
	 * Add a new layout rule based on a reference mapping
	 * @param params
	 * @param rule
	 * @param refStr
	 */
	private static void addRuleFromReference(RelativeLayout.LayoutParams params, int rule, String refStr, HashMap idMap){
		/* The exception management should be solved */
		try{
			// An unknown id leaves the rule unset rather than failing. A null reference throws
			// inside resolveId and is swallowed by the catch.
			Integer resId = resolveId(refStr, idMap);
			if(resId != null){
				params.addRule(rule, resId.intValue());
			}
		}catch(Exception e){/* Nothing to do */}
	}
	
	/**
	 * Map the String id to the real Android resource id
	 * @param ref
	 * @param idMap
	 * @return
	 */
	public static Integer resolveId(String ref, HashMap idMap){
		String id = ref;
		// "@id/title", "@+id/title" and plain "title" all look up the key "title".
		if(ref.startsWith("@id/")){
			id = ref.substring(4);
		}
		else if(ref.startsWith("@+id/")){
			id = ref.substring(5);
		}
		// Returns null when the id is not in the map.
		return (Integer) idMap.get(id);
	}
	
	/**
	 * simple String to boolean value
	 * @param str
	 * @return
	 */
	private static boolean parseBoolean(String str){
		return str != null && str.equalsIgnoreCase("true");
	}
	
	
	/**
	 * Parse the dimension of the element
	 * @param str XML definition
	 * @return
	 */
	public static int parseDimension(String str){
		// The default is -2, the platform WRAP_CONTENT value. It is used for a missing value, for
		// an unknown unit and for an unparseable number.
		int dim = -2;
		if(str == null) return dim; //The user does not specify the size
		
		// Lowercasing first makes the keywords and unit case-insensitive: "12PX" becomes "12px"
		// and parses to 12.
		str = str.toLowerCase();
		if(str.equals("wrap_content")){
			dim = -2; //WRAP_CONTENT
		}
		else if(str.equals("fill_parent")){
			// -1 is the platform FILL_PARENT value.
			dim = fillParent; //FILL_PARENT
		}
		else if(str.endsWith("px")){
			// Only pixel units are read: "12px" gives 12, while "12dp" falls through and stays -2.
			String tmp = str.substring(0, str.length() - 2);
			try{
				// A sign is accepted, so "-5px" gives -5. Margin code then rejects it, but width
				// and height use it as given.
				dim = Integer.parseInt(tmp);
			}catch(Exception e){/* this should not be an integer value */}
		}
		return dim;
	}
	
	/**
	 * Enum with attributes for Margin layout
	 */
	public enum MarginLayoutAttributes {
		layout_margin, layout_marginBottom, layout_marginLeft, layout_marginRight, layout_marginTop,
		
		/**
		 * Sentinel for names that are not margin attributes, so the switch never receives null.
		 */
		NO_VAL;
		
		/**
		 * Get value from String
		 * @param attr
		 * @return
		 */
		public static MarginLayoutAttributes fromString(String attr){
			try{
				// valueOf is case-sensitive and throws on null or an unknown name. Both cases end
				// up as NO_VAL.
				return MarginLayoutAttributes.valueOf(attr);
			}catch(Exception e){
				/* Not recognized */
				return NO_VAL;
			}
		}
	}
	
	/**
	 * Define xml attributes for relative layout
	 */
	public enum RelativeLayoutAttributes {
		layout_alignWithParentIfMissing, layout_toLeftOf, layout_toRightOf, layout_above,
		layout_below, layout_alignBaseline, layout_alignLeft, layout_alignTop, 
		layout_alignRight, layout_alignBottom, layout_alignParentLeft, layout_alignParentTop,
		layout_alignParentRight, layout_alignParentBottom, layout_centerInParent, layout_centerHorizontal,
		layout_centerVertical,
		
		NO_VAL;
		
		/**
		 * Return the enum value from string
		 * @param attr
		 * @return
		 */
		public static RelativeLayoutAttributes fromString(String attr){
			try{
				// Same lookup as the margin enum: an exact, case-sensitive name match, or NO_VAL.
				return RelativeLayoutAttributes.valueOf(attr);
			}catch(Exception e){
				/* Not recognized */
				return NO_VAL;
			}
		}
	}
}
