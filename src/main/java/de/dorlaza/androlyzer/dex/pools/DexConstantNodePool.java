package de.dorlaza.androlyzer.dex.pools;

import de.dorlaza.androlyzer.dex.nodes.DexConstantNode;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Constant node object pool.
 * 
 */
public class DexConstantNodePool {

	private static final Logger log = Logger.getLogger(DexConstantNodePool.class);
	private ArrayList<DexConstantNode> pool;
	private IterableBitSet used;

	public DexConstantNodePool() {
		free();
	}

	/**
	 * Reset pool's state (not size!)
	 */
	public void reset() {
		// Marks every slot free but keeps the nodes; later converts rewrite them in place, so
		// nodes handed out before the reset change value.
		used.clear();
	}

	/**
	 * Drops all nodes, unlike reset.
	 */
	public void free() {
		pool = new ArrayList<DexConstantNode>();
		used = new IterableBitSet();
	}

	/**
	 * Convert a new node into pool
	 * 
	 * @param unitId
	 *            the node's related unit-id
	 * @param value
	 *            the node's long value to be converted
	 * @return the instantiated node
	 */
	public DexConstantNode convert(final int unitId, final Long value) {
		DexConstantNode node;
		// Lowest free slot; used bits are only set below pool.size(), so this is at most the pool
		// size.
		final int nextFree = used.nextClearBit(0);

		if (nextFree >= 0 && nextFree < pool.size()) {
			node = pool.get(nextFree);
			node.convert(unitId, value);
			used.set(nextFree);
		} else {
			node = new DexConstantNode(unitId, value);
			pool.add(node);
			// Index of the node just appended.
			used.set(pool.size() - 1);
		}
		// Fires on every call while the size is a multiple of 1000, not only when it grows.
		if (pool.size() % 1000 == 0) {
			log.trace("Increasing pool size to " + pool.size());
		}
		return node;
	}

	/**
	 * Convert a new node into pool
	 * 
	 * @param unitId
	 *            the node's related unit-id
	 * @param value
	 *            the node's String value to be converted
	 * @return the instantiated node
	 */
	public DexConstantNode convert(final int unitId, final String value) {
		DexConstantNode node;
		final int nextFree = used.nextClearBit(0);

		if (nextFree >= 0 && nextFree < pool.size()) {
			node = pool.get(nextFree);
			node.convert(unitId, value);
			used.set(nextFree);
		} else {
			node = new DexConstantNode(unitId, value);
			pool.add(node);
			used.set(pool.size() - 1);
		}

		if (pool.size() % 1000 == 0) {
			log.debug("Upping pool size to " + pool.size());
		}
		return node;
	}

	/**
	 * @return the current capacity of the node pool
	 */
	public int getPoolSize() {
		return pool.size();
	}

	/**
	 * @return the number of nodes currently used
	 */
	public int getUsedCount() {
		return used.cardinality();
	}
}
