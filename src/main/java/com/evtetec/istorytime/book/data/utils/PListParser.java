/*
 * Parses a plist XML stream into a JSONObject by driving a JsonContentHandler with a SAX
 * XMLReader. It logs the result and then returns it.
 */
package com.evtetec.istorytime.book.data.utils;

import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PListParser {
    private final String TAG = "EvtetecPListParser";
    public JSONObject parsePlist(InputStream is) throws Exception {
        final SAXParserFactory saxPF = SAXParserFactory.newInstance();
        final SAXParser saxP = saxPF.newSAXParser();
        final XMLReader xmlR = saxP.getXMLReader();

        // Never resolve external entities or DTDs; plists only need the inline content.
        xmlR.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                // Every entity or DTD reference resolves to empty input, so parsing never opens
                // another source.
                return new InputSource(new StringReader(""));
            }
        });

        JsonContentHandler handler = new JsonContentHandler();

        xmlR.setContentHandler(handler);
        // Blocks until the whole stream is read. Any SAXException raised by the handler propagates
        // to the caller.
        xmlR.parse(new InputSource(is));

        JSONObject obj = handler.getResult();
        Log.v(TAG, obj.toString());

        return obj;
    }


}
