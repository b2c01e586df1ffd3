// Stand-in for the dexlib 1.x API (org.jf.dexlib.code) over dexlib2.
package org.jf.dexlib.code;

import org.jf.dexlib.Item;

public interface InstructionWithReference {
	/** @return the referenced item, never null */
	Item<?> getReferencedItem();
}
