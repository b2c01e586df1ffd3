package de.dorlaza.androlyzer.dex.pools;

import de.dorlaza.androlyzer.dex.nodes.DexPseudoNode;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Simple pseudo node object pool.
 * 
 */
public class DexPseudoNodePool {

	private static final Logger log = Logger.getLogger(DexPseudoNodePool.class);
	private ArrayList<DexPseudoNode> pool;
	private IterableBitSet used;

	public DexPseudoNodePool() {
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
		pool = new ArrayList<DexPseudoNode>();
		used = new IterableBitSet();
	}

	public DexPseudoNode convert(final int unitId) {

		DexPseudoNode node;
		// Lowest free slot, at most the pool size since bits are only set for existing slots.
		final int next = used.nextClearBit(0);

		if (next >= 0 && next < pool.size()) {
			node = pool.get(next);
			// The slot index is the id, e.g. slot 7 gives "7_PSEUDONODE", as in the new-node
			// branch.
			node.convert(unitId, next);
			used.set(next);
		} else {
			// the id is the index the new node gets in the pool
			node = new DexPseudoNode(unitId, pool.size());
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
