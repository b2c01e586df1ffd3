package de.dorlaza.androlyzer.dex.nodes;

/**
 * A simple node in a data flow graph. This abstract class provides functionality that is common to all node implementations. Especially in regard to equality and hashcode definition.
 */
public abstract class DexDataFlowNode {

	/** each DataFlow node has a global unique id */
	protected String globalId;

	/**
	 * @return the node's global unique id for the complete data flow graph
	 * @see #getLocalId()
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * @return the node's local unique id within a method
	 * @see #getGlobalId()
	 */
	public abstract String getLocalId();

	/**
	 * @return the node's byte code line
	 */
	public abstract int getLine();

	/*
	 * Used by java's Object class, specific toString method inherited by local classes
	 */
	@Override
	public String toString() {
		return getGlobalId();
	}

	@Override
	public int hashCode() {
		// Hash and equality both rest on getGlobalId(), so subclasses overriding it keep them
		// consistent; a null id throws here.
		return getGlobalId().hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		boolean result = false;
		if (other == this) {
			result = true;
		} else if (other != null && other instanceof DexDataFlowNode && other.getClass().equals(getClass())) {
			final DexDataFlowNode otherNode = (DexDataFlowNode) other;
			result = otherNode.getGlobalId().equals(getGlobalId());
		}
		return result;
	}

}
