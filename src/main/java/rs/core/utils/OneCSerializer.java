/*
 * Converts between Java Map and List trees and 1C xml text. Load walks an XmlPullParser and fills
 * a Map, keyed by each Key's text, or a List, in order, and calls itself on a nested Map or Array
 * Value. Store and storeraw build the text back by going down through storeContent, storeArray and
 * storeValue. The xsi:type attribute of each Value picks its Java type in both directions.
 * NULL_OBJECT carries xs:nil values through the parse loop until they are stored as null.
 */
package rs.core.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Сериализация данных 1С в xml представлении
 */
public class OneCSerializer {

    public static @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE) @Documented
    @interface XmlMap
    {
    }

    public static @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @Documented
    @interface XmlMapField
    {
        String name();
    }

    /**
     * Sentinel for a parsed xs:nil value: a null currentValue means nothing is pending, so nil
     * needs its own marker, and it is turned back into null when put into the map or list.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * Not instantiable; every method is static.
     */
    private OneCSerializer(){}

    /**
     * Encodes the string as UTF-8 and starts a fresh parser at START_DOCUMENT, so the overload
     * below reads to END_DOCUMENT; any exception, including a null xml from getBytes, is printed
     * and gives false.
     */
    public static boolean load(Object object, String xml)
    {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8")));
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(stream, "UTF-8");
                return load(object,parser);
            } finally {
                // The stream is closed whether parsing returned or threw.
                stream.close();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Загружает значение в объект
     * @param object объект
     * @param xmlParser парсер xml
     * @return true, если значение загружено в объект из xml
     */
    public static boolean load(Object object, XmlPullParser xmlParser)
    {
        // Only a Map or List object is filled; any other object is parsed through and still
        // returns true with nothing stored.
        if ((object == null) || (xmlParser == null))
            return false;

        try {

            // The parser's current position decides where loading stops: at START_DOCUMENT it
            // reads to END_DOCUMENT, at a START_TAG, as in the recursive calls for Map and Array
            // values, it stops at the end tag with the same name and the same depth.
            int eventType = xmlParser.getEventType();
            String startName = xmlParser.getName();
            int endEvent = (eventType == XmlPullParser.START_DOCUMENT)
                    ? XmlPullParser.END_DOCUMENT : XmlPullParser.END_TAG;
            int startLevel = xmlParser.getDepth();

            // Moving past the start event first keeps the starting element itself from being read
            // as a Key or Value.
            int etag = xmlParser.next();
            String currentName = null;
            String currentType = null;
            Object currentValue = null;
            // event says what the next text is: 0 ignore it, 1 a key name, 2 a typed value.
            int event = 0;
            while (etag != XmlPullParser.END_DOCUMENT)
            {
                // End tags of other elements (pair, Key, inner Value) are skipped, and a
                // same-named end tag at a deeper level does not stop the loop; when started at
                // neither START_DOCUMENT nor START_TAG, startName is null and the first end tag
                // ends it.
                if (etag == endEvent) {
                    if (startName != null) { // если с начала задано имя
                        if (!startName.equals(xmlParser.getName())) // если имя не совпадает с текущим, то продолжим
                            {
                                etag = xmlParser.next();
                                continue;
                            }else if (xmlParser.getDepth() == startLevel)
                                break;
                    } else
                        break;
                }
                if (etag == XmlPullParser.START_TAG) {
                    if ("Key".equals(xmlParser.getName()))
                        event = 1;
                    else if ("Value".equals(xmlParser.getName())) {
                        currentType = null;
                        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                            // Both the bare and the prefixed attribute name are accepted, so the
                            // type is found whether or not the parser strips the prefix.
                            if ("type".equals(xmlParser.getAttributeName(i)) || "xsi:type".equals(xmlParser.getAttributeName(i)
                                    )) {
                                currentType = xmlParser.getAttributeValue(i);
                                break;
                            }
                        }
                        event = 2;

                        // A Value without a type attribute has its text ignored; an xs:nil Value needs
                        // no text.
                        if (currentType == null)
                            event = 0;
                        else if ("xs:nil".equals(currentType)) {
                            // The nil marker is stored by the step below in this same pass, with
                            // no text needed.
                            currentValue = NULL_OBJECT;
                            event = 0;
                        } else if ("Map".equals(currentType)) {
                            currentValue = new HashMap<String, Object>();
                            // The recursive call starts at this Value tag and reads up to its own
                            // end tag, so afterwards the parser sits on </Value> and the filled
                            // collection is stored below under currentName; on failure both are
                            // cleared so nothing is stored.
                            if (!load(currentValue, xmlParser)) {
                                currentName = null;
                                currentValue = null;
                            }
                        } else if ("Array".equals(currentType)) {
                            currentValue = new ArrayList<Object>();
                            if (!load(currentValue, xmlParser)) {
                                currentName = null;
                                currentValue = null;
                            }
                        }
                    }

                } else if (etag == XmlPullParser.TEXT) {
                    // Whitespace between tags also comes as TEXT and only resets event; an empty
                    // element such as a Value with no text gives no TEXT event, so no entry is
                    // made for it.
                    if (event == 1) {
                        currentName = xmlParser.getText();
                    } else if (event == 2) {
                        try {
                            if ("xs:decimal".equals(currentType)) {
                                String text = xmlParser.getText();
                                // Examples: "0x1F" becomes Long 31, "1.5" a Double, "42" a Long;
                                // text that fails to parse is caught below and nothing is stored
                                // for that pair.
                                if (text.startsWith("0x"))
                                    currentValue = Long.parseLong(text.replace("0x",""),16);
                                else if (text.contains("."))
                                    currentValue = Double.parseDouble(text);
                                else
                                    currentValue = Long.parseLong(text);
                            } else if ("xs:boolean".equals(currentType)) {
                                // Only "true", in any letter case, gives true; any other text
                                // gives false.
                                currentValue = Boolean.parseBoolean(xmlParser.getText());
                            } else if ("xs:string".equals(currentType)) {
                                // Strings are always URL-decoded on load, which pairs with the
                                // URL-encoding applied on store to strings that contain "<", ">",
                                // "&", "+" or "%".
                                currentValue = URLDecoder.decode(xmlParser.getText(), "UTF-8");
                            } else if ("xs:base64Binary".equals(currentType)) {
                                // Decoded bytes are kept as a byte array, while the Picture type
                                // below wraps them in a ByteBuffer, matching what storeValue
                                // writes for a ByteBuffer.
                                currentValue = Base64.decode(xmlParser.getText(), Base64.DEFAULT);
                            } else if ("d4p1:Picture".equals(currentType)) {
                                currentValue = ByteBuffer.wrap(Base64.decode(xmlParser.getText(), Base64.DEFAULT));
                            } else if ("xs:dateTime".equals(currentType)) {

                                // The calendar starts at the current time and only parsed fields
                                // are overwritten, so milliseconds, and the whole value when there
                                // is no "T", stay current.
                                Calendar calendar = Calendar.getInstance();
                                currentValue = calendar;
                                String text = xmlParser.getText();
                                if ((text != null) && (text.length() > 0))
                                {
                                    String[] parts = text.split("T");
                                    String[] d;
                                    if (parts.length > 1)
                                    {
                                        d = parts[0].split("-");
                                        if (d.length == 3) {
                                            calendar.set(Calendar.YEAR, Integer.parseInt(d[0]));
                                            // месяц в Calendar считается с нуля
                                            calendar.set(Calendar.MONTH, Integer.parseInt(d[1]) - 1);
                                            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(d[2]));
                                        }
                                        // A time with a fraction or a zone, such as "12:30:15.5",
                                        // sets hour and minute and then throws on "15.5"; the
                                        // exception is caught and the partly set calendar stays as
                                        // the value.
                                        d = parts[1].split(":");
                                        if (d.length == 3) {
                                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(d[0]));
                                            calendar.set(Calendar.MINUTE, Integer.parseInt(d[1]));
                                            calendar.set(Calendar.SECOND, Integer.parseInt(d[2]));
                                        }

                                    }

                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    // Resetting here makes only the first text after a Key or Value start count.
                    event = 0;
                }

                // Runs every pass: a Map needs a pending key before it takes the value, while a
                // List ignores keys and appends in document order.
                if (currentValue != null) {
                    if (object instanceof Map && currentName != null) {
                        if (currentValue == NULL_OBJECT)
                            ((Map) object).put(currentName, null);
                        else
                            ((Map) object).put(currentName, currentValue);
                        // Both are cleared so the next pair starts fresh.
                        currentName = null;
                        currentValue = null;
                    } else if (object instanceof List)
                    {
                        if (currentValue == NULL_OBJECT)
                            ((List) object).add(null);
                        else
                            ((List) object).add(currentValue);
                        currentValue = null;
                    }
                }
                etag = xmlParser.next();
            }
            // True means the parser reached the end without an xml or io error; value conversion
            // errors are only printed.
            return true;
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Сохранение в xml объекта исходя из его типа
     * @param object - сохраняемый объект
     * @return строка xml
     */
    private static String storeValue(Object object)
    {
        // Writes one Value element whose xsi:type comes from the first matching instanceof check.
        StringBuilder sb = new StringBuilder();
        sb.append("<Value xsi:type=\"");
        if (object instanceof Number)
        {
            sb.append("xs:decimal\">");
            // Integers load back as Long and numbers written with a point as Double, so Integer 42
            // returns as Long 42.
            sb.append(object.toString());
        }
        else if (object instanceof Boolean)
        {
            sb.append("xs:boolean\">");
            sb.append(object.toString());
        }
        else if (object instanceof Calendar)
        {
            sb.append("xs:dateTime\">");
            Calendar c = ((Calendar) object);
            // Month +1 mirrors the -1 on load; no zone or milliseconds are written, so those are
            // not kept through a round trip.
            sb.append(String.format("%d-%02d-%02dT%02d:%02d:%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND)));
        }
        else if (object instanceof ByteBuffer)
        {
            ByteBuffer v = ((ByteBuffer) object);
            sb.append("d4p1:Picture\"  xmlns:d4p1=\"http://v8.1c.ru/8.1/data/ui\"  t=\"false\">");
            // The whole backing array is encoded, whatever the buffer's position and limit; a
            // buffer without an accessible array throws here.
            String s = Base64.encodeToString(v.array(), Base64.DEFAULT);
            try {
                if (s.contains(">") || s.contains("<"))
                    s = URLEncoder.encode(s, "UTF-8");
            }catch (UnsupportedEncodingException ignored){}
            sb.append(s);
        }
        else if (object instanceof String)
        {
            sb.append("xs:string\">");
            String s = object.toString();
            try {
                // The trigger set covers the xml-special characters and the ones URLDecoder
                // alters, so a string left unencoded comes back unchanged from the decode in load;
                // "a+b" is written as "a%2Bb".
                if (s.contains(">") || s.contains("<") || s.contains("&") || s.contains("+") || s.contains("%"))
                    s = URLEncoder.encode(s, "UTF-8");
            }catch (UnsupportedEncodingException ignored){}
            sb.append(s);
        }
        else if (object instanceof Map)
        {
            // Pairs of the nested map go inside this Value and are read back by the recursive
            // load.
            sb.append("Map\">");
            sb.append(storeContent((Map<?,?>) object));
        }
        else if (object instanceof List)
        {
            sb.append("Array\">");
            sb.append(storeArray((List<?>) object));
        }
        else
        {
            // null, and any type without an xml form, is written as xs:nil
            sb.append("xs:nil\">");
        }
        sb.append("</Value>");

        return sb.toString();
    }

    /**
     * Сохранение массива в xml формате
     * @param list массив
     * @return строка xml
     */
    private static String storeArray(List<?> list)
    {
        // One Value per element in list order; an empty list adds nothing.
        StringBuilder sb = new StringBuilder();
        for(Object obj : list)
            sb.append(storeValue(obj));
        return sb.toString();
    }

    /**
     * Сохранение таблицы в xml формате
     * @param coll коллекция
     * @return строка xml
     */
    private static String storeContent(Map<?,?> coll)
    {
        // Pair order follows the map's keySet iteration; a null key throws on toString.
        StringBuilder sb = new StringBuilder();
        for(Object name : coll.keySet())
        {
            sb.append("<pair>");
            // Keys are written with xml escapes, which the parser reads back.
            sb.append("<Key xsi:type=\"xs:string\">"+name.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</Key>");
            sb.append(storeValue(coll.get(name)));
            sb.append("</pair>");
        }
        return sb.toString();
    }

    /**
     * Сохранение значения в xml виде
     * @param obj объект
     * @return строка xml
     */
    public static String store(Object obj)
    {
        // A Map or List gets a root element declaring the default, xs and xsi namespaces that the
        // written type prefixes use; any other object is returned as its toString with no xml, and
        // null throws.
        StringBuilder sb = new StringBuilder();

        if (obj instanceof Map<?,?>)
        {
            sb.append("<Map xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            sb.append(storeContent((Map<?,?>) obj));
            sb.append("</Map>");
        }
        else if (obj instanceof List<?>)
        {
            sb.append("<Array xmlns=\"http://v8.1c.ru/8.1/data/core\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
            sb.append(storeArray((List<?>) obj));
            sb.append("</Array>");
        }
        else
            return obj.toString();

        return sb.toString();
    }

    /**
     * Сохранение значения в xml виде без объявления пространств имён
     * @param obj объект
     * @return строка xml
     */
    public static String storeraw(Object obj)
    {
        // Same roots without namespace declarations; any other object, null included, yields an
        // empty result.
        StringBuilder sb = new StringBuilder();

        if (obj instanceof Map<?,?>)
        {
            sb.append("<Map>");
            sb.append(storeContent((Map<?,?>) obj));
            sb.append("</Map>");
        }
        else if (obj instanceof List<?>)
        {
            sb.append("<Array>");
            sb.append(storeArray((List<?>) obj));
            sb.append("</Array>");
        }
        return sb.toString();
    }

}
