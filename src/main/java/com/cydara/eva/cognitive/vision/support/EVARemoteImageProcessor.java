/*
 * Sends one image to the Google Cloud Vision images:annotate endpoint for text detection and
 * returns the parsed reply. processImage() builds the JSON body through createImageRequest(),
 * posts it with HttpAgent, and on status 200 wraps the parsed body in an object with "format" and
 * "result" fields. Every other outcome is logged and ends in the TEXT_DETECT_ERROR exception. The
 * endpoint is fixed at construction, and both methods write to the logger, so it must not be null.
 */
package com.cydara.eva.cognitive.vision.support;

import com.cydara.eva.cognitive.vision.EVAVisionComponent;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class EVARemoteImageProcessor {

    /**
     * Used only when the "dmserver.timeout" property is not set.
     */
    private static int DEFAULT_API_TIMEOUT = 600000;
    private static String DEFAULT_API_ENDOPOINT = "https://vision.googleapis.com/v1/images:annotate";

    private String apiEndpoint = DEFAULT_API_ENDOPOINT;
    private Logger mLogger_ = null;

    public EVARemoteImageProcessor(final String apiEndPoint, final Logger logger)
    {
        mLogger_ = logger;
        // A null, empty or whitespace-only endpoint falls back to the default, so apiEndpoint is
        // never null or blank.
        this.apiEndpoint = (apiEndPoint != null && apiEndPoint.trim().length() > 0) ? apiEndPoint : DEFAULT_API_ENDOPOINT;
    }

    public EVARemoteImageProcessor(final Logger logger)
    {
        this(DEFAULT_API_ENDOPOINT, logger);
    }

    /**
     * imageData goes unchanged into the "content" field, so it must already be base64 text; on
     * success the result has the shape {"format":"a","result":<parsed reply>}.
     */
    public JSONObject processImage(final String apiKey, final String imageData)
            throws EVAVisionComponent.EVAVisonComponentException
    {
        try
        {
            // create data
            final String methodURI =  apiEndpoint + "?key=" + apiKey;

            // Logs only the endpoint, not methodURI, so the key query is not written here.
            mLogger_.trace("EVARemoteImageProcessor : processImage() : url=" + apiEndpoint);

            // create the request and attach content
            final HttpAgent httpAgent = new HttpAgent(methodURI, 2, mLogger_);
            final JSONObject postData = new JSONObject();
            final JSONArray requestArray = new JSONArray();
            // image data
            final JSONObject imageRequest = createImageRequest(imageData, "TEXT_DETECTION");
            requestArray.put(imageRequest);
            // The body now reads
            // {"requests":[{"features":[{"type":"TEXT_DETECTION"}],"image":{"content":...}}]}.
            postData.put("requests", requestArray);

            mLogger_.trace("EVARemoteImageProcessor : processImage() : postData = " + postData.toString());
            // set headers, body and timeout
            httpAgent.addHeader("Content-Type", "application/json");
            httpAgent.setBinaryData(postData.toString().getBytes("UTF-8"));
            httpAgent.setTimeout(PropertyReader.getIntegerProperty("dmserver.timeout", DEFAULT_API_TIMEOUT));

            // execute
            httpAgent.execute();

            // check response status
            final int responseCode = httpAgent.getStatus();
            mLogger_.debug("EVARemoteImageProcessor : processImage() : response.code = %d", responseCode);
            // Only exactly 200 counts as success; any other code, including other 2xx codes, takes
            // the error branch.
            if (responseCode == 200)
            {
                // handle success
                final String body = new String(httpAgent.getResponse(), "UTF-8");
                final JSONObject response = new JSONObject();
                response.putOpt("format", "a");
                response.putOpt("result", JSONUtils.getJsonObject(body, mLogger_));
                return response;
            }
            else
            {
                // handle server error
                mLogger_.error("EVARemoteImageProcessor : processImage() : " +
                        "server error : " +
                        "response.code=%d " +
                        "error.response=%s", responseCode, httpAgent.getResponseAsString());
            }
        }
        catch(Exception e)
        {
            mLogger_.error("EVARemoteImageProcessor : processImage() : exception : " + e.getMessage());
        }

        // Reached after a non-200 status or any caught exception, so callers get the same
        // exception for both cases and the cause is only in the log.
        throw EVAVisionComponent.EVAVisonComponentException.OCR.TEXT_DETECT_ERROR;
    }

    /**
     * Builds a single request entry holding one feature of the given type and the image content.
     */
    private JSONObject createImageRequest(String base64ImageData, String type) throws Exception {
        JSONObject request = new JSONObject();
        JSONObject image = new JSONObject();
        image.putOpt("content", base64ImageData);

        JSONArray features = new JSONArray();
        JSONObject feature = new JSONObject();
        feature.putOpt("type", type);
        features.put(feature);

        request.putOpt("features", features);
        request.putOpt("image",image);
        mLogger_.debug("EVARemoteImageProcessor : createImageRequest() : request=" + request);
        return request;
    }
}
