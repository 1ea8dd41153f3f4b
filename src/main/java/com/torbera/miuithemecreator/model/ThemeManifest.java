/*
 * Reads a theme manifest XML file into a version string, a platform number and four locale-keyed
 * text maps. The constructor parses the file once and scans the root's direct child elements. A
 * single element such as title goes to putLocalizedText, while a wrapper such as titles passes its
 * nested elements to putLocalizedTexts, which also ends in putLocalizedText. A parse or number
 * error is printed and swallowed, leaving whatever had been read so far plus the defaults.
 */
package com.torbera.miuithemecreator.model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ThemeManifest {
    /**
     * Kept when the file has no version element or parsing stops before reaching it.
     */
    private String version = "1.0";
    private int platform;
    private Map<String, String> authors = new HashMap<String, String>();
    private Map<String, String> designers = new HashMap<String, String>();
    private Map<String, String> titles = new HashMap<String, String>();
    private Map<String, String> descriptions = new HashMap<String, String>();

    public ThemeManifest(File manifestFile) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Turns off expansion of external general and parameter entities for this parser.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // not every parser supports these features
            }
            DocumentBuilder dBuilder = factory.newDocumentBuilder();
            Document doc = dBuilder.parse(manifestFile);
            NodeList list = doc.getDocumentElement().getChildNodes();
            // A root with no children leaves every field at its default.
            if (list == null || list.getLength() <= 0) return;
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                // Text and comment nodes between elements are skipped.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element ele = (Element) node;
                    String tag = ele.getTagName();
                    // Both tags feed the same field, so when both appear the later one in the
                    // document wins.
                    if ("uiVersion".equals(tag) || "platform".equals(tag)) {
                        // The text must be a plain integer; spaces or letters throw
                        // NumberFormatException, which is caught below and stops the scan, so
                        // later elements are not read.
                        platform = Integer.parseInt(ele.getTextContent());
                    } else if ("version".equals(tag)) {
                        this.version = ele.getTextContent();
                    } else if ("author".equals(tag)) {
                        putLocalizedText(authors, ele);
                    } else if ("designer".equals(tag)) {
                        putLocalizedText(designers, ele);
                    } else if ("title".equals(tag)) {
                        putLocalizedText(titles, ele);
                    } else if ("description".equals(tag)) {
                        putLocalizedText(descriptions, ele);
                    } else if ("authors".equals(tag)) {
                        putLocalizedTexts(authors, "author", ele);
                    } else if ("designers".equals(tag)) {
                        putLocalizedTexts(designers, "designer", ele);
                    } else if ("titles".equals(tag)) {
                        putLocalizedTexts(titles, "title", ele);
                    } else if ("descriptions".equals(tag)) {
                        putLocalizedTexts(descriptions, "description", ele);
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the element's text under its locale attribute. DOM returns an empty string for a
     * missing attribute, and that case is stored under "fallback". A repeated locale overwrites
     * the earlier text, so of two title elements with locale en, the second is kept.
     */
    private static void putLocalizedText(Map<String, String> map, Element ele) {
        String locale = ele.getAttribute("locale");
        if (locale == null || locale.isEmpty()) {
            locale = "fallback";
        }
        String text = ele.getTextContent();
        map.put(locale, text);
    }

    private static void putLocalizedTexts(Map<String, String> map, String tagName, Element ele) {
        // Matches descendants at any depth in document order, not only direct children; the
        // results are all elements, so the cast below holds.
        NodeList nodeList = ele.getElementsByTagName(tagName);
        if (nodeList != null && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                putLocalizedText(map, (Element) node);
            }
        }
    }

    public Map<String, String> getDescriptions() {
        return descriptions;
    }

    public Map<String, String> getDesigners() {
        return designers;
    }

    public Map<String, String> getTitles() {
        return titles;
    }

    public int getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getAuthors() {
        return authors;
    }
}
