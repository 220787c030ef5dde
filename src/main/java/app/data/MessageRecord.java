/*
 * Plain holder with public, unvalidated fields for one message log row plus a DVR name.
 */
package app.data;

public class MessageRecord {
    public long id;
    public String message;
    public String timeText;
    public String previewTime;
    public String ip;
    public String port;
    public Integer type;
    public Integer channel;
    public String dvrName;
    public Integer status;

    public MessageRecord() {
    }
}
