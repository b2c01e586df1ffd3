package de.dorlaza.androlyzer.dex;

import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.IntObjectCursor;

import de.dorlaza.androlyzer.dex.nodes.DexConstantNode;
import de.dorlaza.androlyzer.dex.nodes.DexDataFlowNode;
import de.dorlaza.androlyzer.dex.nodes.DexFieldNode;
import de.dorlaza.androlyzer.dex.nodes.DexLoopthroughNode;
import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.dex.nodes.DexParamNode;
import de.dorlaza.androlyzer.dex.nodes.DexPseudoNode;
import de.dorlaza.androlyzer.dex.nodes.DexRegisterNode;
import de.dorlaza.androlyzer.dfg.ApiProvider;
import de.dorlaza.androlyzer.dfg.SourceSinkProvider;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.HPPCGraph;
import de.dorlaza.androlyzer.util.BitSetPool;
import de.dorlaza.androlyzer.util.IterableBitSet;
import de.dorlaza.androlyzer.util.Stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jf.dexlib.ItemType;

/**
 * Translates the data flows within a method into a graph where data flows forward along edges.
 * Besides the nodes for parameters, returns, fields and constants there are <br/>
 * - register nodes, that represent a register state at a particular unit
 * - loop-through nodes for calls into framework methods
 * - pseudo nodes for calls whose method stub is unknown
 */
public class DexDataFlowGraph extends HPPCGraph<DexDataFlowNode> {
	/** A logger */
	private static final Logger log = Logger.getLogger(DexDataFlowGraph.class);
	/** Linear blocks longer than this (end - start) are linked in one pass */
	private static final int LINEAR_BLOCK_THRESHOLD = 2;
	/** Decides whether a loop-through node matches a source or sink */
	private final SourceSinkProvider ssp = SourceSinkProvider.getInstance();
	/** Hold on Pools from DexMethod */
	private Pools pools;
	/** Units that have already been linked */
	private IterableBitSet processedUnits;
	/** Should we clean up the graph */
	private boolean cleanup;
	/** The dex method to parse */
	private DexMethod method;
	/** Should we use linear block boosting */
	private boolean linearBoost;
	/** Map unit ids to loop-through nodes */
	private HashMap<Integer, DexLoopthroughNode> loopMap;
	/** Map unit ids to pseudo nodes */
	private HashMap<Integer, DexPseudoNode> pseudoMap;
	/** Per register: map of unit ids to register node ids */
	private IntObjectOpenHashMap<IntIntOpenHashMap> registerNodeIds;

	/**
	 * Generate the dfg graph.
	 * @param method The method to parse
	 * @param cleanup Should we clean up the graph (remove register nodes and removable loopthroughs)
	 * @param linearBoost Should linear blocks be linked in one pass
	 */
	public DexDataFlowGraph(DexMethod method, boolean cleanup, boolean linearBoost) {
		// Capacity hint: at most one register node per unit and register, e.g. 10 registers and
		// 200 units reserve 2000.
		super(method.getRegisterCount() * method.getUnits().length);
		Stats.start();
		this.pools = method.getPools();
		this.cleanup = cleanup;
		this.method = method;
		this.linearBoost = linearBoost;
		this.loopMap = new HashMap<>();
		this.pseudoMap = new HashMap<>();
		this.registerNodeIds = new IntObjectOpenHashMap<>();
		for (int r = 0; r < this.method.getRegisterCount(); ++r) {
			this.registerNodeIds.put(r, new IntIntOpenHashMap());
		}
		generateDataFlowGraph();
		Stats.finish();
	}

	/**
	 * Whether a particular type means the value is mutable
	 * @param type The type given
	 * @return Whether the object is mutable
	 */
	private static boolean isMutable(String type) {
		boolean res = true;
		// An empty type string throws here. Arrays and object types other than String count as
		// mutable, any other leading character as not. Example: "[I" and "Ljava/util/List;" are
		// mutable, "I" and "Ljava/lang/String;" are not.
		char start = type.charAt(0);
		switch (start) {
			case '[':
				res = true;
				break;
			case 'L':
				if (type.equals("Ljava/lang/String;")) {
					res = false;
				}
				break;
			default:
				res = false;
		}
		return res;
	}

	/**
	 * Generates the dataflow graph.<br/>First links the linear blocks (if enabled), then the remaining units,
	 * and finally cleans up the graph (if enabled).
	 */
	private void generateDataFlowGraph() {
		Stats.logMemStats();
		debugThreshold("Scanning method " + method.getFQName() + " with " + method.getEndNodeId() + " instructions");
		// The bit set comes from a shared pool and is returned below; it is only used while the
		// graph is built.
		this.processedUnits = BitSetPool.getInstance().getBitSet();
		try {
			// Linear blocks must be linked before link(), which relies on processedUnits to skip their
			// units.
			if (linearBoost) {
				processLinearBlocks();
			}
			link();
			if (cleanup) {
				removeRegistersAndLPs();
			}
		} finally {
			BitSetPool.getInstance().free(processedUnits);
			this.processedUnits = null;
		}
	}

	/**
	 * @return All loop nodes
	 */
	public Collection<DexLoopthroughNode> getLoopNodes() {
		return this.loopMap.values();
	}

	/**
	 * Creates or uses existing register nodes
	 * @param unitId The unit id to get a register node for
	 * @param register The register to get a node for
	 * @return The register node for a particular unit
	 */
	private int getRegisterNode(int unitId, int register) {
		// One node per unit and register, created on first use; later calls for the same pair
		// return the same id, which is where edges from different units meet. The per-register map
		// exists for every register below getRegisterCount, as the constructor fills it.
		Stats.start();
		int rId;
		IntIntOpenHashMap regIdMap = this.registerNodeIds.get(register);
		if (!regIdMap.containsKey(unitId)) {
			DexRegisterNode regNode = pools.getRegisters().convert(unitId, register);
			rId = addVertex(regNode);
			regIdMap.put(unitId, rId);
		} else {
			rId = regIdMap.get(unitId);
		}
		Stats.finish();
		return rId;
	}

	/**
	 * Generates the inter-instruction links (paramter passing etc)
	 */
	private void link() {
		Stats.start();
		int startNodeId = method.getStartNodeId();
		int endNodeId = method.getEndNodeId();
		for (int unitId = startNodeId; unitId <= endNodeId; ++unitId) {
			linkSingleUnit(unitId);
		}
		Stats.finish();
	}

	/**
	 * Handles linking single units, connecting the read registers with their preceding accesses first
	 * @param unitId The unit to link
	 */
	private void linkSingleUnit(int unitId) {
		// Units already linked as part of a linear block, or linked early for a move-result, are
		// skipped.
		if (!processedUnits.get(unitId)) {
			DexUnit unit = method.getUnit(unitId);
			for (int register : unit.getFromReg()) {
				int node = getRegisterNode(unitId, register);
				// Any earlier mention counts, not only writes, since a unit that reads the
				// register also has a node carrying its value.
				IterableBitSet regs = registerSearch(unitId, register, false);
				for (int pred : regs) {
					int p = getRegisterNode(pred, register);
					addEdge(p, node);
				}
				BitSetPool.getInstance().free(regs);
			}
			switch (unit.getFlowType()) {
				case PARAM:
					linkParamUnit(unitId, unit);
					break;
				case LOCAL:
					linkLocalUnit(unitId, unit);
					break;
				case INVOCATION:
					linkInvocationUnit(unitId, unit);
					break;
				case RET_INVOCATION:
					linkResultUnit(unitId, unit);
					break;
				case OUT_FLOW:
					linkOutFlowUnit(unitId, unit);
					break;
				case IN_FLOW:
					linkInFlowUnit(unitId, unit);
					break;
				case GEN:
					linkGenUnit(unitId, unit);
					break;
				case RETURN:
					linkReturnUnit(unitId, unit);
					break;
				default:
			}
			processedUnits.set(unitId);
		}
	}

	/**
	 * Handles linking generator units.
	 * Connects the target registers from source registers and the
	 * constants pool and literal.
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkGenUnit(int unitId, DexUnit unit) {
		Stats.start();
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				int from = getRegisterNode(unitId, fromV);
				addEdge(from, to);
			}
			// A reference takes precedence over a literal; each target register gets its own new
			// constant node.
			if (unit.getReference() != null) {
				DexConstantNode fromNode = pools.getConstants().convert(unitId, unit.getReference());
				int from = addVertex(fromNode);
				addEdge(from, to);
			} else if (unit.getLiteral() != null) {
				DexConstantNode fromNode = pools.getConstants().convert(unitId, unit.getLiteral());
				int from = addVertex(fromNode);
				addEdge(from, to);
			}
		}
		Stats.finish();
	}
	/**
	 * Self loops are never stored. A unit that reads and writes the same register gets a single
	 * node from getRegisterNode, so an edge from its source to its target would start and end at
	 * that node.
	 */
	@Override public void addEdge(int s, int t) {
		if (s != t)
			super.addEdge(s, t);
	}
	/**
	 * Handles linking generator units.
	 * Connects the target registers from source registers and the
	 * constants pool and literal.
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkGenUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				int from = nreg[fromV];
				addEdge(from, to);
			}
			if (unit.getReference() != null) {
				DexConstantNode fromNode = pools.getConstants().convert(unitId, unit.getReference());
				int from = addVertex(fromNode);
				addEdge(from, to);
			} else if (unit.getLiteral() != null) {
				DexConstantNode fromNode = pools.getConstants().convert(unitId, unit.getLiteral());
				int from = addVertex(fromNode);
				addEdge(from, to);
			}
			nreg[toV] = to;
		}
		Stats.finish();
	}

	/**
	 * Handles linking inflow units.
	 * Connects the references with the registers on the from and to
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkInFlowUnit(int unitId, DexUnit unit) {
		Stats.start();
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				int from = getRegisterNode(unitId, fromV);
				addEdge(from, to);
			}
			// Only field references create a field node; other references add register edges only.
			if (unit.getRefernceType() == ItemType.TYPE_FIELD_ID_ITEM) {
				DexFieldNode field = pools.getFields().convert(unit.getReference(), unitId);
				int fieldId = addVertex(field);
				addEdge(fieldId, to);
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking inflow units.
	 * Connects the references with the registers on the from and to
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkInFlowUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				addEdge(nreg[fromV], to);
			}
			if (unit.getRefernceType() == ItemType.TYPE_FIELD_ID_ITEM) {
				DexFieldNode field = pools.getFields().convert(unit.getReference(), unitId);
				int fieldId = addVertex(field);
				addEdge(fieldId, to);
			}
			nreg[toV] = to;
		}
		Stats.finish();
	}

	/**
	 * Handles linking invocation units.
	 * Handles both normal invocation and the checks and mappings of those into framework-required semantics
	 * @param unitId The id of the invocation unit
	 * @param unit The invocation unit to link
	 */
	private void linkInvocationUnit(int unitId, DexUnit unit) {
		Stats.start();
		DexMethodStub stub = unit.getMethodStub();
		int[] params = unit.getInvokePositionalReg();
		if (stub != null) {
			if (params.length != stub.getParamCount()) {
				// Stats.finish before throwing keeps the Stats start and finish calls balanced.
				Stats.finish();
				throw new IllegalStateException("Parameter list size mismatch in " + method.getSimpleName() + ":" + unit.getUnitId() + ": expected " + stub.getParamCount() + ", got " + params.length);
			}
			// The register count must equal the type count for static calls, or exceed it by one
			// for the receiver; the type lookups below index by this rule.
			if ((params.length != stub.getParamTypes().size()) && (params.length != stub.getParamTypes().size() + 1)) {
				Stats.finish();
				throw new IllegalStateException(unit.getInvokePositionalReg().length + " params for " + stub.getSignature() + " (" + stub.getParamTypes().size() + ")");
			}
			DexLoopthroughNode loopthrough = null;
			int lpId = -1;
			// Only framework calls get a loop-through node; it takes the arguments, feeds the
			// result and flows back into the mutable arguments.
			if (isFrameworkMethod(stub)) {
				loopthrough = this.pools.getLps().convert(stub, unitId);
				lpId = addVertex(loopthrough);
				loopMap.put(unitId, loopthrough);
			}
			for (int v = 0; v < params.length; ++v) {
				int nodeId = getRegisterNode(unitId, params[v]);
				DexParamNode input = this.pools.getParams().convert(stub, v, unitId);
				int inputId = addVertex(input);
				// An IllegalArgumentException from addEdge is reported as an IllegalStateException
				// naming the register and the unit.
				try {
					addEdge(nodeId, inputId);
				} catch (java.lang.IllegalArgumentException e) {
					Stats.finish();
					throw new IllegalStateException("Illegal register v" + params[v] + " in " + method.getSimpleName() + ":" + unitId + "\"" + method.getUnit(unitId).toString() + "\"");
				}
				if (loopthrough != null) {
					// Connection from register to loop-through
					addEdge(nodeId, lpId);
					// Connection from loop-through to register (if modifiable)
					if (stub.isStatic()) {
						// Static stubs have no receiver, so register v maps directly to parameter
						// type v, and only mutable types get an edge back from the loop-through.
						if (isMutable(stub.getParamTypes().get(v))) {
							addEdge(lpId, nodeId);
						}
					} else {
						// Non-static stubs list the receiver's type first, so register v maps to
						// type v, and v == 0 is the receiver, which always
						// gets the back edge. Example: an instance call taking (I,
						// Ljava/util/List;) passes three registers; v=0 and v=2 get edges back
						// from the loop-through, v=1 does not.
						if (v == 0 || isMutable(stub.getParamTypes().get(v))) {
							addEdge(lpId, nodeId);
						}
					}
				}
			}
		} else {
			// Without a stub, arguments flow only into a pseudo node and nothing flows back to the
			// argument registers; a following move-result takes its value from this node.
			DexPseudoNode loopthrough = this.pools.getPseudoNodes().convert(unitId);
			this.pseudoMap.put(unitId, loopthrough);
			int pId = addVertex(loopthrough);
			for (int p : params) {
				int nodeId = getRegisterNode(unitId, p);
				addEdge(nodeId, pId);
			}
		}
		Stats.finish();
	}


	/**
	 * Handles linking invocation units.
	 * Handles both normal invocation and the checks and mappings of those into framework-required semantics
	 * @param unitId The id of the invocation unit
	 * @param unit The invocation unit to link
	 */
	private void linkInvocationUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		DexMethodStub stub = unit.getMethodStub();
		int[] params = unit.getInvokePositionalReg();
		if (stub != null) {
			if (params.length != stub.getParamCount()) {
				Stats.finish();
				throw new IllegalStateException("Parameter list size mismatch in " + method.getSimpleName() + ":" + unit.getUnitId() + ": expected " + stub.getParamCount() + ", got " + params.length);
			}
			if ((params.length != stub.getParamTypes().size()) && (params.length != stub.getParamTypes().size() + 1)) {
				Stats.finish();
				throw new IllegalStateException(unit.getInvokePositionalReg().length + " params for " + stub.getSignature() + " (" + stub.getParamTypes().size() + ")");
			}
			DexLoopthroughNode loopthrough = null;
			int lpId = -1;
			if (isFrameworkMethod(stub)) {
				loopthrough = this.pools.getLps().convert(stub, unitId);
				lpId = addVertex(loopthrough);
				loopMap.put(unitId, loopthrough);
			}
			for (int v = 0; v < params.length; ++v) {
				int nodeId = getRegisterNode(unitId, params[v]);
				// This unit's register node is chained after the current one and becomes current,
				// so later units in the block also see what flows back from the loop-through.
				addEdge(nreg[params[v]], nodeId);
				nreg[params[v]] = nodeId;
				DexParamNode input = this.pools.getParams().convert(stub, v, unitId);
				int inputId = addVertex(input);
				try {
					addEdge(nodeId, inputId);
				} catch (java.lang.IllegalArgumentException e) {
					Stats.finish();
					throw new IllegalStateException("Illegal register v" + params[v] + " in " + method.getSimpleName() + ":" + unitId + "\"" + method.getUnit(unitId).toString() + "\"");
				}
				if (loopthrough != null) {
					// Connection from register to loop-through
					addEdge(nodeId, lpId);
					// Connection from loop-through to register (if modifiable)
					if (stub.isStatic()) {
						if (isMutable(stub.getParamTypes().get(v))) {
							addEdge(lpId, nodeId);
						}
					} else {
						if (v == 0 || isMutable(stub.getParamTypes().get(v))) {
							addEdge(lpId, nodeId);
						}
					}
				}
			}
		} else {
			DexPseudoNode loopthrough = this.pools.getPseudoNodes().convert(unitId);
			this.pseudoMap.put(unitId, loopthrough);
			int pId = addVertex(loopthrough);
			for (int p : params) {
				addEdge(nreg[p], pId);
			}
		}
		Stats.finish();
	}

	/**
	 * Links together a linear block
	 * @param block The block to link
	 */
	private void linkLinearBlock(DexLinearBlock block) {
		Stats.start();
		// nreg holds the node that currently carries each register inside the block; the handlers
		// read sources from it and store written targets back, so the block is chained without a
		// backward search per unit.
		int[] nreg = new int[method.getRegisterCount()];
		for (int r : block.getUsedRegisters()) {
			nreg[r] = getRegisterNode(block.getStart(), r);
			// Only writes are searched here, linking the block start to the definitions that reach
			// it.
			IterableBitSet regs = registerSearch(block.getStart(), r, true);
			for (int pred : regs) {
				int p = getRegisterNode(pred, r);
				addEdge(p, nreg[r]);
			}
			BitSetPool.getInstance().free(regs);
		}
		// Every unit is marked processed, so link() skips it afterwards.
		for (int unitId = block.getStart(); unitId <= block.getEnd(); ++unitId) {
			DexUnit unit = method.getUnit(unitId);
			switch (unit.getFlowType()) {
				case PARAM:
					linkParamUnit(unitId, unit, nreg);
					break;
				case LOCAL:
					linkLocalUnit(unitId, unit, nreg);
					break;
				case INVOCATION:
					linkInvocationUnit(unitId, unit, nreg);
					break;
				case RET_INVOCATION:
					linkResultUnit(unitId, unit, nreg);
					break;
				case OUT_FLOW:
					linkOutFlowUnit(unitId, unit, nreg);
					break;
				case IN_FLOW:
					linkInFlowUnit(unitId, unit, nreg);
					break;
				case GEN:
					linkGenUnit(unitId, unit, nreg);
					break;
				case RETURN:
					linkReturnUnit(unitId, unit, nreg);
					break;
				default:
			}
			processedUnits.set(unitId);
		}
		// The last node of each register is linked to the register node of the block end, so
		// searches from later units that stop at the end unit reach the values from inside the
		// block.
		for (int r : block.getUsedRegisters()) {
			addEdge(nreg[r], getRegisterNode(block.getEnd(), r));
		}
		Stats.finish();
	}

	/**
	 * Handles linking local moves.
	 * Connects source and target register.
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkLocalUnit(int unitId, DexUnit unit) {
		Stats.start();
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				int from = getRegisterNode(unitId, fromV);
				if (from != to) {
					addEdge(from, to);
				}
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking local moves.
	 * Connects source and target register.
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkLocalUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				int from = nreg[fromV];
				if (from != to) {
					addEdge(from, to);
				}
			}
			nreg[toV] = to;
		}
		Stats.finish();
	}

	/**
	 * Handles linking outflow units.
	 * Connects the references with the registers on the from and to
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkOutFlowUnit(int unitId, DexUnit unit) {
		Stats.start();
		// Every source register flows into the field node.
		if (unit.getRefernceType() == ItemType.TYPE_FIELD_ID_ITEM) {
			DexFieldNode field = pools.getFields().convert(unit.getReference(), unitId);
			int fieldId = addVertex(field);
			for (int fromV : unit.getFromReg()) {
				addEdge(getRegisterNode(unitId, fromV), fieldId);
			}
		}
		for (int toV : unit.getToReg()) {
			int toId = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				addEdge(getRegisterNode(unitId, fromV), toId);
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking outflow units.
	 * Connects the references with the registers on the from and to
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkOutFlowUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		if (unit.getRefernceType() == ItemType.TYPE_FIELD_ID_ITEM) {
			DexFieldNode field = pools.getFields().convert(unit.getReference(), unitId);
			int fieldId = addVertex(field);
			for (int fromV : unit.getFromReg()) {
				addEdge(nreg[fromV], fieldId);
			}
		}
		for (int toV : unit.getToReg()) {
			int to = getRegisterNode(unitId, toV);
			for (int fromV : unit.getFromReg()) {
				addEdge(nreg[fromV], to);
			}
			nreg[toV] = to;
		}
		Stats.finish();
	}

	/**
	 * Handles linking parameter passing units
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkParamUnit(int unitId, DexUnit unit) {
		Stats.start();
		// Parameters fill consecutive registers from the lowest target register, so the parameter
		// index is register - offset. Example: target registers 5, 6, 7 become parameters 0, 1, 2.
		// With no target register nextSetBit returns -1 and nothing is linked.
		int offset = unit.getToReg().nextSetBit(0);
		if (offset >= 0) {
			DexMethodStub stub = method.getStub();
			for (int register : unit.getToReg()) {
				DexParamNode input = this.pools.getParams().convert(stub, register - offset, unitId);
				int inputId = addVertex(input);
				addEdge(inputId, getRegisterNode(unitId, register));
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking parameter passing units
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkParamUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		int offset = unit.getToReg().nextSetBit(0);
		if (offset >= 0) {
			DexMethodStub stub = method.getStub();
			for (int toV : unit.getToReg()) {
				DexParamNode input = this.pools.getParams().convert(stub, toV - offset, unitId);
				int inputId = addVertex(input);
				int to = getRegisterNode(unitId, toV);
				addEdge(inputId, to);
				nreg[toV] = to;
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking results units.
	 * Maps the return nodes back to a register by the input of the move_result
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkResultUnit(int unitId, DexUnit unit) {
		Stats.start();
		// The result is always taken from the unit immediately before, so a move-result must
		// directly follow its invocation; any other flow type there is rejected.
		int predId = unitId - 1;
		DexUnit pred = method.getUnit(predId);
		if (!pred.getFlowType().equals(DexUnit.FlowType.INVOCATION)) {
			Stats.finish();
			throw new IllegalStateException("Move result not preceded by a method invocation " + method.getSimpleName() + ":" + unit.getUnitId());
		}
		DexMethodStub pStub = pred.getMethodStub();
		if (pStub != null) {
			DexLoopthroughNode pLoop = loopMap.get(predId);
			// A void return creates no return node, so the target registers get no edge from this
			// call.
			if (!pStub.returnType.equals("V")) {
				DexDataFlowNode ret = this.pools.getReturns().convert(pStub, unitId);
				int retId = addVertex(ret);
				for (int toV : unit.getToReg()) {
					int n = getRegisterNode(unitId, toV);
					addEdge(retId, n);
					// The loop-through feeds the result register, and for a mutable return type
					// the register is also linked back to it.
					if (pLoop != null) {
						int pLoopId = getVertex(pLoop);
						addEdge(pLoopId, n);
						if (isMutable(pStub.returnType)) {
							addEdge(n, pLoopId);
						}
					}
				}
			}
		} else {
			DexPseudoNode p = pseudoMap.get(predId);
			int pId = addVertex(p);
			for (int toV : unit.getToReg()) {
				int n = getRegisterNode(unitId, toV);
				addEdge(pId, n);
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking results units.
	 * Maps the return nodes back to a register by the input of the move_result
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkResultUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		int predId = unitId - 1;
		DexUnit pred = method.getUnit(predId);
		if (!pred.getFlowType().equals(DexUnit.FlowType.INVOCATION)) {
			Stats.finish();
			throw new IllegalStateException("Move result not preceded by a method invocation " + method.getSimpleName() + ":" + unit.getUnitId());
		}
		// A move-result at the start of a linear block has its invocation outside the block, not
		// yet linked. Linking it here first puts its loop-through or pseudo node into loopMap or
		// pseudoMap before the lookups below.
		if (!processedUnits.get(predId)) {
			linkSingleUnit(predId);
		}
		DexMethodStub pStub = pred.getMethodStub();
		if (pStub != null) {
			DexLoopthroughNode pLoop = loopMap.get(predId);
			if (!pStub.returnType.equals("V")) {
				DexDataFlowNode ret = this.pools.getReturns().convert(pStub, unitId);
				int retId = addVertex(ret);
				for (int toV : unit.getToReg()) {
					int to = getRegisterNode(unitId, toV);
					addEdge(retId, to);
					if (pLoop != null) {
						int pLoopId = getVertex(pLoop);
						addEdge(pLoopId, to);
						if (isMutable(pStub.returnType)) {
							addEdge(to, pLoopId);
						}
					}
					nreg[toV] = to;
				}
			}
		} else {
			DexPseudoNode p = pseudoMap.get(predId);
			int pId = addVertex(p);
			for (int toV : unit.getToReg()) {
				int to = getRegisterNode(unitId, toV);
				addEdge(pId, to);
				nreg[toV] = to;
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking return units.
	 * Maps the return value into a return node as an aggregate
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkReturnUnit(int unitId, DexUnit unit) {
		Stats.start();
		// A return without a source register creates no return node.
		if (unit.getFromReg().cardinality() > 0) {
			DexDataFlowNode to = this.pools.getReturns().convert(method.getStub(), unitId);
			int toId = addVertex(to);
			for (int v : unit.getFromReg()) {
				addEdge(getRegisterNode(unitId, v), toId);
			}
		}
		Stats.finish();
	}

	/**
	 * Handles linking return units.
	 * Maps the return value into a return node as an aggregate
	 * @param unitId The id of the unit
	 * @param unit The unit to link
	 */
	private void linkReturnUnit(int unitId, DexUnit unit, int[] nreg) {
		Stats.start();
		if (unit.getFromReg().cardinality() > 0) {
			DexDataFlowNode to = this.pools.getReturns().convert(method.getStub(), unitId);
			int toId = addVertex(to);
			for (int v : unit.getFromReg()) {
				addEdge(nreg[v], toId);
			}
		}
		Stats.finish();
	}

	/**
	 * Whether the instruction at startId writes the register (writing) or mentions it at all (otherwise)
	 * @param startId The unit id
	 * @param v The register to check
	 * @param writing Whether to check for write registers
	 * @return Whether the register has the requested access
	 */
	private boolean mentionsRegister(int startId, int v, boolean writing) {
		DexUnit unit = method.getUnits()[startId];
		return writing ? unit.getToReg().get(v) : unit.getAllReg().get(v);
	}

	/**
	 * Links all linear blocks that are longer than the threshold in one pass
	 */
	private void processLinearBlocks() {
		ArrayList<DexLinearBlock> blocks = method.getLinearBlocks();
		if (blocks != null) {
			for (DexLinearBlock block : blocks) {
				// Only blocks with end - start above the threshold are linked in one pass; e.g.
				// start 10, end 13 gives 3 and is linked here, while start 10, end 12 is left to
				// link().
				if ((block.getEnd() - block.getStart()) > LINEAR_BLOCK_THRESHOLD) {
					linkLinearBlock(block);
				}
			}
		}
	}

	/**
	 * Gets the nearest preceding units accessing a particular register, either writing it or mentioning it at all
	 * @param startId The id where to start the search
	 * @param v The virtual register to search for
	 * @param writing Whether we are looking for write registers (otherwise any access)
	 * @return The ids of the nearest preceding register accesses
	 */
	private IterableBitSet registerSearch(int startId, int v, boolean writing) {
		// Walks the predecessors backwards, breadth first, and stops each path at the first unit
		// with the requested access, so only the nearest accesses are returned, several when
		// branches merge. The start unit counts as visited, so a loop leading back to it ends
		// there without adding it. No predecessors gives an empty set. The caller owns the
		// returned bit set and must free it to the pool.
		Stats.start();
		// Assemble results
		BitSetPool pool = BitSetPool.getInstance();
		IterableBitSet results = pool.getBitSet();
		// Visited instructions
		IterableBitSet visited = pool.getBitSet();
		visited.set(startId);
		// The search cursor through the predecessors graph
		IterableBitSet cursors = pool.getBitSet();
		IterableBitSet newCursors = pool.getBitSet();
		for (int i : method.getPredecessors(startId)) {
			cursors.set(i);
		}
		while (!cursors.isEmpty()) {
			visited.or(cursors);
			for (int cursor : cursors) {
				if (mentionsRegister(cursor, v, writing)) {
					results.set(cursor);
				} else {
					for (int p : method.getPredecessors(cursor)) {
						if (!visited.get(p)) {
							newCursors.set(p);
						}
					}
				}
			}
			cursors.clear();
			cursors.or(newCursors);
			newCursors.clear();
		}
		pool.free(visited);
		pool.free(cursors);
		pool.free(newCursors);
		Stats.finish();
		return results;
	}

	/**
	 * Removes all register nodes and the loop-through nodes of framework methods
	 * that match no source or sink pattern
	 */
	private void removeRegistersAndLPs() {
		Iterator<IntObjectCursor<IntIntOpenHashMap>> perRegisterIterator = this.registerNodeIds.iterator();
		BitSetPool pool = BitSetPool.getInstance();
		IterableBitSet remove = pool.getBitSet();
		while (perRegisterIterator.hasNext()) {
			IntObjectCursor<IntIntOpenHashMap> cursor = perRegisterIterator.next();
			for (IntCursor n : cursor.value.values()) {
				// Only ids still present in the graph are collected.
				if (containsVertex(n.value))
					remove.set(n.value);
			}
		}
		IterableBitSet removeLP = pool.getBitSet();
		// Check all loop nodes for removability
		for (Map.Entry<Integer, DexLoopthroughNode> entry : loopMap.entrySet()) {
			DexLoopthroughNode lp = entry.getValue();
			// loopMap is keyed by unit id, and this key is what gets removed from the map
			// afterwards.
			int lpID = entry.getKey();
			if (isRemovableLP(lp)) {
				remove.set(getVertex(lp));
				removeLP.set(lpID);
			}
		}
		// The percentage is taken before removal, so it is relative to the node count at that
		// point. Example: 300 of 1200 nodes gives "25.0".
		String percentage = String.format("%.1f", 100f * remove.cardinality() / vertexCount());
		safeRemove(remove);
		for (int loopId : removeLP)
			loopMap.remove(loopId);
		// Register node ids are dropped after cleanup; getStats checks for null because of this.
		this.registerNodeIds = null;
		debugThreshold("Cleanup done with removing " + remove.cardinality() + " (" + percentage + "%) nodes in " + method.getFQName());
		pool.free(remove);
		pool.free(removeLP);
	}

	/**
	 * Debug print, but only if method length > 5000
	 * @param s The string to print
	 */
	private void debugThreshold(String s) {
		if (shouldDebug())
			log.debug(s);
	}

	/**
	 * Whether debugging threshold is reached
	 * @return Whether the current method should be logged because of a method length of over 5000
	 */
	private boolean shouldDebug() {
		return method.getEndNodeId() > 5_000;
	}

	/**
	 * Whether a particular loopthrough node can be removed or should it be kept around
	 * @param lp The node to check
	 * @return True if the node can be removed
	 */
	private boolean isRemovableLP(DexLoopthroughNode lp) {
		GraphDB<String> graph = ApiProvider.getInstance().getFrameworkInheritanceGraph();
		String className = lp.getStub().getEnclosingClassName();
		// A loop-through is kept if its class is not in the framework inheritance graph or it
		// matches a source or sink pattern.
		return graph.containsVertex(className) && !ssp.matchesAnyPattern(lp);
	}

	/**
	 * Whether a particular method belongs to the framework
	 * @param stub The stub describing the method
	 * @return Whether the containing class belongs to the framework
	 */
	private boolean isFrameworkMethod(DexMethodStub stub) {
		GraphDB<String> graph = ApiProvider.getInstance().getFrameworkInheritanceGraph();
		return graph.containsVertex(stub.getEnclosingClassName());
	}

	/**
	 * Statistics from this graph.
	 * @return Statistics about the graph
	 */
	private String getStats() {
		int methodSize = method.getEndNodeId();
		// Counts nodes per simple class name; the TreeMap lists them sorted by name.
		TreeMap<String, Integer> nodeMap = new TreeMap<>();
		Iterator<DexDataFlowNode> iterator = vertexIterator();
		while (iterator.hasNext()) {
			DexDataFlowNode node = iterator.next();
			String clazz = node.getClass().getSimpleName();
			if (!nodeMap.containsKey(clazz))
				nodeMap.put(clazz, 0);
			nodeMap.put(clazz, nodeMap.get(clazz) + 1);
		}
		StringBuilder msg = new StringBuilder();
		msg.append("Method: ");
		msg.append(method.getFQName());
		msg.append("\n");
		msg.append("Number of instructions: ");
		msg.append(methodSize);
		if (registerNodeIds != null) {
			msg.append(", ");
			msg.append("Used registers: ");
			msg.append(this.registerNodeIds.size());
		}
		msg.append("\n");
		msg.append("Nodes: ");
		msg.append(this.vertexCount());
		msg.append(", edges: ");
		msg.append(this.edgeCount());
		msg.append("\n");
		for (Map.Entry<String, Integer> entry : nodeMap.entrySet()) {
			msg.append(entry.getKey());
			msg.append(": ");
			msg.append(entry.getValue());
			msg.append("\n");
		}
		msg.append("\n");
		return msg.toString();
	}
}
