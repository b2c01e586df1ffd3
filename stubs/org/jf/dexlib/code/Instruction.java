// Stand-in for the dexlib 1.x API (org.jf.dexlib.code) over dexlib2: an instruction, wrapping a dexlib2 one.
// The callers cast by format; each register, offset or literal getter reads the dexlib2 instruction of that format.
package org.jf.dexlib.code;

import java.util.List;

import org.jf.dexlib.Item;
import org.jf.dexlib2.iface.instruction.DualReferenceInstruction;
import org.jf.dexlib2.iface.instruction.FieldOffsetInstruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.SwitchElement;
import org.jf.dexlib2.iface.instruction.SwitchPayload;
import org.jf.dexlib2.iface.instruction.WideLiteralInstruction;

public abstract class Instruction {
	/** NOP for payloads (switch and array data) */
	public final Opcode opcode;
	private final Format format;
	final org.jf.dexlib2.iface.instruction.Instruction ins;

	Instruction(org.jf.dexlib2.iface.instruction.Instruction ins) {
		this.ins = ins;
		this.opcode = Opcode.of(ins.getOpcode());
		this.format = Format.of(ins.getOpcode().format);
	}

	/** @return the instruction for the given dexlib2 one */
	public static Instruction of(org.jf.dexlib2.iface.instruction.Instruction ins) {
		if (ins instanceof org.jf.dexlib2.iface.instruction.FiveRegisterInstruction) {
			return new Five(ins);
		} else if (ins instanceof org.jf.dexlib2.iface.instruction.RegisterRangeInstruction) {
			return new Range(ins);
		} else if (ins instanceof ReferenceInstruction) {
			return new Reference(ins);
		}
		return new Plain(ins);
	}

	public Format getFormat() {
		return format;
	}

	/** @return the size in 16-bit code units */
	public int getSize(int codeAddress) {
		return ins.getCodeUnits();
	}

	static class Plain extends Instruction implements ThreeRegisterInstruction, OffsetInstruction,
			MultiOffsetInstruction, LiteralInstruction, OdexedFieldAccess {
		Plain(org.jf.dexlib2.iface.instruction.Instruction ins) {
			super(ins);
		}

		@Override
		public int getRegisterA() {
			return ((OneRegisterInstruction) ins).getRegisterA();
		}

		@Override
		public int getRegisterB() {
			return ((org.jf.dexlib2.iface.instruction.TwoRegisterInstruction) ins).getRegisterB();
		}

		@Override
		public int getRegisterC() {
			return ((org.jf.dexlib2.iface.instruction.ThreeRegisterInstruction) ins).getRegisterC();
		}

		@Override
		public int getTargetAddressOffset() {
			return ((org.jf.dexlib2.iface.instruction.OffsetInstruction) ins).getCodeOffset();
		}

		@Override
		public int[] getTargets() {
			// dexlib2 gives the offsets relative to the switch instruction as well
			List<? extends SwitchElement> elements = ((SwitchPayload) ins).getSwitchElements();
			int[] targets = new int[elements.size()];
			for (int i = 0; i < targets.length; i++) {
				targets[i] = elements.get(i).getOffset();
			}
			return targets;
		}

		/** For const/high16 and const-wide/high16 the value loaded, i.e. the 16 bits shifted into place. */
		@Override
		public long getLiteral() {
			return ((WideLiteralInstruction) ins).getWideLiteral();
		}

		@Override
		public int getFieldOffset() {
			return ((FieldOffsetInstruction) ins).getFieldOffset();
		}
	}

	static class Reference extends Plain implements InstructionWithReference {
		private final Item<?> item;

		Reference(org.jf.dexlib2.iface.instruction.Instruction ins) {
			super(ins);
			if (ins instanceof DualReferenceInstruction) {
				// invoke-polymorphic: the prototype, since the registers follow it, not the method handle's
				item = Item.forReference(((DualReferenceInstruction) ins).getReference2());
			} else if (ins instanceof ReferenceInstruction) {
				item = Item.forReference(((ReferenceInstruction) ins).getReference());
			} else {
				// odexed invokes refer to a vtable or inline index
				item = Item.forReference(null);
			}
		}

		@Override
		public Item<?> getReferencedItem() {
			return item;
		}
	}

	/** dexlib2 names the five argument registers C, D, E, F, G; dexlib 1.x D, E, F, G, A. */
	static class Five extends Reference implements FiveRegisterInstruction {
		Five(org.jf.dexlib2.iface.instruction.Instruction ins) {
			super(ins);
		}

		private org.jf.dexlib2.iface.instruction.FiveRegisterInstruction five() {
			return (org.jf.dexlib2.iface.instruction.FiveRegisterInstruction) ins;
		}

		@Override
		public byte getRegCount() {
			return (byte) five().getRegisterCount();
		}

		@Override
		public int getRegisterD() {
			return five().getRegisterC();
		}

		@Override
		public int getRegisterE() {
			return five().getRegisterD();
		}

		@Override
		public int getRegisterF() {
			return five().getRegisterE();
		}

		@Override
		public int getRegisterG() {
			return five().getRegisterF();
		}

		@Override
		public int getRegisterA() {
			return five().getRegisterG();
		}
	}

	static class Range extends Reference implements RegisterRangeInstruction {
		Range(org.jf.dexlib2.iface.instruction.Instruction ins) {
			super(ins);
		}

		@Override
		public short getRegCount() {
			return (short) ((org.jf.dexlib2.iface.instruction.RegisterRangeInstruction) ins).getRegisterCount();
		}

		@Override
		public int getStartRegister() {
			return ((org.jf.dexlib2.iface.instruction.RegisterRangeInstruction) ins).getStartRegister();
		}
	}
}
