/*
 * Reads the InkML text held by an InkData with a SAX parser and adds one TraceInfo per trace
 * element back into that storage. Brush elements and their brushProperty children are collected
 * into InkUtil objects keyed by their xml:id. Each trace then looks up its brush by brushRef and
 * turns the brush's color into an Android RGB value. The trace's point text is gathered across
 * characters calls between its start and end tags. Parser state is reset after every trace, so one
 * instance handles a whole document but must be used on one thread.
 */
package com.cydara.mmi.ink.data;

import android.graphics.Color;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PropertyReader;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ink ml trace parser. 
 *
 */
final class InkmlTraceParser extends DefaultHandler {
    
    /**
     * IN Trace
     */
    private boolean inTrace = false;

    /**
     * Brush being built; endElement files it under its xml:id and starts a fresh one, so
     * properties always land on the brush currently open.
     */
    private InkUtil brush = new InkUtil();

    /**
     * Maps brush xml:id to its InkUtil; a trace whose brushRef names no brush seen before it gets
     * null, and the parse stops there.
     */
    private Hashtable brushes = new Hashtable();

    /**
     * Brush Ref id
     */
    private  String brushRefId = null;

    /**
     * Duration of trace
     */
    private  String duration = null;
    
    /**
     * Trace offset
     */
    private  String traceOffset = null;

    /**
     * Trace information
     */
    private  String traceInfo = "";
    
    /**
     * Logger
     */
    private Logger logger = null;
    
    /**
     * InkStorage object where trace to be parsed should go.
     */
    private InkData storage = null;

    
    /**
     * Parser constructor.
     *
     * @param storageObj
     * @param logger
     */
    public InkmlTraceParser(InkData storageObj,Logger logger) {
    	this.logger = logger;
        storage = storageObj;
    }

    /**
     * Strips the # symbol.
     *
     */
    private static String stripHash(String str) {
        // When a # appears anywhere the first character is dropped, e.g. "#b1" becomes "b1"; null
        // comes back unchanged.
        String rString = str;
        
        if ( str!= null && str.indexOf("#") != -1 ) {
            rString = str.substring(1);
        }
        return rString;
    }

    /**
     * Parses the inkml text of the storage object and adds its traces to it.
     *
     */
    protected final void parse() throws Exception {
        ByteArrayInputStream istream = null;
        try {

            // Traces are added directly to the same storage object the text comes from.
            istream = new ByteArrayInputStream(storage.getInkmlText().getBytes());

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            spf.setNamespaceAware(false);

            // With the Android platform property, namespace processing is off and prefixed
            // qualified names are reported, which the "inkml:" name checks in the callbacks rely
            // on.
            String platformName = PropertyReader.getProperty("platform");
            if (platformName != null && platformName.equals("Android")) {
                spf.setFeature("http://xml.org/sax/features/namespaces", false);
                spf.setFeature("http://xml.org/sax/features/validation", false);
                spf.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            }
            javax.xml.parsers.SAXParser parser =  spf.newSAXParser();
            parser.parse(istream, this);
        } catch (Exception e) {
        	// Any failure, including one thrown from a callback, ends the parse here and is only
        	// logged; traces added before it stay in storage.
        	logger.error(e);
        }  finally{
        	FileUtils.closeQuitely(istream, logger);
        }
    }

    @Override
    public final void characters( char[] ch, int start,int length ) {
        // SAX may split one text run into several calls, so the text is appended until the trace
        // ends.
        if (inTrace) {
            String text = new String(ch, start, length) ;
           
            traceInfo +=text;
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        // The same InkUtil setters hold brush data: color in the status, width in the thumbnail,
        // style in the display message.
        if (qName.equals("inkml:brush")) {
            brushes.put(brush.getInkId(), brush);
            brush = new InkUtil();
        } else if (qName.equals("inkml:trace")) {
            // end the trace element
            InkUtil inkUtil = (InkUtil)brushes.get(brushRefId);
            TraceInfo trace = new TraceInfo();
            // this might throw a number format exception. Which will be caught by the caller.
            trace.channelCount = Integer.parseInt(inkUtil.getDisplayMsg()); 
            trace.sampleRate = Integer.parseInt(inkUtil.getThumbnail());
            String colorVal = inkUtil.getStatus();
            int red;
            int green;
            int blue;
            int colorValues[] = new int[3];        
            
      
            // An alpha-prefixed color drops its two alpha digits: "#FF102030" becomes "#102030",
            // giving red 16, green 32, blue 48.
            if(colorVal.length() >= 9) {
                colorVal = colorVal.substring(0, 1)+colorVal.substring(3);
            }
            
            red = Integer.parseInt(colorVal.substring(1,3), 16);
            green = Integer.parseInt(colorVal.substring(3,5), 16);
            blue = Integer.parseInt(colorVal.substring(5), 16);
            
            colorValues[0] = red;
            colorValues[1] = green;
            colorValues[2] = blue;
            
            trace.bitDepth =  Color.rgb(colorValues[0],
            							colorValues[1],
            							colorValues[2]);
           
        
            logger.debug("=========>RGB value===%d",trace.bitDepth);
            // unit and label carry the timeOffset and duration text that InkHandler.playInk later
            // parses as numbers.
            trace.unit = traceOffset;
            trace.label = duration;
            trace.traceData = traceInfo;
            storage.addStroke(trace);
            // Reset so the next trace starts with empty text and no brush reference.
            brushRefId = null;
            traceInfo = "";
            inTrace = false;

        } else if (qName.equals("ink")) {

        }
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
        // converting the attributes into hashtable
        Hashtable attributes = new Hashtable();
        
        // Attributes are keyed by qualified name, so lookups use "xml:id" with its prefix.
        for (int i = 0; i < attr.getLength(); i++) {
            attributes.put(attr.getQName(i), attr.getValue(i));
        }
        
        if (qName.equals("inkml:brush")) {
            brush.setInkId( (String) attributes.get("xml:id"));
            
        } else if (qName.equals("inkml:brushProperty")) {
            String property = (String) attributes.get("name");
            String value = (String) attributes.get("value");
            
            if (property != null && value != null) {
                if (property.trim().equals("color")) {
                    brush.setStatus(value);
                    
                } else if (property.trim().equals("width")) {
                    brush.setThumbnail(value);
                    
                } else if (property.trim().equals("style")) {
                    brush.setDisplayMsg(value);
                }
            }
            
        } else if (qName.equals("inkml:context")) {
            brush.setDisplayName((String) attributes.get("xml:id"));
            
        } else if (qName.equals("inkml:trace")) {
            brushRefId = (String) attributes.get("brushRef");
            brushRefId = stripHash(brushRefId);
            
            String contextId = ((String) attributes.get("contextRef"));
            contextId = stripHash(contextId);
            // The context id is written onto the brush object currently open, not onto the brush
            // the trace refers to.
            brush.setDisplayName( contextId );
            
            duration = (String) attributes.get("duration");
            traceOffset = (String) attributes.get("timeOffset");
            inTrace = true;
        }
    }
}
