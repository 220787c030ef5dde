/*
 * Splits raw HTTP header bytes into lines, one call at a time. Each result gives the line and the
 * offset just past its CRLF, so a caller feeds result.offset back in until headerEnd or endOfData
 * is set.
 */
package tw.com.ixvatia.net.util;

import java.nio.charset.StandardCharsets;

import http.HttpParseResult;

public final class CHmeNetHttpTools {
    /**
     * Reads the CRLF-terminated line that starts at offset. An empty line ends the header; without
     * a CRLF the rest of the data is the line and endOfData is set.
     */
    public static HttpParseResult ParseHttpString(byte[] data, int offset) {
        HttpParseResult result = new HttpParseResult();
        int end = offset;
        // Stops one byte short of the end so data[end + 1] stays in range.
        while (end + 1 < data.length && !(data[end] == '\r' && data[end + 1] == '\n')) {
            end++;
        }
        if (end + 1 < data.length) {
            // ISO-8859-1 maps each byte to one char, so the line has exactly as many chars as
            // bytes.
            result.line = new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
            result.offset = end + 2;
            result.headerEnd = result.line.isEmpty();
        } else {
            // Math.max keeps the length at zero when offset is already past the end, which yields
            // an empty line.
            result.line = new String(data, offset, Math.max(0, data.length - offset), StandardCharsets.ISO_8859_1);
            result.offset = data.length;
        }
        result.endOfData = result.offset >= data.length;
        return result;
    }
}
