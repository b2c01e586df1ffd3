// Stand-in for the dexlib 1.x API (org.jf.dexlib.code) over dexlib2.
package org.jf.dexlib.code;

public interface MultiOffsetInstruction {
	/** @return the targets, in code units relative to the switch instruction (not the payload) */
	int[] getTargets();
}
