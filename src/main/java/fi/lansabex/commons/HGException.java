/*
 * Unchecked exception carrying a native error type code and an optional Java details object.
 */
package fi.lansabex.commons;

public final class HGException extends RuntimeException {
	private int type;
	private Object details;

	HGException(int type, String message, Object details) {
		super(message);
		this.type = type;
		this.details = details;
	}

	public int getType() {
		return type;
	}

	public Object getDetails() {
		return details;
	}
}
