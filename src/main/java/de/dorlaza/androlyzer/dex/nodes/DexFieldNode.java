package de.dorlaza.androlyzer.dex.nodes;

/**
 * Represents a field in a data flow graph.
 */
public class DexFieldNode extends DexDataFlowNode {

	/**
	 * @param argName
	 *            the signature of the field
	 */
	public DexFieldNode(final String argName) {
		super();
		convert(argName);
	}

	@Override
	public String getLocalId() {
		return getGlobalId();
	}

	@Override
	public int getLine() {
		// Fields have no code position, so the line is always 0.
		return 0;
	}

	void convert(final String argSig) {
		globalId = argSig;
	}


}
