package com.cydara.mmi.ink.data;

import android.graphics.BitmapFactory;

import com.cydara.mmi.log.Logger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for Ink.
 * 
 */
public class InkUtil {

    /**
     * Instance fields are a plain holder for one ink entry; the static helpers below never read or
     * write them.
     */
    private String inkId;
    private String thumbnail;
    private String displayMsg;
    private String displayName;
    /**
     * Starts as null, so getStatus returns null until setStatus is called.
     */
    private String status = null;

    /**
     * Gets the image options.
     * 
     * @param imageBytes The image bytes.
     * 
     * @param logger The reference to the log manager.
     * @return The <code>android.graphics.BitmapFactory.Options</code> object 
     * containing the image height and width, or null if no bytes are given.
     */
    public static BitmapFactory.Options decodeImageOptions(final byte[]imageBytes, final Logger logger) {
        logger.debug("InkUtil : getImageOptions start");
        // Stays null when imageBytes is null, so callers must check the returned options before
        // reading the size.
        BitmapFactory.Options options = null;
        if (imageBytes != null) {
            options = new BitmapFactory.Options();
            // Only the bounds are decoded, so no bitmap memory is allocated and the size lands in
            // outHeight and outWidth.
            options.inJustDecodeBounds = true;
            // The return value is ignored because with inJustDecodeBounds no bitmap is returned;
            // unreadable bytes leave the out fields unset rather than throwing.
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,
                    options);
            logger.debug("Image height : %d, width : %d", options.outHeight,
                    options.outWidth);
        }
        logger.debug("InkUtil : getImageOptions end");
        return options;
    }

    /**
     * Converts an integer color to a six digit upper case hex String.
     * 
     * Shorter values are padded with leading zeros, an eight digit value
     * loses its first two digits.
     *  @param intColor The color value
     *  @param logger  The reference to the log manager.
     * @return String
     */
    public static String toHexColor(final int intColor, final Logger logger) {
        // Negative values give eight hex digits, so an opaque 0xFF00FF00 becomes "FF00FF00" and
        // then "00FF00" below.
        String result = Integer.toHexString(intColor).toUpperCase();
        logger.debug("int value : %d , Integer.hexString :%s", intColor, result);
        // Pads short values on the left, so 0x1A3 becomes "0001A3".
        if (result.length() < 6) {
            int len = result.length();
            for (int i = len; i < 6; i++) {
                result = "0" + result;
            }
        }
        // Drops the two alpha digits of an eight digit value; seven digit values, such as
        // 0x0ABCDEF, are returned at seven digits unchanged.
        if (result.length() == 8) {
            result = result.substring(2);
        }
        logger.debug("int value : %d , hex value :%s", intColor, result);
        return result;
    }

    /**
     * Finds the difference between two times in milliseconds .
     * 
     * @param start
     *            The start time.
     * @param end
     *            The end time.
     * @return String The difference between end and begin time in milliseconds.
     */
    public static String elapsedMillis(Date start, Date end) {
        // A missing time gives "0", never an exception, so log callers can pass unset dates.
        if (start == null || end == null) {
            return Long.toString(0L);
        }
        // End before start gives a negative count, for example start 1500 and end 1000 gives
        // "-500".
        return Long.toString(end.getTime() - start.getTime());
    }

    /**
     * calculates the time taken for the loading an image.
     * 
     * @param startTime
     *            The start time.
     * @param endTime
     *            The end time.
     * @param logger
     *            The reference to the log manager.
     * @return The elapsed Millis.
     */
    public static String logImageLoadTime(Date startTime, Date endTime,
            Logger logger) {
        // The message labels the end time as a trace start time; only the returned difference
        // depends on the arguments.
        logger.debug("Image Load time : %s :: Trace Start Time : %s", startTime,
                endTime);
        return elapsedMillis(startTime, endTime);
    }

    /**
     * build the JSON object from the <code>InkData</code>.
     * 
     * @param inkData
     *            The <code>InkData</code> object.
     * @return JSONObject The JSONObject.
     * @throws JSONException
     *             JSON Exception during building the JSON object.
     */
    public static JSONObject toJsonFromInkData(final InkData inkData)
            throws JSONException {
        // Throws NullPointerException for a null inkData; the thumbnail is sent base64 encoded or
        // null.
        return InkUtil.buildJson(inkData.getInkId(), inkData
                .getThumbnailBase64(), inkData.getDisplayMsg(), inkData
                .getStatus());
    }

    /**
     * build the JSON object from the <code>InkData</code>.
     * 
     * @param inkId
     *            The ink id.
     * @param thumbnailBase64
     *            The thumbnail as Base 64 String.
     * @param displayMessage
     *            The display message.
     * @param status
     *            The status.
     * @return JSONObject The JSONObject.
     * @throws JSONException
     *             JSON Exception during building the JSON object.
     */
    public static JSONObject buildJson(final String inkId,
            final String thumbnailBase64, final String displayMessage,
            final String status) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so null arguments leave their key out
        // of the result.
        jsonObject.put("INK_ID", inkId);
        jsonObject.put("THUMBNAIL", thumbnailBase64);
        jsonObject.put("DISPLAY_MSG", displayMessage);
        jsonObject.put("STATUS", status);
        return jsonObject;
    }

    /**
     * logs the start and end time and returns the difference in milliseconds.
     * 
     * @param startTime
     *            The start time.
     * @param endTime
     *            The end time.
     * @param logger
     *            The reference to the log manager.
     * @return String The string representing the difference between end and
     *         start time in milliseconds.
     */
    public static String logTraceDuration(Date startTime, Date endTime,
            Logger logger) {
        logger.debug("Trace Start time : %s :: Trace End Time : %s", startTime,
                endTime);
        return elapsedMillis(startTime, endTime);
    }

    /**
     * logs the end time of the previous trace and the start time of the
     * current trace and returns the difference in milliseconds.
     * 
     * @param lastEnd
     *            The end time of the last trace.
     * @param currentStart
     *            The start time.
     * @param logger
     *            The reference to the log manager.
     * @return String The difference between current and previous trace times
     *         in milliseconds.
     */
    public static String logLastTraceDuration(Date lastEnd, Date currentStart,
            Logger logger) {
        logger.debug("Last Trace end Time : %s :: Current Trace Start Time : %s",
                lastEnd, currentStart);
        return elapsedMillis(lastEnd, currentStart);
    }

    /**
     * Returns the ink id.
     * @return String The ink id.
     */
    public final String getInkId() {
        return inkId;
    }

    /**
     * Sets the ink id.
     * @param inkId The ink id.
     */
    public final void setInkId(String inkId) {
        this.inkId = inkId;
    }

    /**
     * Returns the thumbnail base 64
     * @return String
     */
    public final String getThumbnail() {
        return thumbnail;
    }

    /**
     * Sets the thumbnail base 64.
     * @param thumbnail The thumbnail.
     */
    public final void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the displayed message.
     * @return String The displayed message.
     */
    public final String getDisplayMsg() {
        return displayMsg;
    }

    /**
     * Sets the displayed message.
     * @param displayMsg The displayed message.
     */
    public final void setDisplayMsg(String displayMsg) {
        this.displayMsg = displayMsg;
    }

    /**
     * Returns the status as String.
     * @return String The status as String.
     */
    public final String getStatus() {
        return status;
    }

    /**
     * Sets the status as String.
     * @param status The status as String.
     */
    public final void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sets the display name.
     * @param displayName The name to display.
     */
    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
}
