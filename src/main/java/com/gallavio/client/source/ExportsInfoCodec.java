/*
 * Encodes and decodes the exports info string, a flat run of alternating name and etag tokens
 * joined by the control character '\37'. encodeExportsInfo writes one name/etag pair per Hashtable
 * entry and can add an "email" pair, and parseExportNames reads back the names at even positions.
 */
package com.gallavio.client.source;

import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Codec for exports info string.
 */
public class ExportsInfoCodec {

    /**
     * Appends the pair "email"/"N/A", with a leading separator only when the buffer already holds
     * a pair. parseExportNames later returns "email" as an ordinary name.
     */
    private static StringBuffer appendEmailShare(StringBuffer buffer) {
        if (buffer.length()>0) {
            buffer.append('\37');
        }
        buffer.append("email");
        buffer.append('\37');
        buffer.append("N/A");
        return buffer;
    }

    /**
     * Takes every second token, starting at index 0. For example, "a\37 5\37b\37 7" without the
     * spaces splits into four tokens and yields ["a", "b"]. Null or empty input gives an empty
     * array.
     */
    public static String[] parseExportNames(String exportsInfo) {
        if (exportsInfo != null && exportsInfo.length()!=0) {
            String[] tmp = StringUtils.split(exportsInfo, "\37");
            String[] namesList = new String[tmp.length/2];
            int j = 0;
            for (int i=0; i<tmp.length; i+=2) {
                namesList[j++] = tmp[i];
            }
            return namesList;
        } else {
            return new String[0];
        }
    }

    /**
     * Pair order follows the Hashtable's key enumeration, which is unspecified. For example,
     * {"a"->5L} with emailShared true encodes as "a\37 5\37email\37N/A" without the spaces. A null
     * table gives "" or just the email pair.
     */
    public static String encodeExportsInfo(Hashtable exportsInfo, boolean emailShared) {
        StringBuffer sb = new StringBuffer();
        if (exportsInfo != null) {
            for (Enumeration e=exportsInfo.keys(); e.hasMoreElements();) {
                String name = (String)e.nextElement();
                Long etag = (Long)exportsInfo.get(name);
                if (sb.length()>0) {
                    sb.append('\37');
                }
                sb.append(name);
                sb.append('\37');
                sb.append(etag.toString());
            }
        }
        if (emailShared) {
            appendEmailShare(sb);
        }
        Log.debugLazy("ExportsInfoHandler", () -> describeExportsInfo(emailShared, sb));
        return sb.toString();
    }

    private static String describeExportsInfo(boolean emailShared, StringBuffer sb) {
	    return "Exports info "+(emailShared? " and email share":" without email share") +" encoded as " + sb.toString();
    }
}
