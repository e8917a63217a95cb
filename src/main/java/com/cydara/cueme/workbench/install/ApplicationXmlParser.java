/*
 * Converts an application descriptor XML string into a JSONObject by running a SAX parse with a
 * fresh instance of this class as the event handler. startElement builds a menu-item object for
 * each menuitem tag and an event object for each send tag. characters gathers element text into a
 * buffer that both tag callbacks reset. endElement copies trimmed text of simple elements into the
 * result and, when a menu, startup, menuitem or components tag closes, publishes what was
 * collected since the last reset. JSON errors inside the callbacks are logged, not thrown, so a
 * partly filled result can still be returned.
 */
package com.cydara.cueme.workbench.install;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns an application descriptor XML into a JSON object.
 */
public final class ApplicationXmlParser extends DefaultHandler {

    /** Logger. */
    private Logger logger = CuemeLogger.getLogger("com.cydara");

    /** App attributes. */
    private static final String NAME = "name";

    /** App attributes. */
    private static final String COMPONENTS = "components";

    /** App attributes. */
    private static final String COMPONENT = "component";

    /** App attributes. */
    private static final String MENU = "menu";

    /** App attributes. */
    private static final String MENUITEM = "menuitem";

    /** App attributes. */
    private static final String SEND = "send";

    /** App attributes. */
    private static final String STARTUP = "startup";

    /** App attributes. */
    private static final String VERSION = "version";

    /** App attributes. */
    private static final String DISPLAYNAME = "displayname";

    /** App attributes. */
    private static final String DESCRIPTION = "description";
    /** App attributes. */
    private static final String OFFLINEFLAG = "offlineflag";
    /** App attributes. */
    private static final String ADDNLINFO = "addnlInfo";

    /** App attributes. */
    private static final String ICONDATA = "iconData";

    /** menu items. */
    private JSONArray menuItems = new JSONArray();

    /** components. */
    private JSONArray components = new JSONArray();

    /** events. */
    private JSONArray startupEvents = null;

    /** current menu item. */
    private JSONObject currentMenuItem = null;

    /** the result. */
    private JSONObject result = null;

    /** StringBuffer for text. */
    private StringBuffer textBuffer = null;

    /**
     * Read and parse json from input.
     * @param inputDataToParse in
     * @return JSONObject
     * @throws IOException in
     * @throws ParserConfigurationException in
     * @throws SAXException in
     */
    public static JSONObject parse(final String inputDataToParse) throws IOException,
            ParserConfigurationException, SAXException {

        // Stays null unless the SAX parse finishes without throwing.
        JSONObject jsonResult = null;
        ApplicationXmlParser parser = new ApplicationXmlParser();
        try {
            // Must be set before parsing, because endElement writes every value straight into this
            // object.
            parser.result = new JSONObject();
            // getBytes() encodes with the platform default charset.
            ByteArrayInputStream in = new ByteArrayInputStream(inputDataToParse.getBytes());
            // Use an instance of ourselves as the SAX event handler
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With validation and namespace awareness off, tagName arrives as the raw qualified
            // name that the callbacks compare against the constants.
            factory.setValidating(false);
            factory.setNamespaceAware(false);

            try {
                // setFeature throws for a feature the parser does not support; the catch below
                // stops the remaining settings in this block but lets parsing go on.
                factory.setFeature("http://xml.org/sax/features/namespaces", false);
                factory.setFeature("http://xml.org/sax/features/validation", false);
                // Makes xmlns declarations show up as ordinary attributes.
                factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                // do not resolve external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // Only logged, so the parse still runs with whatever settings were applied before
                // the failure.
                parser.logger.error(e);
            }

            SAXParser saxParser = factory.newSAXParser();

            // Drives startElement, characters and endElement on this parser instance, which fill
            // parser.result.
            saxParser.parse(new InputSource(in), parser);
            jsonResult = parser.result;
        } catch (Exception ae) {
            // The exception is logged and rethrown unchanged, so callers see the original
            // IOException, SAXException or configuration error.
            parser.logger.error(ae);
            throw ae;
        }
        return jsonResult;
    }

    /** {@inheritDoc} */
    @Override
    public final void startElement(final String uri, final String localName, final String tagName,
            final Attributes attributes) {
        // Dropping the buffer here limits an element's text to what follows its last start tag, so
        // text before a child element is discarded.
        this.textBuffer = null;
        try {
            if (tagName.equals(MENUITEM)) {

                // getValue returns null when the attribute is absent, and org.json's put with a
                // null value leaves MenuItemName out.
                String name = attributes.getValue(NAME);
                currentMenuItem = new JSONObject();
                currentMenuItem.put("MenuItemName", name);

                // The object is added to the array now, so anything copied into it when the
                // menuitem closes also appears in menuItems.
                menuItems.put(currentMenuItem);
            } else if (tagName.equals(SEND)) {

                JSONObject jsonEvt = new JSONObject();
                // The event attribute is stored under typeStr; the other six keep their attribute
                // names.
                jsonEvt.put("typeStr", StringUtil.defaultIfEmpty(attributes.getValue("event"), ""));
                jsonEvt.put("src", StringUtil.defaultIfEmpty(attributes.getValue("src"), ""));
                jsonEvt.put("to", StringUtil.defaultIfEmpty(attributes.getValue("to"), ""));
                jsonEvt.put("target", StringUtil.defaultIfEmpty(attributes.getValue("target"), ""));
                jsonEvt.put("data", StringUtil.defaultIfEmpty(attributes.getValue("data"), ""));
                jsonEvt.put("url", StringUtil.defaultIfEmpty(attributes.getValue("url"), ""));
                jsonEvt.put("expr", StringUtil.defaultIfEmpty(attributes.getValue("expr"), ""));

                // Created lazily and set back to null when menu, startup or menuitem closes, so
                // each of those sees only the send events collected since the last reset.
                if (startupEvents == null) {
                    startupEvents = new JSONArray();
                }
                startupEvents.put(jsonEvt);
            }
        } catch (JSONException e) {
            logger.error(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void characters(final char[] ch, final int start, final int length) {
        // SAX may split one text node across several calls, so the pieces are appended rather than
        // replaced.
        String s = new String(ch, start, length);

        if (textBuffer == null) {
            textBuffer = new StringBuffer();
        }

        textBuffer = textBuffer.append(s);

    }

    /** {@inheritDoc} */
    @Override
    public final void endElement(final String uri, final String localName, final String tagName) {

        try {

            if (tagName.equals(NAME)) {

                // For an empty element getText returns null, and putting null removes the name
                // key.
                result.put("name", getText());
            } else if (tagName.equals(VERSION)) {

                result.put("version", getText());
            } else if (tagName.equals(DISPLAYNAME)) {

                result.put("display_name", getText());
            } else if (tagName.equals(DESCRIPTION)) {

                result.put("description", getText());
            } else if (tagName.equals(COMPONENT)) {

                String component = getText();
                // An empty element gives null and is skipped, but whitespace-only text trims to ""
                // and is added.
                if (component != null) {
                    components.put(component);
                }
            } else if (tagName.equals(MENU)) {

                if (JSONUtils.isNotEmpty(menuItems)) {
                    // The same array instance is stored, so a later menu close stores the same
                    // list again, including items added since.
                    result.put("menuitem", menuItems);
                }

                // Send events inside a menu but outside any menuitem are dropped here.
                startupEvents = null;
            } else if (tagName.equals(STARTUP)) {

                if (JSONUtils.isNotEmpty(startupEvents)) {
                    result.put("startup_events", startupEvents);
                }
                // Cleared so later menuitem or menu tags do not reuse these events.
                startupEvents = null;

            } else if (tagName.equals(MENUITEM)) {
                if (JSONUtils.isNotEmpty(startupEvents)) {
                    try {
                        // Only the first collected event is used; for example, a menuitem with two
                        // send tags passes just the first event's object.
                        JSONUtils.copyData(currentMenuItem, startupEvents.getJSONObject(0));
                    } catch (JSONException e1) {
                        logger.debug(
                                "ApplicationXMLParser: endElement :: Exception while copying json data %s",
                                e1.getMessage());
                    }
                }
                currentMenuItem = null;
                // Both are cleared so the next menuitem starts with no events.
                startupEvents = null;
            } else if (tagName.equals(COMPONENTS)) {
                if (JSONUtils.isNotEmpty(components)) {
                    // Component names collected anywhere before this closing tag are published
                    // together here.
                    result.put("components", components);
                }

            } else if (tagName.equals(OFFLINEFLAG)) {
                // Kept as the raw text; initialize in ResourceEncryptionHandler compares this
                // value with "N".
                result.put("offline_app", getText());
            } else if (tagName.equals(ADDNLINFO)) {
                String addnlInfo = getText();
                if (addnlInfo != null) {
                    // The text must be a JSON object; otherwise the JSONException is caught below,
                    // the result gets no addl_info and the buffer reset is skipped until the next
                    // tag.
                    JSONObject addInfoObj = new JSONObject(addnlInfo);
                    result.put("addl_info", addInfoObj);
                }
            } else if (tagName.equals(ICONDATA)) {
                String iconData = getText();
                if (StringUtil.isNotBlank(iconData)) {
                    // Blank or missing icon text leaves icon_data out entirely.
                    result.put("icon_data", iconData);
                }
            }

            // reset text buffer
            textBuffer = null;

        } catch (JSONException e) {
            // Logged only, so parsing goes on with the remaining elements.
            logger.error(e);

        }
    }

    /** @return the text */
    private String getText() {
        // Returns null when no text has arrived since the last tag; otherwise the buffered text
        // with surrounding whitespace removed.
        return (textBuffer != null ? textBuffer.toString().trim() : null);
    }

}
