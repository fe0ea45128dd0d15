package com.yahoo.platform.mobile.crt.util;

public class StringHelper {
    private final static char[] HEX_CHARS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
            'f'
    };
    /**
     * Writes one byte as two lowercase hex digits, e.g. 0xAB gives "ab".
     */
    private final static void appendHexByte(StringBuilder buf, int num) {
        buf.append(HEX_CHARS[(num >> 4) & 15]);
        buf.append(HEX_CHARS[num & 15]);
    }

    private final static void encodeHex(StringBuilder buf, int num) {
        buf.append('%');
        appendHexByte(buf, num);
    }

    /**
     * Escape non alphanumeric ASCII chars and escape/encode other 8bit/16bit
     */
    public static final void appendURLEncode(
            final StringBuilder strBuf,
            final String s, boolean shortSpaceEncoding) {
        if (s == null) {
            return;
        }
        // A surrogate pair is encoded as one four-byte sequence; a lone surrogate is
        // encoded on its own as a three-byte sequence.
        for (int ch, strLength = s.length(), i = 0; i < strLength;) {
            ch = s.charAt(i++);
            // Try if char is basic/standard (7 bits)
            if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch >= 'A'
                    && ch <= 'Z' || ch == '-' || ch == '_' || ch == '.' || ch == '~') {
                strBuf.append((char) ch);
            }

            // Try if space
            else if (ch == ' ') {
                if (shortSpaceEncoding) {
                    strBuf.append('+');
                } else {
                    strBuf.append("%20");
                }
            }

            // Default case, UTF-8 encode and escape
            else {
                // Two-byte form: 'é' (0xE9) gives 0xC3, 0xA9, written "%c3%a9".
                if (ch < 0x0080) {
                    encodeHex(strBuf, ch);
                } else if (ch < 0x0800) {
                    //noinspection NumericOverflow
                    encodeHex(strBuf, 0xc0 | (ch >> 6)); // C0 = 1100`0000; 80 = 1000`0000
                    encodeHex(strBuf, 0x80 | (ch & 0x3f));
                } else if (Character.isHighSurrogate((char) ch) && i < strLength
                        && Character.isLowSurrogate(s.charAt(i))) {
                    int cp = Character.toCodePoint((char) ch, s.charAt(i++));
                    encodeHex(strBuf, 0xf0 | (cp >> 18));
                    encodeHex(strBuf, 0x80 | ((cp >> 12) & 0x3f));
                    encodeHex(strBuf, 0x80 | ((cp >> 6) & 0x3f));
                    encodeHex(strBuf, 0x80 | (cp & 0x3f));
                } else {  // note that char is always 16bit on Android
                    // Three-byte form: '€' (0x20AC) gives "%e2%82%ac".
                    encodeHex(strBuf, 0xe0 | (ch >> 12));
                    encodeHex(strBuf, 0x80 | ((ch >> 6) & 0x3f));
                    encodeHex(strBuf, 0x80 | (ch & 0x3f));
                }
            }
        }
    }

    public static String getRedirectParam(String url, String redirectKey) {
        String result = null;

        // With no '?', indexOf returns -1, so the whole string is scanned as parameters.
        url = url.substring(url.indexOf('?') + 1);
        String[] paramaters = url.split("&");
        String param, name, value;
        for (String parameter : paramaters) {
            param = parameter;
            // Splitting on every '=' keeps only the text up to a second '=' as the value; a key
            // with no value gives an empty value.
            String[] values = param.split("=");
            name = values[0];
            // The first matching key wins; the value is returned still URL-encoded.
            if (name.equals(redirectKey)) {
                value = values.length > 1 ? values[1] : "";
                result = value;
                break;
            }
        }

        return result;
    }
}
