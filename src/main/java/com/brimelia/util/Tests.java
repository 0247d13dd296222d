/*
 * A main method that prints the results of assorted experiments: a colour as hex, parsing and
 * changing a URL through UrlDefinition, an array's component type, URL encoding and decoding,
 * media content URIs, repeated MD5 hashing, and time zone offsets and date formatting. Each step
 * only prints; nothing is checked.
 */
package com.brimelia.util;

import android.graphics.Color;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.brimelia.util.url.UrlDefinition;
import com.brimelia.util.url.UrlInstance;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * @brief Tool class for tests
 * 
 */
public class Tests {

    /**
     * Builds "hh:mm GMT±H" for a date from the local offset that Tools reports, read as
     * milliseconds. Example: an offset of -19800000 turns plus off and gives 19800000 / 3600000 =
     * 5 whole hours, so "GMT-5"; the half hour is dropped.
     */
    private static String formatGMTDate(Date dateToFormat) {
        long localTimeZoneOffset = Tools.getLocalTimeZoneOffset();
        boolean plus = true;

        if (localTimeZoneOffset < 0) {
            plus = false;
            localTimeZoneOffset = -localTimeZoneOffset;
        }

        Date localTimeZoneOffsetDate = new Date(localTimeZoneOffset);

        // "hh" is the 12-hour clock with no AM/PM marker, so 14:30 prints as 02:30. The pattern
        // formats in the default time zone.
        DateFormat localeDateFormat = new SimpleDateFormat("hh:mm");
        String timezoneId = "GMT" + (plus ? '+' : '-') + (localTimeZoneOffsetDate.getTime() / DateUtils.HOUR_IN_MILLIS);
        // A custom ID such as "GMT-5" comes back from getID in normalized form, as "GMT-05:00".
        TimeZone timeZone = TimeZone.getTimeZone(timezoneId);

        return localeDateFormat.format(dateToFormat) + " " + timeZone.getID();
    }

    public static void main(String[] args) throws UnsupportedEncodingException {
        int iColor = Color.GREEN;
        // toHexString prints the ARGB int as unsigned hex, alpha byte first, with no leading
        // zeros.
        String sHex = Integer.toHexString(iColor);

        System.out.println("Green color string: " + sHex);

        String urlString = "http://portal.example/proxy/flow/flowgin_manager.php?action=delta_pending_messages&platform=iphone&user_id=1341327&maxId=0&args=16,32,64";
        UrlInstance urlInstance = UrlDefinition.parse(urlString);
        UrlDefinition urlDefinition = urlInstance.getDefinition();

        System.out.println("url definition: " + urlDefinition);

        urlInstance.set("maxId", 0);
        System.out.println("url instance modified: " + urlInstance);

        Object o = new Object[] {
                1, 2
        };

        // The component type of an Object[] is Object, whatever the element values are.
        System.out.println("array component type: " + o.getClass().getComponentType());

        String url = "http://developers.facebook.com/docs/reference/api/";
        // The URL holds no percent escapes or plus signs, so decoding it returns it unchanged, and
        // decoding the encoded form gives it back. Encoding turns ':' and '/' into %3A and %2F.
        String noDecoded = URLDecoder.decode(url, "utf-8");
        String encoded = URLEncoder.encode(url, "utf-8");
        String decoded = URLDecoder.decode(encoded, "utf-8");

        System.out.println("url:\t\t" + url);
        System.out.println("noDecoded:\t" + noDecoded);
        System.out.println("encoded:\t" + encoded);
        System.out.println("decoded:\t" + decoded);

        System.out.println(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        System.out.println(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        System.out.println(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI);
        System.out.println(MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI);

        String password = "aaaaaa", passwordMD5 = MD5.getHashString(password), passwordMD5bis = MD5.getHashString(passwordMD5);

        System.out.println("password:" + password + ", passwordMD5:" + passwordMD5 + ", passwordMD5bis:" + passwordMD5bis);

        Date relative = new java.util.Date();
        TimeZone timeZone = TimeZone.getTimeZone("Japan");

        Calendar calendar = new GregorianCalendar(timeZone);
        calendar.setTime(relative);

        // A Calendar's time zone changes only its field values, so getTime returns the same
        // instant, and the relative and absolute lines print alike.
        Date absolute = calendar.getTime();

        String[] availableIDs = TimeZone.getAvailableIDs();

        for (String availableId : availableIDs) {
            System.out.println("available id: " + availableId);
        }

        Calendar calendarJ = new GregorianCalendar(TimeZone.getTimeZone("Japan"));
        // ZONE_OFFSET is the zone's raw offset from GMT in milliseconds, without daylight saving.
        // Wrapping it in a Date and reading getHours and getMinutes renders that instant in the
        // default time zone.
        Date dateJ = new Date(calendarJ.get(java.util.Calendar.ZONE_OFFSET));

        System.out.println("japan zone offset: " + dateJ.getHours() + ":" + dateJ.getMinutes());

        Calendar calendarC = new GregorianCalendar(TimeZone.getTimeZone("Pacific/Norfolk"));

        System.out.println("canada offset: " + calendarC.get(java.util.Calendar.ZONE_OFFSET));

        Date dateC = new Date(calendarC.get(java.util.Calendar.ZONE_OFFSET));

        System.out.println("canada zone offset: (" + dateC.getTime() + ")" + dateC.getHours() + ":" + dateC.getMinutes());

        Date dateLocal = new Date(Calendar.getInstance().get(java.util.Calendar.ZONE_OFFSET));

        System.out.println("local zone offset: " + dateLocal.getHours() + ":" + dateLocal.getMinutes());

        System.out.println("relative date: " + relative.toGMTString());
        System.out.println("absolute date: " + absolute.toGMTString());
        System.out.println("local date: " + formatGMTDate(new Date()));
    }
}
