/*
 * Turns the bytes of one reply into ServiceEvent objects in document order, one per event element,
 * each with its name attribute and its own map of param names to values.
 */
package com.cydara.cueme.workbench.service;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a DM server reply, either {@code <events><event name="..">..</event>..</events>} or a bare
 * {@code <event>}, into ServiceEvents. A param is {@code <param name=".." value=".."/>} or
 * {@code <param name=".."><![CDATA[..]]></param>}; the params go into a HashMap.
 */
final class EventParser {

    /**
     * A malformed document throws from parse. A root that is itself an event yields one event;
     * otherwise every event element below the root, at any depth, is taken, and the array is empty
     * when there is none.
     */
    final ServiceEvent[] parseBytes(byte[] xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        List events = new ArrayList();
        if ("event".equals(root.getNodeName())) {
            events.add(root);
        } else {
            NodeList eventNodes = root.getElementsByTagName("event");
            for (int i = 0; i < eventNodes.getLength(); i++) {
                events.add(eventNodes.item(i));
            }
        }
        ServiceEvent[] result = new ServiceEvent[events.size()];
        for (int i = 0; i < result.length; i++) {
            Element event = (Element) events.get(i);
            HashMap params = new HashMap();
            // Finds param elements at any depth under this event, not only its direct children.
            NodeList paramNodes = event.getElementsByTagName("param");
            for (int j = 0; j < paramNodes.getLength(); j++) {
                Element param = (Element) paramNodes.item(j);
                // A value attribute wins over the element's text, even when both are present.
                String value = param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent();
                // When a name repeats, the later param overwrites the earlier one in the map.
                params.put(param.getAttribute("name"), value);
            }
            result[i] = new ServiceEvent(event.getAttribute("name"), params);
        }
        return result;
    }
}
