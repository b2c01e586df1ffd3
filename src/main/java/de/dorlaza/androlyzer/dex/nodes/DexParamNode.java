package de.dorlaza.androlyzer.dex.nodes;

/**
 * Node to represent method parameter in a data flow graph.
 */
public class DexParamNode extends DexDataFlowNode {

	/** the code unit line, from where this node was called */
	private int line;

	/**
	 * @param stub
	 *            the associated method's stub
	 * @param register
	 *            the parameter number to be referenced
	 * @param line
	 *            the line from where the node was used
	 */
	public DexParamNode(final DexMethodStub stub, final int register, final int line) {
		super();
		convert(stub, register, line);
	}

	/**
	 * A parameter is identified by its global id on a method level.
	 */
	@Override
	public String getLocalId() {
		return getGlobalId();
	}

	@Override
	public int getLine() {
		return line;
	}

	public void convert(final DexMethodStub stub, final int register, final int line) {
		this.line = line;
		// Id is signature, "_p" and register, e.g. "La/B;->f(I)V_p1"; the line is not part of it,
		// so uses of one parameter on different lines are equal.
		globalId = stub.getSignature() + "_p" + register;
	}

}
