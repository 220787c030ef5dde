package tw.com.ixvatia.dvr;

/**
 * A command for DvrMediaFilter: its name, e.g. "35TD", and its argument.
 */
public class MediaPayload {
	public Object argument;
	public String command;
}
