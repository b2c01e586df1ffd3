package de.dorlaza.androlyzer.dex;

import de.dorlaza.androlyzer.util.IterableBitSet;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * DexUnitPool handles DexUnit object reuse and should be used for performance gains.
 */
public class DexUnitPool {
	private static final Logger log = Logger.getLogger(DexUnitPool.class);
	
	private ArrayList<DexUnit> instancePool;
	/**
	 * Bit n marks instancePool entry n as handed out. Bits are only set at the lowest clear index
	 * and reset clears them all, so the used bits always form a prefix of the pool.
	 */
	private IterableBitSet usedInstances;
	
	public DexUnitPool()
	{
		free();
	}	
	
	/**
	 * Keeps all units. Every unit handed out earlier will be overwritten by the next getInstance
	 * calls.
	 */
	public void reset() 
	{
		this.usedInstances.clear();
	}
	
	public void free() 
	{
		this.instancePool = new ArrayList<DexUnit>();
		this.usedInstances = new IterableBitSet();
	}
	
	/**
	 * Gets an instance of a DexUnit, which is not used. If no more instance is available
	 * needs to build a new one. Be careful - DexUnit objects move over the whole process.
	 * @param unitId position in the method
	 * @return an unused DexUnit
	 */
	public DexUnit getInstance(int unitId) 
	{
		int nextFree = usedInstances.nextClearBit(0);
		DexUnit unit;
		if (nextFree >= 0 && nextFree < instancePool.size()) 
		{
			unit = this.instancePool.get(nextFree);
			unit.reuse(unitId);
			usedInstances.set(nextFree);
		} 
		else 
		{
			unit = new DexUnit(unitId);
			this.instancePool.add(unit);
			usedInstances.set(this.instancePool.size() - 1);
		}
		// This also logs on calls that reuse a unit while the size is a multiple of 1000, not only
		// when the pool grows.
		if (instancePool.size() % 1000 == 0)
		{
			log.trace("Increasing pool size to " + instancePool.size());
		}
		return unit;
	}

}
