// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a method body. Addresses are in 16-bit code units.
package org.jf.dexlib;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib.code.Instruction;
import org.jf.dexlib2.iface.ExceptionHandler;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.TryBlock;

public class CodeItem {
	private final MethodImplementation impl;
	private Instruction[] instructions;
	private TryItem[] tries;
	private boolean triesRead;

	CodeItem(MethodImplementation impl) {
		this.impl = impl;
	}

	public int getRegisterCount() {
		return impl.getRegisterCount();
	}

	/** @return the instructions in code order, payloads as elements of their own; read once */
	public Instruction[] getInstructions() {
		if (instructions == null) {
			List<Instruction> list = new ArrayList<Instruction>();
			for (org.jf.dexlib2.iface.instruction.Instruction i : impl.getInstructions()) {
				list.add(Instruction.of(i));
			}
			instructions = list.toArray(new Instruction[list.size()]);
		}
		return instructions;
	}

	/** @return the try blocks, or null when there are none */
	public TryItem[] getTries() {
		if (!triesRead) {
			List<? extends TryBlock<? extends ExceptionHandler>> blocks = impl.getTryBlocks();
			if (!blocks.isEmpty()) {
				tries = new TryItem[blocks.size()];
				for (int i = 0; i < tries.length; i++) {
					tries[i] = new TryItem(blocks.get(i));
				}
			}
			triesRead = true;
		}
		return tries;
	}

	public static class TryItem {
		private final int start;
		private final int length;
		public final EncodedCatchHandler encodedCatchHandler;

		TryItem(TryBlock<? extends ExceptionHandler> block) {
			start = block.getStartCodeAddress();
			length = block.getCodeUnitCount();
			encodedCatchHandler = new EncodedCatchHandler(block.getExceptionHandlers());
		}

		public int getStartCodeAddress() {
			return start;
		}

		public int getTryLength() {
			return length;
		}
	}

	public static class EncodedCatchHandler {
		/** the handlers of named exception types */
		public final EncodedTypeAddrPair[] handlers;
		private int catchAll = -1;

		EncodedCatchHandler(List<? extends ExceptionHandler> list) {
			List<EncodedTypeAddrPair> typed = new ArrayList<EncodedTypeAddrPair>();
			for (ExceptionHandler h : list) {
				if (h.getExceptionType() == null) {
					catchAll = h.getHandlerCodeAddress();
				} else {
					typed.add(new EncodedTypeAddrPair(h.getHandlerCodeAddress()));
				}
			}
			handlers = typed.toArray(new EncodedTypeAddrPair[typed.size()]);
		}

		/** @return the address of the catch-all handler, -1 when there is none */
		public int getCatchAllHandlerAddress() {
			return catchAll;
		}
	}

	public static class EncodedTypeAddrPair {
		private final int handlerAddress;

		EncodedTypeAddrPair(int handlerAddress) {
			this.handlerAddress = handlerAddress;
		}

		public int getHandlerAddress() {
			return handlerAddress;
		}
	}
}
