package nus.dtn.api.linklayer;

/** Thrown when a link layer cannot do what it is asked. */
public class LinkLayerException extends Exception {

	private static final long serialVersionUID = 1L;

	public LinkLayerException(String message) {
		super(message);
	}

	public LinkLayerException(String message, Throwable cause) {
		super(message, cause);
	}
}
