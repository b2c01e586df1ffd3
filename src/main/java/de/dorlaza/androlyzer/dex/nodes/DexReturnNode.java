package de.dorlaza.androlyzer.dex.nodes;

/**
 * Simple node to represent a method's return in the data flow graph. It is used to retrieve the data output of a method. Technically a return register is an out-edge from a methods operation,
 * therefore it is represented by a separate node.
 * 
 */
public class DexReturnNode extends DexDataFlowNode {

	public static final String RETURN_PSEUDOREGISTER = "ANDROLYZER_RETURN";

	/** byte code line */
	private int line;

	/**
	 * @param argStub
	 *            the method's stub
	 * @param line
	 *            this node's line at which it was call
	 */
	public DexReturnNode(final DexMethodStub argStub, final int line) {
		super();
		convert(argStub, line);
	}

	/**
	 * The return node is represented by its unique global id on app level.
	 */
	@Override
	public String getLocalId() {
		return getGlobalId();
	}

	@Override
	public int getLine() {
		return line;
	}

	public void convert(final DexMethodStub argStub, final int line) {
		this.line = line;
		// One id per method signature, e.g. "La/B;->f()I_ANDROLYZER_RETURN"; the line is not part
		// of it, so returns of one method at different lines are equal.
		globalId = argStub.getSignature() + "_" + RETURN_PSEUDOREGISTER;
	}

}
