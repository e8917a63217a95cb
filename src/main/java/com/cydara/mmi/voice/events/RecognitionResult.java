/*
 * Parses a recognizer reply marked by the MMIVoiceRecoResult tag into a numeric recognition status
 * and a table of name-to-value results. parseEvent finds the Status element first and then scans
 * the Name and Value pairs after it. It leaves VoiceEvent's own status and eventData untouched. A
 * raw byte array can be carried alongside through getData and setData, and parsing never reads it.
 */
package com.cydara.mmi.voice.events;

import com.cydara.mmi.log.Logger;

import java.util.Hashtable;

public class RecognitionResult extends VoiceEvent 
{

    private static final String RESULT_ROOT_TAG="<MMIVoiceRecoResult>";
    private static final String NAME_TAG="<Name>";
    private static final String NAME_END_TAG="</Name>";
    private static final String VALUE_TAG="<Value>";
    private static final String VALUE_END_TAG="</Value>";
    private static final String STATUS_TAG="<Status>";
    private static final String STATUS_END_TAG="</Status>";
    
    private byte[] data;
    private Hashtable<String, String> results;
	/**
	 * Stays -1 until a Status element parses as an integer or setStatus is called.
	 */
	private int recognitionStatus=-1;
    
    public Hashtable<String, String> getResults() 
    {
		return results;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	@Override
	public void parseEvent(String response, Logger logger)
	{
		String pos=null;
		int s;
		String status;
		int e;
		
		if(response!=null)
		{
			logger.debug("MMIRecognizeEvent:: Recognize Response : ");
			logger.debug(response);
			if(response.indexOf(RESULT_ROOT_TAG)!=-1)
			{
				s=0;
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
								logger.debug("Recognition Status : %s", status);
								// A nonzero status returns early and leaves results null, so
								// callers must check getRecognitionStatus first.
								recognitionStatus=Integer.parseInt(status.trim());
								if(recognitionStatus!=0)
									return;							
							}catch(Exception ex){}
							
							// Reached for status 0, and also when the status text is not an
							// integer. In that case recognitionStatus keeps its prior value, -1 on
							// a fresh object, while results are still filled.
							results=new Hashtable<String, String>();
							do
							{
								s=response.indexOf(NAME_TAG, s);
								if(s==-1) break;
								
								e=response.indexOf(NAME_END_TAG, s);
								if(e==-1) break;
								
								pos=response.substring(s+NAME_TAG.length(), e);
								
								// here pos must have the name of the result
								s=e+NAME_END_TAG.length();
								
								s=response.indexOf(VALUE_TAG, s);
								if(s==-1) break;

								e=response.indexOf(VALUE_END_TAG, s);
								if(e==-1) break;
								
								
								status=response.substring(s+VALUE_TAG.length(), e);
								// A later pair with the same name overwrites the earlier value,
								// and a Name with no Value after it ends the scan and is dropped.
								// For example, a reply whose Status holds 0 and whose only pair is
								// Name city with Value Paris gives status 0 and results
								// {city=Paris}.
								results.put(pos, status);
										
							}while(true);							
						}
					}
				}
			}	
		}
	}

	public int getRecognitionStatus() {
		return recognitionStatus;
	}

	/**
	 * Sets recognitionStatus, not the status field inherited from VoiceEvent.
	 */
	public void setStatus(int status) {
		this.recognitionStatus = status;
	}

	/**
	 * Does not touch recognitionStatus, so results set here may not match getRecognitionStatus.
	 */
	public void setResults(Hashtable<String, String> results) {
		this.results = results;
	}
}
