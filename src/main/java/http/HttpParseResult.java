/*
 * Plain mutable result with public fields; the caller resumes reading at offset.
 */
package http;

/**
 * One step of reading an HTTP header: the line read, where the next one starts, and whether the
 * empty line ending the header or the end of the data was reached.
 */
public class HttpParseResult {
    public boolean headerEnd;
    public boolean endOfData;
    public String line;
    public int offset;
}
