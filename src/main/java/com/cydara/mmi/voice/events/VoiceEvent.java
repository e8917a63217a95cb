/*
 * Base voice event that holds a success flag, a type, a numeric status, a source event name and
 * event data. It can fill status and event data by scanning a reply marked by the
 * MMIVoiceEventResult tag. RecognitionResult and GrammarList extend it, and RecognitionResult
 * overrides parseEvent with its own format. successful, eventType and srcEvent change only through
 * their setters.
 */
package com.cydara.mmi.voice.events;

import com.cydara.mmi.log.Logger;

public class VoiceEvent {

	/**
	 * RESULT_OK is also the fallback status when the Status text is not an integer.
	 */
	public static final int RESULT_OK=0;
	public static final int RESULT_ERROR=-1;
	
	// player's statuses:
	public static final String STATUS_SYNTHESIZING="PLAYER_STATUS_SYNTHESIZING";
    public static final String STATUS_PLAYING="PLAYER_STATUS_PLAYING";
    public static final String STATUS_IDLE="PLAYER_STATUS_IDLE";
    public static final String STATUS_COMPLETE="PLAYER_STATUS_COMPLETE";

    private boolean successful;
    private int eventType;
    /**
     * Defaults to 0, which equals RESULT_OK, and only parseEvent changes it.
     */
    private int status;
    private String eventData,srcEvent;

    private static final String EVENT_ROOT_TAG = "<MMIVoiceEventResult>";
    private static final String SRC_EVENT_TAG = "<SrcEvent>";
    private static final String SRC_EVENT_END_TAG = "</SrcEvent>";
    private static final String STATUS_TAG = "<Status>";
    private static final String STATUS_END_TAG = "</Status>";
    private static final String EVENT_DATA_TAG = "<EventData>";
    private static final String EVENT_DATA_END_TAG = "</EventData>";

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean success) {

        this.successful = success;
    }

    public int getEventType() {

        return eventType;
    }

    public void setEventType(int type) {

        this.eventType = type;
    }

    public String getEventData() {

        return this.eventData;
    }

    public int getStatus() {
        return status;
    }

    public String getSrcEvent() {
        return srcEvent;
    }

    public void setSrcEvent(String srcEvent) {
        this.srcEvent = srcEvent;
    }

	
	public void parseEvent(String response, Logger logger)
	{
		String pos=null;
		int s;
		String status;
		int e;
		
		
		// Elements are found by forward search, each starting from the start of the one before, so
		// SrcEvent, Status and EventData must appear in that order. A missing element stops
		// parsing and leaves the later fields as they were. For example, a reply with SrcEvent
		// prepare, Status " 1 " and EventData x sets status to 1 after trimming and eventData to
		// x.
		if( (response!=null) && (response.indexOf(EVENT_ROOT_TAG)!=-1) )
		{

			s=0;s=response.indexOf(SRC_EVENT_TAG, s);
			if(s!=-1)
			{
				e=response.indexOf(SRC_EVENT_END_TAG, s);
				if(e!=-1)
				{
					pos=response.substring(s+SRC_EVENT_TAG.length(), e);
					if(pos!=null)
					{
						s=response.indexOf(STATUS_TAG, s);
						if(s!=-1)
						{
							e=response.indexOf(STATUS_END_TAG, s);
							if(e!=-1)
							{		
								status=response.substring(s+STATUS_TAG.length(), e);
								if(status!=null)
								{
									try
									{
										this.status=Integer.parseInt(status.trim());
									}catch(NumberFormatException ex){this.status=RESULT_OK;}
									
									s=response.indexOf(EVENT_DATA_TAG, s);
									if(s!=-1)
									{
										e=response.indexOf(EVENT_DATA_END_TAG, s);
										if(e!=-1)
										{		
											this.eventData=response.substring(s+EVENT_DATA_TAG.length(), e);
											if(this.eventData==null)
											{}
										
										}
									}
								}
							}
						}
					}
				}
			}
		}	
	}
	
	
}
