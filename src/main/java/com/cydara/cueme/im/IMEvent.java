/*
 * Immutable event passed between the IM and its components. It holds a source, a type string, a
 * target, an optional to field, data and a secure flag. Named string constants give the type
 * strings that routing compares, and numeric short codes sit beside them. debug renders every
 * field as CRLF-separated text and hides the data of secure events.
 */
package com.cydara.cueme.im;

public final class IMEvent {
	
	/**
	 * Static numeric codes; both constructors set type to -1, so getType never returns one of
	 * these for events built here.
	 */
	public final static short EventStart = 3000;
	public final static short EventNextState = 3001;
	public final static short EventNewContextRequest = 3002;
	public final static short EventNewContextResponse = 3003;
	public final static short EventInitialState = 3004;
	public final static short EventNewPage = 3005;
	public final static short EventRefreshState = 3006;
	public final static short EventAddBookmark = 3007;
	public final static short EventAddHistory = 3008;
	public final static short EventDeregister = 3009;
	public final static short EventRegister = 3010;
	public final static short EventMessage = 3011;
	public final static short EventRemoveBookmark = 3012;
	public final static short EventDocumentVersion = 3013;
	
	public final static String S_EventStart = "start";
	public final static String S_EventNextState = "nextState";
	public final static String S_EventNewContextRequest = "newContextRequest";
	public final static String S_EventNewContextResponse = "newContextResponse";
	public final static String S_EventInitialState = "initialState";
	public final static String S_EventNewPage = "newPage";
	
	public final static String S_EventAddBookmark = "addBookmark";
	public final static String S_EventRemoveBookmark = "removeBookmark";
	public final static String S_EventAddHistory = "addHistory";
	public final static String S_EventDeregister = "deregister";
	public final static String S_EventRegister = "register";
	public final static String S_EventMessage = "message";
	public final static String S_EventDocumentVersion = "documentVersion";
    
    /**
     * Unlike the constants above these are instance fields, so they are read through an event
     * object, as IM does with ev.S_EventParseBase.
     */
    public final  short EventScxml = 2000;
    public final  short EventParseError = 2001;
    public final  short EventParseDone = 2002;
    public final  short EventParseBase = 2003;
    public final  short EventAddListener = 2004;
    
    public final  String S_EventScxml = "scxml";
    public final  String S_EventParseError = "parseError";    
    public final  String S_EventParseDone = "parseDone";    
    public final  String S_EventParseBase = "base";
    public final  String S_EventAddListener = "addListener";
	
	private final String typeStr;
	private final String source;
	private final String to;
	private final Object data;
	private final String target;
	private final short type;
	private final boolean secure;
	
	/**
	 * Form used by IM.addEvent to queue events for the state machine; to stays null and type is
	 * -1.
	 */
	public IMEvent(String src, String type, String tgt, Object d, boolean isSecure)
	{
		to = null;
		source = src;
		this.type = -1;
		typeStr = type;
		target = tgt;
		data = d;
		secure = isSecure;
	}
	
	/**
	 * Protected in a final class, so reachable only inside this package; the second argument is
	 * stored as to, which IM uses as the component lookup key.
	 */
	protected IMEvent(String src, String click, String typeStr, String tgt, Object d, boolean isSecure)
	{
		to = click;
		source = src;
		type = -1;
		this.typeStr = typeStr;
		target = tgt;
		data = d;
		secure = isSecure;
	}
	
	public final String getTypeStr(){
		return typeStr;
	}
	
	public final Object getData(){
		return data;
	}
	
	public final String getSource(){
		return source;
	}
	
	public final String getTarget(){
		return target;
	}
	
	public final String getTo(){
		return to;
	}
	
	public final short getType(){
		return type;
	}
	
	public final boolean isSecure()
	{
		return secure;
	}
	
	/**
	 * Appends to the given buffer and returns it for chaining; a secure event prints <data> in
	 * place of its data, and null fields print as null.
	 */
	public final StringBuffer debug(StringBuffer buf)
	{
		buf.append("Event :\r\n");
		buf.append("\tSrc     : ").append(source).append("\r\n");
		buf.append("\tTarget  : ").append(target).append("\r\n");
		buf.append("\tTo      : ").append(to).append("\r\n");
		buf.append("\tType    : ").append(type).append("\r\n");
		buf.append("\tTypeStr : ").append(typeStr).append("\r\n");
		if(secure)
		{
		    buf.append("\tData    : <data> \r\n");
		}
		else
		{
		    buf.append("\tData    : ").append(data).append("\r\n");
		}
		
		return buf;
	}
	
	@Override
	public final String toString()
	{
		// Same text as debug, built in a fresh buffer.
		return debug(new StringBuffer()).toString();
	}
}
