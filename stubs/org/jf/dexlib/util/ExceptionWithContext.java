// Stand-in for the dexlib 1.x API (org.jf.dexlib.util) over dexlib2: an unchecked error with a message.
package org.jf.dexlib.util;

public class ExceptionWithContext extends RuntimeException {
	public ExceptionWithContext(String message) {
		super(message);
	}
}
