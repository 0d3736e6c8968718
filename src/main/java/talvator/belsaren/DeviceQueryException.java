package talvator.belsaren;

/**
 * Checked exception of a failed device query, carrying only a message.
 */
public class DeviceQueryException extends Exception {
	/**
	 * Fixed, so the serialized form holds while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public DeviceQueryException(String s) {
		super(s);
	}
}
