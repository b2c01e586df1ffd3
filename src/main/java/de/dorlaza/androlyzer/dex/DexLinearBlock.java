/*
 * Describes a run of consecutive units in a method by its first and last unit ids, the fraction of
 * the method's units it spans, and the union of registers those units use. The register set is
 * borrowed from the shared bit-set pool at construction and returned on finalization.
 */
package de.dorlaza.androlyzer.dex;

import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.IterableBitSet;

public class DexLinearBlock {

	private int startUnitId;
	private int endUnitId;
	private double percentage;
	private IterableBitSet usedRegisters;
	private DexMethod method;
	
	public DexLinearBlock(DexMethod method, int start, int end) {
		super();
		this.method = method;
		this.startUnitId = start;
		this.endUnitId = end;
		// Divides by the whole unit array, start pseudo-unit included, e.g. start 3, end 7 with 20
		// units gives 0.2.
		this.percentage = ((double)end - start)/this.method.getUnits().length;
		setUsedRegisters();
	}
	
	private void setUsedRegisters() {
		BitSetPool pool = BitSetPool.getInstance();
		this.usedRegisters = pool.getBitSet();
		// Both bounds are inclusive, so the end unit's registers are merged too.
		for (int i = this.startUnitId; i <= this.endUnitId; i++) {
			DexUnit u = this.method.getUnit(i);
			this.usedRegisters.or(u.getAllReg());
		}
	}

	@SuppressWarnings("javadoc")
	public int getStart() {
		return startUnitId;
	}
	
	@SuppressWarnings("javadoc")
	public int getEnd() {
		return endUnitId;
	}

	@SuppressWarnings("javadoc")
	public double getPercentage() {
		return percentage;
	}

	@SuppressWarnings("javadoc")
	public IterableBitSet getUsedRegisters() {
		return usedRegisters;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The fraction is truncated to a whole percent, so 0.2 prints as 20%.
		return "Linear block for " + this.method.getJavaName() + " #" + this.startUnitId + ".." + this.endUnitId + " (" + (int) (this.percentage * 100) + "%)";
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Hands the register set back to the pool it was taken from.
		BitSetPool.getInstance().free(usedRegisters);
	}
}
