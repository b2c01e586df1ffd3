// Stand-in for the dexlib 1.x API (org.jf.dexlib.code) over dexlib2.
package org.jf.dexlib.code;

public interface ThreeRegisterInstruction extends TwoRegisterInstruction {
	int getRegisterC();
}
