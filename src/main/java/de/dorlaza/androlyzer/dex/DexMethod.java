package de.dorlaza.androlyzer.dex;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.IntOpenHashSet;
import com.carrotsearch.hppc.cursors.IntCursor;

import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.graphdb.HPPCIntGraph;
import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.Stats;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.CodeItem;
import org.jf.dexlib.code.Instruction;
import org.jf.dexlib.code.Opcode;
import org.jf.dexlib.util.AccessFlags;

/**
 * Representation for a single method
 */
public class DexMethod extends HPPCIntGraph {
	private static final Logger log = Logger.getLogger(DexMethod.class);

	public static final int ABSTRACT_FLAG = AccessFlags.ABSTRACT.getValue();

	private DexDataFlowGraph dfg;

	private String fqName;

	private IntObjectOpenHashMap<int[]> predecessorCache;

	private String simpleName;

	private String virtualName;

	private int localRegisterCount = 0;

	private int paramRegisterCount = 0;

	private boolean isStaticInitializer = false;

	private boolean isAbstract = false;

	private Pools pools;

	private DexMethodStub stub;

	private DexUnit[] units;

	private int[] offsets;

	private ArrayList<DexLinearBlock> linearBlocks;

	/**
	 * Constructs the method's node list from the given encoded method
	 * 
	 * @param m
	 *            with zero or more instructions
	 * @param c
	 *            the parent class, used for method stubs
	 */
	public DexMethod(ClassDataItem.EncodedMethod m, DexClass c) {
		super();
		Stats.start();
		this.pools = c.getPools();
		DexUnitPool unitPool = this.pools.getUnits();
		this.isStaticInitializer = m.method.getMethodName().getStringValue()
				.equals("<clinit>");
		stub = new DexMethodStub(m);
		this.isAbstract = (m.accessFlags & ABSTRACT_FLAG) == ABSTRACT_FLAG;
		setNames(m);

		// The method's own stub always replaces an entry with the same signature. Stubs taken from
		// invocations are added only if the signature is absent.
		c.getMethodStubs().put(stub.getSignature(), stub);
		if (m.codeItem != null) {
			int parameterRegisterCount = m.method.getPrototype()
					.getParameterRegisterCount();
			// Non-static methods get one extra register for this. The prototype's count already
			// counts wide parameters as two.
			paramRegisterCount = (stub.isStatic() ? 0 : 1)
					+ parameterRegisterCount;
			localRegisterCount = m.codeItem.getRegisterCount()
					- paramRegisterCount;
			Instruction[] instructions = m.codeItem.getInstructions();
			// Unit 0 is the start pseudo-unit, so instruction idx is unit idx+1, and the offset of
			// unit u is offsets[u-1].
			units = new DexUnit[instructions.length + 1];
			offsets = new int[instructions.length];

			// start pseudo-unit
			units[0] = DexUnit.getStartPseudoUnit(m, this);
			addVertex(0);

			// add vertices and parse instruction offsets
			int currOffset = 0;
			for (int idx = 0; idx < instructions.length; idx++) {
				DexUnit u = DexUnit.getFact(instructions[idx], m, idx + 1,
						unitPool);
				units[idx + 1] = u;
				DexMethodStub dms = u.getMethodStub();
				if (dms != null
						&& !c.getMethodStubs().containsKey(dms.getSignature())) {
					c.getMethodStubs().put(dms.getSignature(), dms);
				}

				offsets[idx] = currOffset;
				// Offsets are in 16-bit code units. The size is queried with the current address
				// because some instruction sizes depend on their position.
				currOffset += instructions[idx].getSize(currOffset);
				addVertex(idx + 1);
			}

			if (instructions.length > 0) {
				addEdge(0, 1); // link start node to first unit
			}

			// adding virtual edges between sequential instructions and jump
			// targets
			for (int idx = 0; idx < instructions.length; idx++) {
				// A fall-through edge is added only when execution can continue and a next
				// instruction exists.
				if (units[idx + 1].getOpcode().canContinue()
						&& idx < (instructions.length - 1)) {
					addEdge(idx + 1, idx + 2);
				}
				if (units[idx + 1].getTargetOffset() != null) {
					// Branch targets are relative to the branching instruction. For example,
					// offset 10 plus target 6 links to the unit at offset 16.
					int addr = offsets[idx]
							+ units[idx + 1].getTargetOffset().intValue();
					addEdge(idx + 1, lookupOffset(addr));
				} else if (units[idx + 1].getTargetOffsets() != null) {
					// This reads the unit's current predecessors, so it only sees edges added by
					// earlier iterations.
					linkMultitarget(m, idx);
				}
			}

			// link try-catch
			linkTryCatch(m.codeItem);

			// Must run after all edges, including the try-catch ones, exist. Edges added later
			// would be missing from the cache.
			buildPredecessorCache();
			computeLinearExecutionBlocks();
		} else {
			// no code item, cannot create graph
			units = new DexUnit[0];
			offsets = new int[0];
			this.paramRegisterCount = m.method.getPrototype()
					.getParameterRegisterCount()
					+ (stub.isStatic() ? 0 : 1);
			this.localRegisterCount = 0;
			// An empty list, so getLinearBlocks never returns null.
			this.linearBlocks = new ArrayList<DexLinearBlock>();
		}
		Stats.finish();
	}

	private void computeLinearExecutionBlocks() {
		Stats.start();
		ArrayList<IntArrayList> lb = new ArrayList<IntArrayList>();
		IterableBitSet lins = BitSetPool.getInstance().getBitSet();
		// the start node has no predecessors, so only its successors count
		if (this.successorListOf(0).size() == 1) {
			lins.set(0);
		}
		for (int i = 1; i < this.units.length; i++) {
			IntOpenHashSet succs = this.successorListOf(i);
			IntOpenHashSet preds = this.predecessorListOf(i);
			// mark if we have exactly one predecessor and successor
			if ((succs.size() == 1) && (preds.size() == 1)) {
				lins.set(i);
			}
		}
		// collect
		IntArrayList fl = new IntArrayList();
		fl.add(lins.nextSetBit(0));
		lb.add(fl);
		lins.clear(lins.nextSetBit(0));
		for (int cur : lins) {
			// A unit whose id follows the previous block's last id joins that block, and a gap
			// starts a new one. For example, marked ids 0,1,2,5,6 give [0..2] and [5..6].
			if (lb.get(lb.size() - 1).get(lb.get(lb.size() - 1).size() - 1) == cur - 1) {
				// we're in the same block as before
				lb.get(lb.size() - 1).add(cur);
			} else {
				// new block
				IntArrayList l = new IntArrayList();
				l.add(cur);
				lb.add(l);
			}
		}
		this.linearBlocks = new ArrayList<DexLinearBlock>();
		for (IntArrayList l : lb) {
			// Runs of a single unit are not kept as blocks.
			if (l.size() > 1) {
				DexLinearBlock block = new DexLinearBlock(this, l.get(0), l.get(l.size() - 1));
				this.linearBlocks.add(block);
			}
		}
		BitSetPool.getInstance().free(lins);
		Stats.finish();
	}
	
	@SuppressWarnings("javadoc")
	public ArrayList<DexLinearBlock> getLinearBlocks(){
		return this.linearBlocks;
	}
	
	/**
	 * @return the dataFlowGraph
	 */
	public DexDataFlowGraph getDataFlowGraph(boolean withCleanup, boolean withLinearBoost) {
		// The graph is built once. The flags of later calls have no effect.
		if (dfg == null) {
			dfg = new DexDataFlowGraph(this, withCleanup, withLinearBoost);
		}
		return dfg;
	}

	private void setNames(ClassDataItem.EncodedMethod m) {
		simpleName = m.method.getMethodName().getStringValue();
		virtualName = m.method.getVirtualMethodString();
		fqName = m.method.getMethodString();
	}

	/**
	 * @return the number of locally defined (not parameter) registers. The sum
	 *         of those and the parameter register count is the total register
	 *         count
	 */
	public int getLocalRegisterCount() {
		return localRegisterCount;
	}

	/**
	 * @return The total count of registers in the method, including parameters
	 *         and locals. See {@link #getParamRegisterCount()}
	 */
	public int getRegisterCount() {
		return localRegisterCount + paramRegisterCount;
	}

	/**
	 * @param index
	 * @return The node fact at the given position in the node list, or
	 *         <code>null</code> if the index is out of bounds.
	 */
	public DexUnit getUnit(int index) {
		// Only the upper bound is checked.
		return index < units.length ? units[index] : null;
	}

	/**
	 * @return The number of parameter registers, including the implicit
	 *         <code>this</code> register of non-static methods. See
	 *         {@link #getRegisterCount()}
	 */
	public int getParamRegisterCount() {
		return paramRegisterCount;
	}

	private IntArrayList getThrowingUnits(int startOffset, int length) {
		IntArrayList result = new IntArrayList();
		// Both arguments are in code units, like the offsets array.
		int startId = lookupOffset(startOffset);
		int endId = lookupOffset(startOffset + length);
		if (endId <= 0)
			endId = units.length;

		for (int i = startId; i < endId; i++) {
			if (units[i].getOpcode().canThrow()) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Returns the backing array of units. The array must not be modified.
	 * 
	 * @return the units
	 */
	public DexUnit[] getUnits() {
		return units;
	}

	/**
	 * @return a method stub representing this particular method
	 */
	public DexMethodStub getStub() {
		return stub;
	}

	/**
	 * Link switch nodes to their possible branches. The target offsets are
	 * resolved relative to the single non-NOP predecessor of the unit.
	 * 
	 * @param m
	 *            the method we connect in
	 * @param i
	 *            index of the instruction to connect; its unit id is i+1
	 */
	private void linkMultitarget(ClassDataItem.EncodedMethod m, int i) {
		Instruction[] instructions = m.codeItem.getInstructions();
		IntOpenHashSet predecessors = predecessorListOf(i + 1);
		IntOpenHashSet nops = new IntOpenHashSet();
		int validPredecessor = -1;

		int[] keys = predecessors.keys;
		boolean[] allocated = predecessors.allocated;
		for (int j = 0; j < allocated.length; j++) {
			if (allocated[j]) {
				int index = keys[j];
				// NOPs are skipped since a NOP before this unit can fall through into it.
				if (units[index].getOpcode() == Opcode.NOP) {
					// we have to filter the NOP out
					nops.add(index);
				} else {
					// this must be a directly linked node, it must occur
					// exactly once
					validPredecessor = index;
				}
			}
		}

		// check whether predecessor is valid
		predecessors.removeAll(nops);
		// The base offset has to come from a single instruction, so any other count of non-NOP
		// predecessors is rejected.
		if (predecessors.size() != 1) {
			throw new IllegalStateException("Switch has "
					+ predecessors.size() + " non-nop predecessors in "
					+ m.method.getMethodString());
		}
		if (validPredecessor < 0) {
			throw new IllegalStateException(
					"Switch has no non-nop predecessors in "
							+ m.method.getMethodString());
		}

		// compute actual relative jump offset
		int baseOffset = offsets[validPredecessor - 1];

		// link all possible target nodes
		boolean success = true;
		int[] targetOffsets = units[i + 1].getTargetOffsets();
		int length = targetOffsets.length;
		for (int k = 0; k < length; k++) {
			int j = targetOffsets[k];
			int offset = lookupOffset(baseOffset + j);
			// A target with no instruction starting at it gets no edge, and the failure is logged
			// once after the loop.
			if (containsVertex(offset)) {
				addEdge(i + 1, offset);
			} else {
				success = false;
			}
		}
		if (!success) {
			log.error("Broken " + instructions[i].getFormat() + " in "
					+ m.method.getMethodString());
		}
	}

	private void linkTryCatch(CodeItem c) {
		
		// link try-catch
		CodeItem.TryItem[] tries = c.getTries();
		if (tries != null) {
			for (CodeItem.TryItem t : tries) {
				IntArrayList l = getThrowingUnits(t.getStartCodeAddress(),
						t.getTryLength());
				for (CodeItem.EncodedTypeAddrPair h : t.encodedCatchHandler.handlers) {
					int handlerIndex = lookupOffset(h.getHandlerAddress());
					for (IntCursor cur : l) {
						// Every throwing unit in the range gets an edge to each typed handler.
						addEdge(cur.value, handlerIndex);
					}
				}
				// catch-all
				int catchAll = t.encodedCatchHandler
						.getCatchAllHandlerAddress();
				// -1 means the try item has no catch-all handler.
				if (catchAll != -1) {
					int handlerIndex = lookupOffset(catchAll);
					for (IntCursor cur : l) {
						addEdge(cur.value, handlerIndex);
					}
				}
			}
		}
	}

	/**
	 * @param addr
	 *            (equivalent to dalvik instruction in the smali documentation
	 *            and the DEX file)
	 * @return the numerical node id for the dex offset pointing to an
	 *         instruction, or a value of at most 0 if no instruction starts
	 *         at that offset
	 */
	private int lookupOffset(final int addr) {
		// On a hit, binarySearch returns the instruction index, and +1 turns it into the unit id.
		// For example, offsets [0,2,5] and addr 5 give 3. On a miss it returns -(insertion
		// point)-1, so the result is at most 0. This works because offsets strictly increase.
		return Arrays.binarySearch(offsets, addr) + 1;
	}

	/**
	 * @return the last numerical node id
	 */
	public int getEndNodeId() {
		return units.length - 1;
	}

	/**
	 * @return the virtual root node id
	 */
	public int getStartNodeId() {
		return 0;
	}

	/**
	 * @return <code>true</code> if this is the static initializer method
	 */
	public boolean isStaticInitializer() {
		return isStaticInitializer;
	}

	/**
	 * @return <code>true</code> if this method is marked as abstract and, thus,
	 *         does not have a body
	 */
	public boolean isAbstract() {
		return isAbstract;
	}

	/**
	 * @param current
	 *            unit id
	 * @return a list of numerical ids of predecessor nodes in the graph(node
	 *         list), empty for the virtual begin node only (no isolated nodes)
	 *         array must be used in a read only fashion
	 */
	public int[] getPredecessors(int current) {
		// The cache is only built for methods with code. For other methods predecessorCache stays
		// null.
		return predecessorCache.get(current);
	}

	/**
	 * Caches the predecessor ids of every unit in this method
	 */
	private void buildPredecessorCache() {
		predecessorCache = new IntObjectOpenHashMap<>();
		for (int unitId = 0; unitId < units.length; unitId++) {
			predecessorCache.put(unitId, predecessorListOf(unitId).toArray());
		}
	}

	@SuppressWarnings("javadoc")
	public String getSimpleName() {
		return simpleName;
	}

	@SuppressWarnings("javadoc")
	public String getVirtualName() {
		return virtualName;
	}

	@SuppressWarnings("javadoc")
	public String getFQName() {
		return fqName;
	}

	@SuppressWarnings("javadoc")
	public String getJavaName() {
		// L ..../...; -/> .
		String result = fqName.replace("/", ".");
		int end = result.lastIndexOf(";->");
		// For example, "Lcom/foo/Bar;->run()V" with simple name "run" gives "com.foo.Bar.run".
		return result.substring(1, end) + "." + simpleName;
	}

	/**
	 * Internal access to the unit pool of this APK.
	 * 
	 * @return the unit pool
	 */
	DexUnitPool getUnitPool() {
		return pools.getUnits();
	}

	@SuppressWarnings("javadoc")
	public Pools getPools() {
		return pools;
	}

}
