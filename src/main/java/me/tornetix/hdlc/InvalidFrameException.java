/*
 * Unchecked exception that carries only a message.
 */
package me.tornetix.hdlc;

public class InvalidFrameException extends RuntimeException {
	
	private static final long serialVersionUID = -5094190593377558038L;
	
	public InvalidFrameException(String msg) {
		super(msg);
	}
	
}
