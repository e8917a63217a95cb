/*
 * Exception that carries a numeric code, a short error name and a description, and can render
 * itself as a JSON object with errorCode, errorMessage and errorDescription keys. Six predefined
 * instances cover common failures. The toJson overloads build on each other, and the
 * three-argument form adds the originating request event and its data under a request key.
 * toString and toJsonString both use the no-argument toJson, so they always show the stored
 * description.
 */
package com.cydara.mmi.voice.adapter;

import org.json.JSONObject;

public class MMIQuavaLorError extends Exception
{
    private static final long serialVersionUID = 1L;
    static final String ERROR_CODE_KEY = "errorCode";
    static final String ERROR_MESSAGE_KEY= "errorMessage";
    static final String ERROR_DESCRIPTION_KEY = "errorDescription";

    /**
     * Each constant is one shared instance, built once at class load with no cause, so its stack
     * trace is the one captured then, not the one where it is later thrown.
     */
    public static final MMIQuavaLorError INVALID_EVENT_TARGET = createError(1000,"invalid_event_target","Invalid event target");
    public static final MMIQuavaLorError INVALID_EVENT_DATA = createError(1001,"invalid_event_data","Invalid event data.");
    public static final MMIQuavaLorError RECOGNIZER_ERROR = createError(1002,"recognizer_error","recognizer error");
    /**
     * Shares code 1002 with RECOGNIZER_ERROR, so only errorMessage tells the two apart.
     */
    public static final MMIQuavaLorError SYNTHESIZER_ERROR =  createError(1002,"synthesizer_error","synthesizer error");
    public static final MMIQuavaLorError PERMISSIONS_ERROR =  createError(8888,"permission_error","User denied requested permissions.");
    public static final MMIQuavaLorError UNKNOWN_ERROR = createError(9999,"unknown_error","unknown error.");

    public final int	errorCode;
    public final String errorMessage;
    public final String errorDescription;

    public MMIQuavaLorError( int code, String error, String errorDescription, Throwable rootCause)
    {
        // The description also serves as the Throwable message returned by getMessage.
        super(errorDescription,rootCause);
        errorCode = code;
        errorMessage = error;
        this.errorDescription = errorDescription;
    }

    public JSONObject toJson()
    {
        JSONObject error = new JSONObject();
        try
        {
            // putOpt skips null values, so a null errorMessage or errorDescription leaves that key
            // out of the object.
            error.putOpt(ERROR_CODE_KEY,errorCode);
            error.putOpt(ERROR_MESSAGE_KEY,errorMessage);
            error.putOpt(ERROR_DESCRIPTION_KEY,errorDescription);
        }
        catch(Exception e)
        {
            // Shouldn't happen
        }
        return error;

    }


    public JSONObject toJson(String description)
    {
        JSONObject error = new JSONObject();

            try
            {
                error.putOpt(ERROR_CODE_KEY,errorCode);
                error.putOpt(ERROR_MESSAGE_KEY,errorMessage);
                error.putOpt(ERROR_DESCRIPTION_KEY,description==null?errorDescription:description);
            }
            catch(Exception e)
            {
                // Shouldn't happen
            }
        return error;

    }

    public JSONObject toJson(String description, String requestEvent, Object requestData)
    {
        JSONObject error = toJson(description);
        try
        {
            // With no requestEvent the request key is left out entirely, even when requestData is
            // given.
            if( requestEvent != null)
            {
                JSONObject request = new JSONObject();
                request.putOpt("eventName",requestEvent);
                if ( requestData != null)
                {
                    // Strings and JSONObjects are stored as they are; anything else is stored as
                    // its string form, so an Integer 5 becomes "5".
                    if( requestData instanceof String )
                        request.putOpt("eventData",(String)requestData);
                    else if (requestData instanceof JSONObject)
                        request.putOpt("eventData",(JSONObject)requestData);
                    else
                        request.putOpt("eventData",requestData+"");
                }
                error.putOpt("request",request);
            }
        }
        catch(Exception e)
        {
            // Shouldn't happen
        }


        return error;
    }

    public String toJsonString()
    {
        return toJson().toString();
    }

    @Override
    public String toString()
    {
        return "BiometricsAuthComponentException: "+toJsonString();
    }

    private static MMIQuavaLorError createError(int code, String error, String description)
    {
        return new MMIQuavaLorError(code, error, description, null);
    }
}
