package de.dorlaza.androlyzer.dex.pools;

import de.dorlaza.androlyzer.dex.nodes.DexRegisterNode;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Simple register node pool.
 * 
 */
public class DexRegisterNodePool {

	private static final Logger log = Logger.getLogger(DexRegisterNodePool.class);
	private ArrayList<DexRegisterNode> pool;
	private IterableBitSet used;

	public DexRegisterNodePool() {
		free();
	}

	/**
	 * Reset pool's state (not size!)
	 */
	public void reset() {
		// Keeps nodes for reuse; nodes returned earlier are rewritten by later converts.
		used.clear();
	}

	public void free() {
		pool = new ArrayList<DexRegisterNode>();
		used = new IterableBitSet();
	}

	/**
	 * @param unitId the node's cu-id
	 * @param register the node's register-id
	 * @return the node retrieved from pool
	 */
	public DexRegisterNode convert(final int unitId, final int register) {

		DexRegisterNode node;
		// Lowest free slot, at most the pool size since bits are only set for existing slots.
		final int next = used.nextClearBit(0);

		if (next >= 0 && next < pool.size()) {
			// reuse dex node
			node = pool.get(next);
			// The slot index is the global id, so the hash equals the slot on reuse too.
			node.convert(unitId, register, next);
			used.set(next);
		} else {
			// the id is the index the new node gets in the pool
			node = new DexRegisterNode(unitId, register, pool.size());
			pool.add(node);
			used.set(pool.size() - 1);
		}
		if (pool.size() % 1000 == 0) {
			log.trace("Increasing pool size to " + pool.size());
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
