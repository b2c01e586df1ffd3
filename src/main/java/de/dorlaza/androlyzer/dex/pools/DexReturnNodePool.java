package de.dorlaza.androlyzer.dex.pools;

import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.dex.nodes.DexReturnNode;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Simple return node object pool.
 * 
 */
public class DexReturnNodePool {

	private static final Logger log = Logger.getLogger(DexReturnNodePool.class);
	private ArrayList<DexReturnNode> pool;
	private IterableBitSet used;

	/**
	 * Default constructor
	 */
	public DexReturnNodePool() {
		free();
	}

	public void reset() {
		// Keeps nodes for reuse; nodes returned earlier are rewritten by later converts.
		used.clear();
	}

	/**
	 * discard pool's contents and reset data structures.
	 */
	public void free() {
		pool = new ArrayList<DexReturnNode>();
		used = new IterableBitSet();
	}

	public DexReturnNode convert(final DexMethodStub stub, final int unitId) {
		DexReturnNode node;
		// Lowest free slot, at most the pool size since bits are only set for existing slots.
		final int next = used.nextClearBit(0);

		if (next >= 0 && next < pool.size()) {
			node = pool.get(next);
			node.convert(stub, unitId);
			used.set(next);
		} else {
			// Ids come from the stub alone, so two active nodes for one method are equal.
			node = new DexReturnNode(stub, unitId);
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
