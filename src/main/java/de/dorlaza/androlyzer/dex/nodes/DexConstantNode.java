package de.dorlaza.androlyzer.dex.nodes;

/**
 * A node in the dex data flow graph that represents a constant.
 */
public class DexConstantNode extends DexDataFlowNode {

	/** the id of the code unit, from where this node was instantiated */
	private int unitId;

	/**
	 * @param unitId
	 *            this nodes code unit id
	 * @param value
	 *            this nodes constant value as String
	 */
	public DexConstantNode(final int unitId, final String value) {
		super();
		// The constant's text becomes its global id, so two constant nodes with the same value are
		// equal and hash alike.
		convert(unitId, value);
	}

	/**
	 * @param unitId
	 *            this nodes code unit id
	 * @param value
	 *            this nodes constant value as Java long
	 */
	public DexConstantNode(final int unitId, final Long value) {
		super();
		convert(unitId, value);
	}

	/**
	 * constants do not have local ids, so equal to {@link #getGlobalId()}
	 */
	@Override
	public String getLocalId() {
		return globalId;
	}

	@Override
	public int getLine() {
		return unitId;
	}

	public void convert(final int unitId, final Long value) {
		this.unitId = unitId;
		// value must be non-null; 42L gives the id "42".
		globalId = value.toString();
	}

	public void convert(final int unitId, final String value) {
		this.unitId = unitId;
		globalId = value;
	}
}
