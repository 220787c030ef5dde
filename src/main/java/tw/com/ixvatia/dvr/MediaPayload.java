package tw.com.ixvatia.dvr;

/**
 * Pairs a payload object with a tag naming its kind, e.g. "35TD".
 */
public class MediaPayload {
	public Object argument;
	public String command;
}
