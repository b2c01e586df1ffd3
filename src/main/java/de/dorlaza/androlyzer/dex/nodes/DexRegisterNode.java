package de.dorlaza.androlyzer.dex.nodes;

/**
 * Simple register node in the data flow graph representing a method local register.
 */
public class DexRegisterNode extends DexDataFlowNode {

	/** the register number from where this node was instantiated */
	private int register;
	/** the code unit id, from where this node was instantiated */
	private int unitId;
	/** the global id of the node in the node pool */
	private Integer globalId;

	/**
	 * @return the code unit id, from where this register node was instantiated.
	 */
	public int getUnitId() {
		return unitId;
	}

	/**
	 * @return the register number from where this node was instantiated
	 */
	public int getRegister() {
		return register;
	}

	/**
	 * @param unitId
	 *            this nodes code unit id
	 * @param register
	 *            the register id from where the node was instantiated
	 * @param globalId
	 *            the hint for the global id of this node
	 */
	public DexRegisterNode(final int unitId, final int register, final int globalId) {
		super();
		convert(unitId, register, globalId);
	}

	public void convert(final int unitId, final int register, final int globalId) {
		this.unitId = unitId;
		this.register = register;
		// This field hides the inherited String globalId, which stays null; getGlobalId and
		// hashCode read this one.
		this.globalId = globalId;
	}

	/**
	 * @return the local id unique for the method for the dex method-stub
	 */
	@Override
	public String getLocalId() {
		// Register 2 at unit 14 gives "2_14".
		return register + "_" + unitId;
	}

	/**
	 * @return the node's global id as hex string
	 */
	@Override
	public String getGlobalId() {
		// 255 gives "ff"; hex strings are equal only for equal ints.
		return Integer.toHexString(globalId);
	}

	@Override
	public int getLine() {
		return unitId;
	}

	/**
	 * The pool index is the hash, consistent with equals since equal ids mean equal ints.
	 */
	@Override
	public int hashCode() {
		// use readable hash-code (especially for graphs)
		return globalId;
	}

}
