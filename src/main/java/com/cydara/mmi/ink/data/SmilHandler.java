/*
 * Reads the SMIL text held by an InkData, runs a non-validating SAX parse over it with this object
 * as the handler, and gathers one entry per audio element. In timed mode each entry is an InkAudio
 * whose duration and start time come from the element's dur and begin attributes, and an audio
 * object that findAudioByName returns is reused. Otherwise each entry is just the src string.
 * Parser features are set differently when the "platform" property reads Android, where an
 * unsupported feature is tolerated instead of ending setup. Any exception during setup or parsing
 * is logged, not thrown, so callers see whatever entries were gathered before the failure.
 */
package com.cydara.mmi.ink.data;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PropertyReader;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX callback that collects the audio entries named in a SMIL document. Call parse once, then
 * read getEntries.
 */
final class SmilHandler extends DefaultHandler {

    /**
     * Holds InkAudio objects in timed mode and src strings otherwise; getEntries hands out this
     * same Vector.
     */
    private Vector entries;
    private Logger logger;
    private InkData ink;
    /**
     * Fixed at construction; selects the InkAudio branch or the plain src branch in startElement.
     */
    private boolean timed;


    public SmilHandler(boolean timed, InkData ink, Logger logger) {
        entries = new Vector();
        this.logger = null;
        this.ink = null;

        this.timed = timed;
        this.logger = logger;
        this.ink = ink;
    }

    protected final void parse() throws Exception {
        ByteArrayInputStream byteArrayinputStream = null;
        try {
            // getBytes uses the platform default charset. A null SMIL string throws
            // NullPointerException here, which the catch below logs.
            byteArrayinputStream = new ByteArrayInputStream(ink.getSmil().getBytes());
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            saxParserFactory.setValidating(false);
            saxParserFactory.setNamespaceAware(false);
            // Only the Android path tolerates unsupported features. Elsewhere a setFeature failure
            // jumps straight to the catch, and the document is never parsed.
            String s = PropertyReader.getProperty("platform");
            if (s != null && s.equals("Android")) {
                disableFeatureIfSupported(saxParserFactory, "http://xml.org/sax/features/namespaces");
                disableFeatureIfSupported(saxParserFactory, "http://xml.org/sax/features/validation");
                try {
                    // Unlike the other features set here, this one is switched on; if the parser
                    // rejects it, that is only logged.
                    saxParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                } catch (Exception ex) {
                    logger.debug("feature not supported by parser : %s", "http://xml.org/sax/features/namespace-prefixes");
                }
                // the SMIL data may come from a server, so external entities are not resolved
                disableFeatureIfSupported(saxParserFactory, "http://xml.org/sax/features/external-general-entities");
                disableFeatureIfSupported(saxParserFactory, "http://xml.org/sax/features/external-parameter-entities");
            } else {
                // the SMIL data may come from a server, so external entities are not resolved
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // The parser calls startElement for each element, so entries grow during this call.
            saxParser.parse(byteArrayinputStream, this);
        } catch (Exception ex) {
            logger.error(ex);
        } finally {
            // Runs on success and failure alike, so the stream is closed even when setup threw
            // before parsing.
            FileUtils.closeQuitely(byteArrayinputStream, logger);
        }

    }

    /**
     * Swallows any exception from setFeature, so one unsupported feature does not stop the factory
     * setup.
     */
    private void disableFeatureIfSupported(SAXParserFactory saxParserFactory, String feature) {
        try {
            saxParserFactory.setFeature(feature, false);
        } catch (Exception ex) {
            logger.debug("feature not supported by parser : %s", feature);
        }
    }

    /**
     * Text content is ignored; only start-tag attributes feed the entries.
     */
    @Override
    public final void characters(char ac[], int i, int j) throws SAXException {
    }

    /**
     * End tags carry nothing the entries need.
     */
    @Override
    public final void endElement(String s, String s1, String s2) throws SAXException {
    }

    @Override
    public final void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException {
        logger.debug("start element : qName : %s", s2);
        // Compares the raw qName. With namespace awareness off, a prefixed name such as
        // "smil:audio" would not match.
        if (s2.equals("audio")) {
            String s3 = attributes.getValue("src");
            // In timed mode, "dur" and "begin" must both be present and be whole numbers. A
            // missing or non-numeric value throws NumberFormatException out of the callback, and
            // parse then catches and logs it.
            if (timed) {
                String s4 = attributes.getValue("dur");
                String s5 = attributes.getValue("begin");
                // When found, the existing object is updated in place, so its new timing is seen
                // by anything else holding it.
                InkAudio inkaudio = ink.findAudioByName(s3);
                if (inkaudio != null) {
                    inkaudio.duration = Long.parseLong(s4);
                    inkaudio.startTime = Long.parseLong(s5);
                } else {
                    // A fresh InkAudio gets only its name and timing, with no audio data.
                    inkaudio = new InkAudio();
                    inkaudio.duration = Long.parseLong(s4);
                    inkaudio.startTime = Long.parseLong(s5);
                    inkaudio.name = s3;
                }
                // Unlike the untimed branch, an entry is added even when src is absent, with a
                // null name.
                entries.add(inkaudio);
            } else if (s3 != null) {
                if (entries == null) {
                    entries = new Vector();
                }
                entries.add(s3);
            }
        }
    }

    /**
     * Returns the live Vector, not a copy; it is empty if no audio element was seen or parsing
     * failed before one.
     */
    public final Vector getEntries() {
        return entries;
    }
}
