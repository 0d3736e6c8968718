/*
 * Checked exception that carries only a message, passed to Exception.
 */
package talvator.belsaren;

public class MonkeyCException extends Exception {
	private static final long serialVersionUID = 1L;

	public MonkeyCException(String s) {
		super(s);
	}    
}
