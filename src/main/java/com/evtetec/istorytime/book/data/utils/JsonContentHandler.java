/*
 * Builds an org.json tree from the SAX events of a property-list XML document. Each dict becomes a
 * JSONObject and each array becomes a JSONArray. A new container, or a string, real, integer, true
 * or false value, goes into the current container under the last key read, or is appended when the
 * current container is an array. objectStack holds the parents so that endElement can step back
 * out. When the outermost container closes it becomes the result, and a top-level array is wrapped
 * under "root". Two static helpers read ints and doubles that may be stored as numbers or as
 * numeric strings.
 */
package com.evtetec.istorytime.book.data.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JsonContentHandler extends DefaultHandler {
    public static final String TAG = "EvtetecJsonContentHandler";
    /**
     * Holds the text received since the last start or end tag. It is cleared at both, so a leaf's
     * value holds only its own text.
     */
    StringBuilder builder = new StringBuilder(256);
    /**
     * Holds the ancestors of currentObject, with the nearest parent last.
     */
    List objectStack = new ArrayList();
    Object currentObject = null;
    String lastKey = null;
    /**
     * True while currentObject is a JSONObject, so values go in under lastKey. False while it is a
     * JSONArray, so values are appended.
     */
    boolean inObject = true;
    /**
     * Stays null until the outermost dict or array has closed.
     */
    JSONObject result = null;

    @Override
    public void startElement (final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        // Drops whitespace between tags so that it does not run into the next element's text.
        builder.setLength(0);
        if (localName.equals("dict")) {
            JSONObject newObject = new JSONObject();
            // The first container has no currentObject, so it becomes the root without being
            // pushed. A nested one is attached only when it has a key to go under or the parent is
            // an array.
            if (((lastKey != null) || (!inObject)) && (currentObject != null)) {
                try {
                    if (inObject) {
                        ((JSONObject) currentObject).put(lastKey, newObject);
                    } else {
                        ((JSONArray) currentObject).put(newObject);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
                // The parent is pushed only after the child is attached, so the matching
                // endElement pops back to it.
                objectStack.add(currentObject);
            }
            currentObject = newObject;
            inObject = true;
        }
        if (localName.equals("array")) {
            JSONArray newObject = new JSONArray();
            if (((lastKey != null) || (!inObject)) && (currentObject != null)) {
                try {
                    if (inObject) {
                        ((JSONObject) currentObject).put(lastKey, newObject);
                    } else {
                        ((JSONArray) currentObject).put(newObject);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
                objectStack.add(currentObject);
            }
            currentObject = newObject;
            inObject = false;
        }
    }

    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        super.characters(ch, start, length);
        // The parser may split one element's text across several calls, so each chunk is appended.
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {

        // Keys are trimmed, cut at the first space and lowercased. For example, "Page Count"
        // becomes "page" and "Title" becomes "title".
        if (localName.equals("key")) {
            final String tempKey = builder.toString().trim();
            final int spaceIndex = tempKey.indexOf(' ');
            if (spaceIndex != -1) {
                lastKey = tempKey.substring(0,spaceIndex).toLowerCase();
            } else {
                lastKey = tempKey.toLowerCase();
            }
        }

        if (localName.equals("dict") || localName.equals("array")) {
            // A non-empty stack means a nested container has closed. Its parent becomes current
            // again, and inObject is restored from the parent's type.
            if (objectStack.size() > 0) {
                final int previous = objectStack.size() - 1;
                final Object previousObject = objectStack.remove(previous);
                if (previousObject instanceof JSONArray) {
                    inObject = false;
                } else {
                    inObject = true;
                }
                currentObject = previousObject;
            } else {
                // An empty stack means the outermost container has closed. For example,
                // <array><string>a</string></array> yields {"root":["a"]}.
                if (inObject) {
                    result = (JSONObject)currentObject;
                } else {
                    result = new JSONObject();
                    try {
                        result.put("root", (JSONArray) currentObject);
                    } catch (JSONException e) {
                        throw new SAXException(e.getMessage());
                    }
                }
                // Resets the state so a later top-level container starts fresh rather than
                // attaching to the finished one.
                currentObject = null;
                inObject = true;
            }
        }

        if (localName.equals("string")) {
            // Unlike keys, string values are kept untrimmed.
            String val = builder.toString();
            if (((lastKey != null) || (inObject == false)) && (currentObject != null)) {
                try {
                    if (inObject) {
                        ((JSONObject) currentObject).put(lastKey, val);
                    } else {
                        ((JSONArray) currentObject).put(val);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
            }
        }

        if (localName.equals("real")) {
            double dVal;
            try {
                // Double.parseDouble tolerates surrounding whitespace. Text such as "abc" raises a
                // SAXException.
                dVal = Double.parseDouble(builder.toString());
            } catch (Exception ex) {
                throw new SAXException("Error parsing real: " + builder.toString());
            }
            if (((lastKey != null) || (inObject == false)) && (currentObject != null)) {
                try {
                    if (inObject) {
                        ((JSONObject) currentObject).put(lastKey, dVal);
                    } else {
                        ((JSONArray) currentObject).put(dVal);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
            }
        }

        if (localName.equals("integer")) {
            int iVal;
            try {
                // Integer.parseInt rejects surrounding whitespace and values outside the int
                // range, so "5" parses but " 5" or "3000000000" raises a SAXException.
                iVal = Integer.parseInt(builder.toString());
            } catch (Exception ex) {
                throw new SAXException("Error parsing int: " + builder.toString());
            }
            if (((lastKey != null) || (inObject == false)) && (currentObject != null)) {
                try {
                    if (inObject) {
                        ((JSONObject) currentObject).put(lastKey, iVal);
                    } else {
                        ((JSONArray) currentObject).put(iVal);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
            }
         }

        // The true and false elements carry no text, so the value comes from the tag name alone.
        if (localName.equals("true")) {
            if (((lastKey != null) || (inObject == false)) && (currentObject != null)) {
                try {
                    if (inObject) {
                        ((JSONObject) currentObject).put(lastKey, true);
                    } else {
                        ((JSONArray) currentObject).put(true);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
            }
        }

        if (localName.equals("false")) {
            if (((lastKey != null) || (inObject == false)) && (currentObject != null)){
                try {
                    if (inObject) {
                          ((JSONObject) currentObject).put(lastKey, false);
                    } else {
                          ((JSONArray) currentObject).put(false);
                    }
                } catch (JSONException ex) {
                    throw new SAXException("Error creating new JSON Object: " + lastKey);
                }
            }
        }

        // Clears the text after every closing tag so that it does not carry into a parent or
        // sibling.
        builder.setLength(0);

    }

    /**
     * Returns null until a complete outermost dict or array has been parsed.
     */
    public JSONObject getResult() {
        return result;
    }

    /**
     * A missing key gives null from opt and so returns defaultVal. A Number is truncated, so 3.9
     * becomes 3. Anything else is parsed from its string, so "12" gives 12 and "abc" keeps the
     * default.
     */
    public static int safeOptInt(final JSONObject obj, final String key, int defaultVal)
    {
        final Object o = obj.opt(key);
        if (o != null)
        {
            if (o instanceof Number)
                defaultVal = ((Number)o).intValue();
            else
            {
                //Object is not a number. Try converting it from a string.
                final String oStr = o.toString();
                try {
                    defaultVal = Integer.parseInt(oStr);
                } catch (final NumberFormatException ex) {
                    //Not numeric: keep the default value.
                }
            }
        }
        return defaultVal;
    }
    /**
     * Works the same way for doubles. For example, 7 gives 7.0, "2.5" gives 2.5, and "n/a" or a
     * missing key returns defaultVal.
     */
    public static double safeOptDouble(final JSONObject obj, final String key, double defaultVal)
    {
        final Object o = obj.opt(key);
        if (o != null)
        {
            if (o instanceof Number)
                defaultVal = ((Number)o).doubleValue();
            else
            {
                //Object is not a number. Try converting it from a string.
                final String oStr = o.toString();
                try {
                    defaultVal = Double.parseDouble(oStr);
                } catch (final NumberFormatException ex2) {
                    //Not numeric: keep the default value.
                }
            }
        }
        return defaultVal;
    }

}
