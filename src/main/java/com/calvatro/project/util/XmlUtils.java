package com.calvatro.project.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML helpers over the JDK DOM parser.
 */
public abstract class XmlUtils {

    /**
     * Maps every element's local name to its trimmed text, e.g. {@code <int xmlns="x">0</int>}
     * gives int=0. For repeated names the last element wins.
     */
    public static Map<String, String> getMapFromXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList nodes = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagName("*");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            map.put(element.getLocalName(), element.getTextContent().trim());
        }
        return map;
    }
}
