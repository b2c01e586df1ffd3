package de.dorlaza.androlyzer.dex.nodes;

/**
 * A node in the Dex data flow graph that represents an artificial loopthrough edge.
 */
public class DexLoopthroughNode extends DexDataFlowNode {

	/** the node's pseudo register name, which makes nodes specifaclly identifyable in graphs. */
	public static final String LOOPTHROUGH_PSEUDOREGISTER = "LP";
	/** the id in the node-pool */
	private int myid;
	/** the method stub associated with the node */
	private DexMethodStub callee;
	/** the line in byte code units */
	private int unitId;

	/**
	 * @param callee
	 *            the method's stub
	 * @param unitId
	 *            the node's line in byte code units
	 * @param globalIdHint
	 *            the node id hint
	 */
	public DexLoopthroughNode(final DexMethodStub callee, final int unitId, final int globalIdHint) {
		convert(callee, unitId, globalIdHint);
	}

	/**
	 * The local id is equal to the global id.
	 */
	@Override
	public String getLocalId() {
		return getGlobalId();
	}

	@Override
	public String getGlobalId() {
		// Built on every call from the pool slot, callee signature and "LP", e.g. slot 3 for
		// "La/B;->f()V" gives "3_La/B;->f()V_LP"; the inherited globalId field is never set.
		return myid + "_" + callee.getSignature() + "_" + LOOPTHROUGH_PSEUDOREGISTER;
	}

	@Override
	public int getLine() {
		return unitId;
	}

	/**
	 * @return the method-stub that is associated with this node
	 */
	public DexMethodStub getStub() {
		return callee;
	}

	/**
	 * Method that converts and loads data into a loop-through node.
	 * 
	 * @param callee
	 *            the method's stub
	 * @param unitId
	 *            the node's line in byte code units
	 * @param globalIdHint
	 *            the id number in the node-id-pool
	 */
	public void convert(final DexMethodStub callee, final int unitId, final int globalIdHint) {
		// Within a pool the hint is the slot index, so active nodes differ even for the same
		// callee.
		myid = globalIdHint;
		this.callee = callee;
		this.unitId = unitId;
	}
}
