/*
 * Groups one pool per kind of analysis object so callers can reset or release all of them
 * together, with a getter for each pool.
 */
package de.dorlaza.androlyzer.dex;

import de.dorlaza.androlyzer.dex.pools.DexConstantNodePool;
import de.dorlaza.androlyzer.dex.pools.DexFieldNodePool;
import de.dorlaza.androlyzer.dex.pools.DexLoopthroughNodePool;
import de.dorlaza.androlyzer.dex.pools.DexParamNodePool;
import de.dorlaza.androlyzer.dex.pools.DexPseudoNodePool;
import de.dorlaza.androlyzer.dex.pools.DexRegisterNodePool;
import de.dorlaza.androlyzer.dex.pools.DexReturnNodePool;

public class Pools {
	private DexUnitPool units;
	private DexConstantNodePool constants;
	private DexFieldNodePool fields;
	private DexLoopthroughNodePool lps;
	private DexParamNodePool params;
	private DexRegisterNodePool registers;
	private DexReturnNodePool returns;
	private DexPseudoNodePool pseudoNodes;
	
	public Pools()
	{
		units = new DexUnitPool();
		constants = new DexConstantNodePool();
		fields = new DexFieldNodePool();
		lps = new DexLoopthroughNodePool();
		params = new DexParamNodePool();
		registers = new DexRegisterNodePool();
		returns = new DexReturnNodePool();
		pseudoNodes = new DexPseudoNodePool();
	}
	
	/**
	 * For the unit pool this only clears the in-use marks, so getInstance hands the same DexUnit
	 * objects out again and reinitialises each through reuse; the loop-through and pseudo-node
	 * pools are not reset here.
	 */
	public void reset() 
	{
		units.reset();
		constants.reset();
		fields.reset();
		params.reset();
		registers.reset();
		returns.reset();
	}
	
	/**
	 * For the unit pool this drops every cached DexUnit and starts from an empty list, so units
	 * handed out earlier are no longer tracked; unlike reset, all eight pools are included.
	 */
	public void free() 
	{
		units.free();
		constants.free();
		fields.free();
		lps.free();
		params.free();
		registers.free();
		returns.free();
		pseudoNodes.free();
	}
	
	public DexUnitPool getUnits() 
	{
		return units;
	}

	public DexConstantNodePool getConstants() 
	{
		return constants;
	}

	public DexFieldNodePool getFields() 
	{
		return fields;
	}

	public DexLoopthroughNodePool getLps() 
	{
		return lps;
	}

	public DexParamNodePool getParams() 
	{
		return params;
	}

	public DexRegisterNodePool getRegisters() 
	{
		return registers;
	}

	public DexReturnNodePool getReturns() 
	{
		return returns;
	}

	public DexPseudoNodePool getPseudoNodes() 
	{
		return pseudoNodes;
	}
	
	
}
