/*
 * Unchecked exception that HPPCGraph throws when an id or object has no vertex entry.
 */
package de.dorlaza.androlyzer.graphdb;

public class VertexNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VertexNotFoundException() {
		super();
	}

	public VertexNotFoundException(String message) {
		super(message);
	}

}
