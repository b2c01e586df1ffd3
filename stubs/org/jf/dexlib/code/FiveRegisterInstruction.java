// Stand-in for the dexlib 1.x API (org.jf.dexlib.code) over dexlib2.
package org.jf.dexlib.code;

public interface FiveRegisterInstruction {
	/** Arguments in order D, E, F, G, A. */
	byte getRegCount();

	int getRegisterD();

	int getRegisterE();

	int getRegisterF();

	int getRegisterG();

	int getRegisterA();
}
