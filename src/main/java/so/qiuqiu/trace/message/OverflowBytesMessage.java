/*
 * Thrown by NetmeterTrack once the body it reads reaches its size limit; because it is a
 * RuntimeMessage, Track drops it without calling onError.
 */
package so.qiuqiu.trace.message;

public class OverflowBytesMessage extends RuntimeMessage {
	private static final long serialVersionUID = 3976176611833408748L;

	public OverflowBytesMessage() {
		super("Overflow bytes");
	}

	public OverflowBytesMessage(String message) {
		super(message);
	}

	public OverflowBytesMessage(String message, Throwable cause) {
		super(message, cause);
	}

	public OverflowBytesMessage(Throwable cause) {
		super(cause);
	}

}
