/*
 * Turns an update-description XML string into a JSON array with one object per application or
 * component element. parseUpdateXml creates a fresh handler, runs a non-validating SAX parse with
 * it, and returns the handler's result array, or null if anything throws. During the parse,
 * startElement opens records and patches, characters gathers element text, and endElement trims
 * that text and stores it on the current record or patch. The callbacks share currentObject,
 * currentPatch, compPatchList and textBuffer, so patch elements are expected inside CompPatch,
 * which sits inside an application or component.
 */
package com.cydara.cueme.workbench.service;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used as a SAX parse to parse the 
 * xml document containing the info on available 
 * updates.
 */

public final class UpdateXmlParser extends DefaultHandler{
	/** The root element name*/
	 private static String updatesRootName = "cuemeUpdates";
	 
	 /** The logger instance*/
     private Logger logger = CuemeLogger.getLogger("com.cydara");
	
	/** This is used to collect the text inside the tag*/
    private StringBuffer textBuffer = null;
    
    /** This represents the jsonarray used to collect results.*/
    private JSONArray resultArray = null;
    
    /** This is the current object being used to collect the xml tags*/
    private JSONObject currentObject = null;
    /**
     * compPatchList gathers patch objects between the CompPatch start and end tags; currentPatch
     * is non-null only between patch start and end, and while it is set a size value goes to the
     * patch instead of the record.
     */
    private List compPatchList =null;
    private JSONObject currentPatch = null;
    
    /**
     * Tag names are matched against qName with exact, case-sensitive equals; several are stored
     * under other JSON keys, e.g. implVersion becomes impl_version and mandatoryflag becomes
     * mandatory.
     */
    private static final String applicationTag       = "application";
    private static final String componentTag         = "component";
    private static final String compPatchTag         = "CompPatch";
    private static final String patchTag             = "patch";
    private static final String patchVersionTag      = "patchVersion";
    private static final String patchUrlTag          = "patchUrl"; 
    private static final String nameTag              = "name";
    private static final String versionTag           = "version";
    private static final String implVersionTag       = "implVersion";
    private static final String urlTag               = "url";
    private static final String actionTag            = "action";
    private static final String classNameTag         = "class-name"; 
    private static final String groupNameTag         = "group-name"; 
    private static final String typeTag              = "type"; 
    private static final String dataTag              = "data"; 
    private static final String sizeTag              = "size";
    private static final String mandatoryFlagTag     = "mandatoryflag";
    private static final String componentsTag        = "components";
    private static final String minClientSupportedTag= "minClientSupported";
    private static final String releaseNoteTag       = "releasenote";
    private static final String offlineFlagTag       = "offlineflag";
    private static final String addnlInfoTag         = "addnlInfo";
    private static final String mandatoryVersionTag  = "mandatoryVersion";
    
    /**
     * This method is used to parse the update xml input. 
     * Returns null if parse error.
     */
    public static JSONArray parseUpdateXml(final String updateXmlStr) {
        // A new handler per call gives each parse its own buffer, current objects and result
        // array.
        UpdateXmlParser updateXmlParser = new UpdateXmlParser();
        updateXmlParser.logger.debug("UpdateXMLParser : parseUpdateXML :: start");
        try {
            // Created before parsing because startElement appends each new record to it straight
            // away.
            updateXmlParser.resultArray = new JSONArray();
            // Get a SAXParser from the SAXParserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            spf.setNamespaceAware(false);

            // Configure the parser features
            try {
                // An exception from any setFeature call skips the remaining calls in this block;
                // it is only logged and the parse still goes ahead. The last two calls turn off
                // loading of external general and parameter entities.
                spf.setFeature("http://xml.org/sax/features/namespaces", false);
                spf.setFeature("http://xml.org/sax/features/validation", false);
                spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                 updateXmlParser.logger.error(e);
            }
            
            SAXParser saxParser = spf.newSAXParser();
            // This instance handles the parse events
            saxParser.parse(new InputSource(new ByteArrayInputStream(updateXmlStr.getBytes())), updateXmlParser);
            updateXmlParser.logger.debug("UpdateXMLParser : parseUpdateXML :: end");
         } catch (Exception e) {
        	 // On any failure the partial results are dropped and null is returned, not an empty
        	 // array, so callers must check for null.
        	 updateXmlParser.logger.error("UpdateXMLParser : parseUpdateXML() : end , failed to parse update.xml : returning null.",e);
        	 return null;
         }
        
         return updateXmlParser.resultArray;
    }
    
    /**
     * SAX may split one element's text across several calls, so the chunks are appended until the
     * next start or end tag clears the buffer.
     */
    public final void characters(final char[] ch, final int start, final int length) {
        String tempString = new String(ch, start, length);

        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }
        textBuffer = textBuffer.append(tempString);
    }
    
	/**
	 * These overrides only delegate: DefaultHandler ignores recoverable errors and rethrows fatal
	 * ones, which aborts the parse.
	 */
	public final void endDocument() throws SAXException {
		super.endDocument();		
	}
	public final void error(final SAXParseException arg0) throws SAXException {
		super.error(arg0);		
	}
	public final void fatalError(final SAXParseException arg0) throws SAXException {
		super.fatalError(arg0);		
	}
	public final void startDocument() throws SAXException {
		super.startDocument();		
	}
	/**
     * This method is invoked by the ParseHandler when 
     * it comes across the finishing tag 
     * </element>
     */
    public final void endElement(final String uri, final String localName, final String qName) {
		try {
		    // The record already sits in resultArray from startElement, so dropping the reference
		    // only ends field collection for it.
		    if (qName.equals(applicationTag) || qName.equals(componentTag)) {
		        currentObject = null;
		    } else if (qName.equals(nameTag)) {
			    currentObject.put("name", getElementText());
			} else if (qName.equals(actionTag)) {
				currentObject.put("action", getElementText());
			} else if (qName.equals(versionTag)) {
			    currentObject.put("version", getElementText());
			} else if (qName.equals(implVersionTag)) {
			    currentObject.put("impl_version", getElementText());
			} else if (qName.equals(urlTag)) {
				currentObject.put("url", getElementText());
			} else if (qName.equals(classNameTag)) {
				currentObject.put("class_name", getElementText());
			} else if (qName.equals(groupNameTag)) {
				currentObject.put("groupName", getElementText());
			} else if (qName.equals(typeTag)) {
				currentObject.put("type", getElementText());
			} else if (qName.equals(dataTag)) {
				currentObject.put("data", getElementText());
			} else if (qName.equals(mandatoryFlagTag)) {
				currentObject.put("mandatory", getElementText());
			} else if (qName.equals(minClientSupportedTag)) {
				currentObject.put("min_client_req", getElementText());
			} else if (qName.equals(releaseNoteTag)) {
				currentObject.put("release_notes", getElementText());
			} else if (qName.equals(mandatoryVersionTag)) {
				currentObject.put("mandatory_version", getElementText());
			} else if(qName.equals(sizeTag)) {
				// Non-numeric or missing text stores 0, e.g. "2048" gives 2048 but "2 KB" gives 0.
				String componentSize =  getElementText();
				if(currentPatch ==null)
				{	try
					{
			    	  currentObject.put("size", Long.parseLong(componentSize));
					}catch(Exception e){
						currentObject.put("size", 0);
					}
				}else {
					try
					{
			    	  currentPatch.put("size", Long.parseLong(componentSize));
					}catch(Exception e){
						currentPatch.put("size", 0);
					}
				}
			}  else if(qName.equals(componentsTag)) {
				// Text such as "a,b" is split into two entries; split does not trim, so "a, b"
				// keeps the leading space. Blank or missing text stores an empty array.
				JSONArray componentArray =new JSONArray();
				String component =  getElementText();
				if(!StringUtil.isBlankOrNull(component))
				{
					 String [] components = component.split(",");
			    	  componentArray =  JSONUtils.getJSONArray(components);
				}
				
			    currentObject.put("components", componentArray);
			} else if (qName.equals(compPatchTag)) {
				// The list object itself is stored, then the reference is cleared so the next
				// CompPatch starts a new list.
				currentObject.put("compPatch", compPatchList);
				compPatchList = null;
			} else if (qName.equals(patchTag)) {
				// Adds the finished patch to the list opened by the enclosing CompPatch start tag.
				compPatchList.add(currentPatch);
				 currentPatch = null;
			} else if (qName.equals(patchVersionTag)) {
				String patchVersion = getElementText();
				currentPatch.put("patchVersion", patchVersion);
			} else if (qName.equals(patchUrlTag)) {
				String patchUrl = getElementText();
				// The patch URL is stored under the key url, the same key a record uses.
				currentPatch.put("url", patchUrl);
			} else if (qName.equals(offlineFlagTag)) {
				String offlineApp = getElementText();
				currentObject.put("offline_app", offlineApp);
			} else if (qName.equals(addnlInfoTag)) {
				// The text must be a JSON object; whitespace-only or malformed text raises
				// JSONException, which is caught below, so addl_info is left unset.
				String addnlInfo = getElementText();
				if (addnlInfo != null) {
					JSONObject addl_info =new JSONObject(addnlInfo);
					currentObject.put("addl_info", addl_info);
				}
			} 
	    } catch (JSONException e) {
	    	// Only JSONException is caught here; any other runtime exception ends the parse and
	    	// makes parseUpdateXml return null.
	    	logger.debug("UpdateXmlParser : endElement :: JSON exception %s",e.toString());
	    	logger.error(e);
	    }
	    // Clearing after every end tag makes each element's text start empty.
	    textBuffer = null;
    }

    /**
     * This method is invoked by the ParseHandler when 
     * it comes across the starting tag 
     * <element ...>
     */
   
    public final void startElement(final String uri, final String localName, final String qName,
                             final Attributes attributes) {
    	try {			
			// Both tags start a record that is added to the results at once; isApplication tells
			// the two kinds apart.
			if (qName.equals(applicationTag)) {
			     currentObject = new JSONObject();
			     currentObject.put("isApplication", true);
			     resultArray.put(currentObject);
			} else if (qName.equals(componentTag)) {
			     currentObject = new JSONObject();
			     currentObject.put("isApplication", false);
			     resultArray.put(currentObject);
			} else if (qName.equals(compPatchTag)) {
				 compPatchList = new ArrayList();
			}
			else if (qName.equals(patchTag)) {
				currentPatch = new JSONObject();
			}
		} catch (Exception e) {
	    	logger.debug("UpdateXMLParser : startElement :: exception %s",e.toString());
	   	}
	   	// Also clearing on start tags keeps whitespace or text before a child element out of that
	   	// child's value.
	   	textBuffer = null;
	   
	}
    
    /**
     * Get the text between two tags if it 
     * exists otherwise it returns null
     * @return the trimmed element text or null
     */
    private String getElementText() {
        // Null means no characters arrived since the last tag; otherwise the trimmed text is
        // returned, which may be empty.
        String elementText = null;
        
        if (textBuffer != null) {
            elementText = textBuffer.toString().trim();
        }
        
        return elementText;
    }
    
    
    
}
