/*
 * Robolectric tests of OneCSerializer, which turns Maps and Lists into an XML form of typed pair,
 * Key and Value elements. It also loads such XML back into a given Map or List and returns whether
 * that succeeded.
 */
package rs.core.utils;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OneCSerializerTest
{
	/**
	 * Covers each value type the loader maps, a Key without xsi:type, hex and fractional decimals,
	 * a percent-encoded string, a nested Map and nested Arrays. A last pair after them shows that
	 * parsing returns to the outer level.
	 */
	private static final String XML = "<Map xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
			+ "<pair><Key xsi:type=\"xs:string\">n</Key><Value xsi:type=\"xs:decimal\">42</Value></pair>\n"
			+ "<pair><Key>d</Key><Value xsi:type=\"xs:decimal\">12.5</Value></pair>\n"
			+ "<pair><Key>h</Key><Value xsi:type=\"xs:decimal\">0x1F</Value></pair>\n"
			+ "<pair><Key>b</Key><Value xsi:type=\"xs:boolean\">true</Value></pair>\n"
			+ "<pair><Key>s</Key><Value xsi:type=\"xs:string\">a%3Cb</Value></pair>\n"
			+ "<pair><Key>t</Key><Value xsi:type=\"xs:dateTime\">2024-03-05T10:20:30</Value></pair>\n"
			+ "<pair><Key>bin</Key><Value xsi:type=\"xs:base64Binary\">AQID</Value></pair>\n"
			+ "<pair><Key>m</Key><Value xsi:type=\"Map\"><pair><Key>Value</Key><Value xsi:type=\"xs:string\">inner</Value></pair></Value></pair>\n"
			+ "<pair><Key>a</Key><Value xsi:type=\"Array\"><Value xsi:type=\"xs:decimal\">1</Value><Value xsi:type=\"Array\"><Value xsi:type=\"xs:string\">x</Value></Value></Value></pair>\n"
			+ "<pair><Key>after</Key><Value xsi:type=\"xs:string\">end</Value></pair>\n"
			+ "</Map>";

	@Test
	public void loadsNestedMapAndArray()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		assertTrue(OneCSerializer.load(map, XML));

		// Whole decimals load as Long, 12.5 as Double and 0x1F as 31L; the string is
		// percent-decoded and the binary is Base64-decoded.
		assertEquals(42L, map.get("n"));
		assertEquals(12.5, map.get("d"));
		assertEquals(31L, map.get("h"));
		assertEquals(true, map.get("b"));
		assertEquals("a<b", map.get("s"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])map.get("bin"));

		// xs:dateTime loads as a Calendar with the written fields.
		Calendar t = (Calendar)map.get("t");
		assertEquals(2024, t.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, t.get(Calendar.MONTH));
		assertEquals(5, t.get(Calendar.DAY_OF_MONTH));
		assertEquals(10, t.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, t.get(Calendar.SECOND));

		assertEquals(mapOf("Value", "inner"), map.get("m"));
		assertEquals(Arrays.asList(1L, Arrays.asList("x")), map.get("a"));
		assertEquals("end", map.get("after"));
		// There are ten top-level pairs, because nested pairs stay inside their own Map.
		assertEquals(10, map.size());
	}

	private static Map<String, Object> mapOf(String key, Object value)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	@Test
	public void storesAndLoadsBack()
	{
		// Markup characters, &, % and nulls, both in the map and in a list, must survive a store
		// and load round trip, compared by Map.equals.
		Map<String, Object> map = mapOf("s", "<tag>");
		map.put("n", 7L);
		map.put("b", false);
		map.put("m", mapOf("k", "v"));
		map.put("a", new ArrayList<Object>(Arrays.asList(1L, null, "two")));
		map.put("text", "R&D: 1+1 is 100%");
		map.put("none", null);

		String xml = OneCSerializer.store(map);
		assertTrue(xml.startsWith("<Map xmlns=\"http://v8.1c.ru/8.1/data/core\""));

		Map<String, Object> back = new HashMap<String, Object>();
		assertTrue(OneCSerializer.load(back, xml));
		assertEquals(map, back);

		// storeraw() writes the bare Array element without the namespace header that store() adds,
		// and load() takes it into a List.
		String raw = OneCSerializer.storeraw(map.get("a"));
		assertTrue(raw.startsWith("<Array><Value xsi:type=\"xs:decimal\">1</Value>"));
		List<Object> list = new ArrayList<Object>();
		assertTrue(OneCSerializer.load(list, raw));
		assertEquals(map.get("a"), list);
	}

	@Test
	public void onlyMapsAndListsAreStoredAsXml()
	{
		// Only Maps and Lists become XML: store() of a number gives its text and storeraw() gives
		// "", while load() of null reports failure.
		assertEquals("12", OneCSerializer.store(12));
		assertEquals("", OneCSerializer.storeraw(12));
		assertFalse(OneCSerializer.load(new HashMap<String, Object>(), (String)null));
	}
}
