/*
 * Checked exception (it extends Exception) that Track catches from process() and drops, calling no
 * hook and setting no type.
 */
package so.qiuqiu.trace.message;

public class RuntimeMessage extends Exception {
	private static final long serialVersionUID = 7941161475878295537L;

	public RuntimeMessage() {
		super();
	}

	public RuntimeMessage(String message) {
		super(message);
	}

	public RuntimeMessage(String message, Throwable cause) {
		super(message, cause);
	}

	public RuntimeMessage(Throwable cause) {
		super(cause);
	}

}
