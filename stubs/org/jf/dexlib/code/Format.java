// Stand-in for the dexlib 1.x API (org.jf.dexlib.code) over dexlib2: instruction formats, named as in dexlib 1.x.
package org.jf.dexlib.code;

public enum Format {
	Format10t, Format10x, Format11n, Format11x, Format12x, Format20bc, Format20t, Format21c, Format21h, Format21s,
	Format21t, Format22b, Format22c, Format22cs, Format22s, Format22t, Format22x, Format23x, Format30t, Format31c,
	Format31i, Format31t, Format32x, Format35c, Format35mi, Format35ms, Format35s, Format3rc, Format3rmi, Format3rms,
	Format51l, ArrayData, PackedSwitchData, SparseSwitchData, UnresolvedOdexInstruction;

	static Format of(org.jf.dexlib2.Format f) {
		switch (f) {
		case Format21ih:
		case Format21lh:
			return Format21h;
		case ArrayPayload:
			return ArrayData;
		case PackedSwitchPayload:
			return PackedSwitchData;
		case SparseSwitchPayload:
			return SparseSwitchData;
		// invoke-polymorphic: handled as invokes of 35c/3rc whose reference is the prototype
		case Format45cc:
			return Format35c;
		case Format4rcc:
			return Format3rc;
		default:
			return valueOf(f.name());
		}
	}
}
