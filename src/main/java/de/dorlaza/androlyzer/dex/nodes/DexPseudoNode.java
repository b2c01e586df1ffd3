package de.dorlaza.androlyzer.dex.nodes;

/**
 * Simple pseudo node in the data flow graph. This node is used for internal flow inside a method.
 */
public class DexPseudoNode extends DexDataFlowNode {

	/**
	 * The pseudo node's name suffix.
	 */
	public static final String PSEUDONODE = "_" + "PSEUDONODE";
	/** the line from where this node was called */
	private int unitId;

	/**
	 * @param unitId
	 *            the node's code unit id
	 * @param globalIdHint
	 *            the hint for the global id of this node
	 */
	public DexPseudoNode(final int unitId, final int globalIdHint) {
		super();
		convert(unitId, globalIdHint);
	}

	@Override
	public String getLocalId() {
		return globalId;
	}

	@Override
	public int getLine() {
		return unitId;
	}

	public void convert(final int unitId, final int globalIdHint) {
		this.unitId = unitId;
		// Hint 7 gives "7_PSEUDONODE"; the pool passes the slot index, so active nodes have
		// distinct ids, but ids recur after a reset.
		this.globalId = globalIdHint + PSEUDONODE;
	}

}
