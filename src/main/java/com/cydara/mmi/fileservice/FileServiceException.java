/*
 * Carries an error as a numeric code, a short message key and a readable description, and renders
 * these as a JSON object. The static block keeps permissionError (code 8888), which the permission
 * handler reports when a request is denied. toJson and toJsonWithDescription build the same three
 * keys, and the second lets a caller replace the description.
 */
package com.cydara.mmi.fileservice;

import org.json.JSONObject;

final class FileServiceException extends Exception {
    private int errorCode;
    private String errorMessage;
    private String errorDescription;
    public static final FileServiceException permissionError;

    static {
        create( 1000 , "invalid_event_target" , "Invalid event target" );
        create( 1001 , "invalid_event_data" , "Invalid event data." );
        create( 1002 , "sdk_error" , "SDK error." );
        permissionError = create( 8888 , "permission_error" , "User denied requested permissions." );
        create( 9999 , "unknown_error" , "unknown error." );
    }

    private FileServiceException( final int code , final String message, final String description, final Throwable cause ) {
        super( description, null );
        errorCode = code;
        errorMessage = message;
        errorDescription = description;
    }

    private static FileServiceException create(final int code, final String message, final String description ) {
        return new FileServiceException( code , message , description , null );
    }

    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, so a null message or description is left out of the object
            // rather than written as null.
            jsonObject.putOpt( "errorCode", errorCode);
            jsonObject.putOpt( "errorMessage", errorMessage);
            jsonObject.putOpt( "errorDescription", errorDescription);
        } catch ( Exception ex ) {}
        return jsonObject;
    }

    public final JSONObject toJsonWithDescription( final String description ) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt( "errorCode", errorCode);
            jsonObject.putOpt( "errorMessage", errorMessage);
            // A null description falls back to the stored one, so toJsonWithDescription(null)
            // gives the same keys and values as toJson().
            jsonObject.putOpt( "errorDescription", (description==null ? errorDescription : description));
        } catch ( Exception ex) {}
        return jsonObject;
    }

    @Override
    public final String toString() {
        return "ObveRixException: " + this.toJson().toString();
    }
}
