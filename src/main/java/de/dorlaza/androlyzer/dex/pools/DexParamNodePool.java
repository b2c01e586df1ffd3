package de.dorlaza.androlyzer.dex.pools;

import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.dex.nodes.DexParamNode;
import de.dorlaza.androlyzer.util.IterableBitSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Simple node pool that stores a pool of dex param nodes
 */
public class DexParamNodePool {

	private static final Logger log = Logger.getLogger(DexParamNodePool.class);
	private ArrayList<DexParamNode> pool;
	private IterableBitSet used;

	/**
	 * Default constructor
	 */
	public DexParamNodePool() {
		free();
	}

	public void reset() {
		// Keeps nodes for reuse; nodes returned earlier are rewritten by later converts.
		used.clear();
	}

	/**
	 * discard pool contents and reinstantiate data structures
	 */
	public void free() {
		pool = new ArrayList<DexParamNode>();
		used = new IterableBitSet();
	}

	public DexParamNode convert(final DexMethodStub stub, final int register, final int unitId) {
		DexParamNode node;
		// Lowest free slot, at most the pool size since bits are only set for existing slots.
		final int next = used.nextClearBit(0);

		if (next >= 0 && next < pool.size()) {
			node = pool.get(next);
			node.convert(stub, register, unitId);
			used.set(next);
		} else {
			// Ids come from stub and register, not the slot, so two active nodes can be equal.
			node = new DexParamNode(stub, register, unitId);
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
