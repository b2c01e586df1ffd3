package de.dorlaza.androlyzer.dex.pools;

import de.dorlaza.androlyzer.dex.nodes.DexFieldNode;

import java.util.HashMap;

/**
 * Simple pool that stores a pool of dex field nodes
 */
public class DexFieldNodePool {

	private HashMap<String, DexFieldNode> pool;

	/**
	 * Default constructor
	 */
	public DexFieldNodePool() {
		free();
	}

	public void reset() {
		// DexFieldNodes are permanent and are not cleared on reset
	}

	/**
	 * discard pool contents and reinstantiate data structures
	 */
	public void free() {
		pool = new HashMap<String, DexFieldNode>();
	}

	public DexFieldNode convert(final String sig, final int unitId) {
		DexFieldNode node;
		// One node per signature for the life of the pool; unitId has no effect, and only free
		// drops nodes.
		if (pool.containsKey(sig)) {
			node = pool.get(sig);
		} else {
			node = new DexFieldNode(sig);
			pool.put(sig, node);
		}

		return node;
	}

}
