/*
 * Parses small property-list documents with PListParser and checks the JSON it builds. parse wraps
 * a body in the plist header and root element, then passes the UTF-8 bytes to parsePlist. The
 * tests cover how keys are normalised, how values are typed and what happens to a root array.
 */
package com.evtetec.istorytime.book.data.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PListParserTest {

	private JSONObject parse(String body) throws Exception {
		String xml = "<?xml version=\"1.0\"?><!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
				+ "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"><plist version=\"1.0\">" + body + "</plist>";
		return new PListParser().parsePlist(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void dictKeysAreCutAtTheFirstSpaceAndLowerCasedAndValuesTyped() throws Exception {
		// For " Font_Size extra", the leading space is dropped, the rest is cut at the next space
		// and lower-cased, giving "font_size". The real, integer and true elements become a
		// double, an int and a boolean.
		JSONObject obj = parse("<dict><key> Font_Size extra</key><real>25.5</real><key>pages</key><array>"
				+ "<dict><key>number</key><integer>2</integer><key>text</key><string> Hello </string>"
				+ "<key>loop</key><true/></dict></array></dict>");
		assertEquals(25.5, obj.getDouble("font_size"), 0.0001);
		JSONObject page = obj.getJSONArray("pages").getJSONObject(0);
		assertEquals(2, page.getInt("number"));
		// String values keep their surrounding spaces, unlike keys.
		assertEquals(" Hello ", page.getString("text"));
		assertTrue(page.getBoolean("loop"));
	}

	@Test
	public void aRootArrayIsWrappedUnderRoot() throws Exception {
		// An array at the root has no key of its own, so it is placed under "root".
		JSONObject obj = parse("<array><string>a</string><string>b</string></array>");
		assertEquals("b", obj.getJSONArray("root").getString(1));
	}
}
