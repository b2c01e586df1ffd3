package de.dorlaza.androlyzer.dex;

import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.util.IterableBitSet;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.FieldIdItem;
import org.jf.dexlib.Item;
import org.jf.dexlib.ItemType;
import org.jf.dexlib.MethodIdItem;
import org.jf.dexlib.StringIdItem;
import org.jf.dexlib.TypeIdItem;
import org.jf.dexlib.code.FiveRegisterInstruction;
import org.jf.dexlib.code.Instruction;
import org.jf.dexlib.code.InstructionWithReference;
import org.jf.dexlib.code.LiteralInstruction;
import org.jf.dexlib.code.MultiOffsetInstruction;
import org.jf.dexlib.code.OdexedFieldAccess;
import org.jf.dexlib.code.OffsetInstruction;
import org.jf.dexlib.code.Opcode;
import org.jf.dexlib.code.RegisterRangeInstruction;
import org.jf.dexlib.code.SingleRegisterInstruction;
import org.jf.dexlib.code.ThreeRegisterInstruction;
import org.jf.dexlib.code.TwoRegisterInstruction;

/**
 * DexUnit represents a single unit (instruction word) inside the method body <br />
 * <br />
 * Due to being highly performance critical objects, these objects get reused
 * and manage their internal bit sets themselves when reusing.
 * This leads to significant performance gain in terms of garbage collecting and instantiation.
 */
public class DexUnit {
	private static final Logger log = Logger.getLogger(DexUnit.class);
	
	/**
	 * Flow type of a unit
	 */
	public enum FlowType {
		/** Flow null.  Probably could occur for NOPs*/
		VOID, 		
		/** Flow type will be assigned to start pseudo unit*/
		PARAM,
		/** Flow in local variable*/
		LOCAL, 
		/** Unit invokes a method*/
		INVOCATION, 
		/** Unit invokes a method and returns value*/
		RET_INVOCATION, 
		/** Unit returns flow in a variable*/
		OUT_FLOW, 
		/** Unit flow value was RETURNed by invocation*/
		IN_FLOW, 
		/** Unit generates a flow*/
		GEN,
		/** Unit returns flow*/
		RETURN, 
	}
	
	/** DexUnit fields **/
	
	private FlowType flowType = FlowType.VOID;
	/**
	 * fromReg holds the registers a unit reads and toReg those it writes. A wide value occupies a
	 * register pair, so both n and n+1 are set for it.
	 */
	private IterableBitSet fromReg = new IterableBitSet();
	private IterableBitSet toReg = new IterableBitSet();
	/**
	 * Scratch set that getAllReg refills on every call; it is never kept in sync with fromReg and
	 * toReg otherwise.
	 */
	private IterableBitSet allReg = new IterableBitSet();
	private Opcode opcode;
	private int[]  invokePositionalReg;
	private Long literal;
	private String   reference;
	private ItemType referenceType;
	private DexMethodStub methodStub;
	private int[] targetOffsets;
	private Integer targetOffset;
	private int unitId;
	
	/**
	 * DexUnits should be created using the unit pool
	 * @param unitId position in the method
	 */
	DexUnit(int unitId) 
	{
		this.unitId = unitId;
	}
	
	/**
	 * Resets the DexUnit so that no other instantiation is needed
	 * @param unitId position in the method
	 */
	void reuse(int unitId) {
		// The bit sets are cleared in place rather than replaced, so a pooled unit keeps its
		// allocations. Any field that parsing fills must be reset here too, or values from the
		// previous instruction carry over into the next one.
		fromReg.clear();
		toReg.clear();
		allReg.clear();
		flowType = FlowType.VOID;
		this.unitId = unitId;
		this.invokePositionalReg = null;
		this.literal = null;
		this.reference = null;
		this.referenceType = null;
		this.methodStub = null;
		this.targetOffset = null;
		this.targetOffsets = null;
		this.opcode = null;
	}
	
	
	/**
	 *  Creates the start pseudo unit, which writes all parameter registers.
	 * @param m current method
	 * @param dm analysed method
	 * @return the start pseudo unit
	 */
	public static DexUnit getStartPseudoUnit(ClassDataItem.EncodedMethod m, DexMethod dm) 
	{	
		// setup
		DexUnit df = dm.getUnitPool().getInstance(0);
		// Example: with 5 local registers and 3 parameter registers, toReg becomes {5, 6, 7}.
		df.flowType = FlowType.PARAM;
		int loc = dm.getLocalRegisterCount();
		int par = dm.getParamRegisterCount();
		// parameters follow the local registers
		for (int i = loc; i < loc + par; i++) 
		{
			df.toReg.set(i);
		}
		return df;
	}
	
	
	/**
	 * Gets a DexUnit filled with all usable information of the instructions
	 * 
	 * @param i Instruction
	 * @param m current method
	 * @param unitId method address
	 * @param unitPool DexUnitPool to manage this one
	 * @return a fully filled DexUnit
	 */
	public static DexUnit getFact(
			Instruction i, ClassDataItem.EncodedMethod m, 
			int unitId, DexUnitPool unitPool) 
	{

		// create fact and manage DValues
		DexUnit df = unitPool.getInstance(unitId);
		// The opcode must be set before parseFormat, because processReference builds the method
		// stub with isStaticInvocation, which reads this.opcode.
		df.setOpcode(i);
		
		// parsing -- note: order remains important
		df.parseFormat(i, m);
		// parseOpcode has to run after parseFormat, because parse2ADDR copies the toReg set filled
		// there into fromReg.
		df.parseOpcode(i);
		
		return df;
	}
	
	public int[] getInvokePositionalReg() 
	{
		return this.invokePositionalReg;
	}
	
	/**
	 * Returns the same internal set each time, rebuilt as fromReg plus toReg. A later call
	 * overwrites it, so a caller that keeps the result must copy it.
	 */
	public IterableBitSet getAllReg()
	{
		this.allReg.clear();
		this.allReg.or(fromReg);
		this.allReg.or(toReg);
		return this.allReg;
	}
	
	public FlowType getFlowType() 
	{
		return this.flowType;
	}
	
	/**
	 * The returned set is live and is cleared when the pool hands this unit out again.
	 */
	public IterableBitSet getFromReg() 
	{
		return this.fromReg;
	}
	
	public Opcode getOpcode() 
	{
		return this.opcode;
	}
	
	public IterableBitSet getToReg() 
	{
		return this.toReg;
	}
	
	private void parseFormat(Instruction i, ClassDataItem.EncodedMethod m) 
	{
		// parse
		switch (i.getFormat()) {
		
		// nop, return-void
	    case Format10x: break;
				    
	    // move-result, return, throw, monitor
	    case Format11x: 
	    	processSingleRegister(i);
	    	break;
	    	
	    // const/4
	    case Format11n: 			
	    	processLiteral(i);
	    	processSingleRegister(i);
	    	break;
	    
		// move, unary operations, 2addr arithmetic
	    case Format12x: processTwoRegisters(i); break;
	   	    
	    // odexed field access
	    case Format22cs:  
	    	processTwoRegisters(i);	
		    processFieldOffset(i, m);	
		    break;

	    // instance-of, new-array, iget, iput
	    case Format22c: 	
	    	processTwoRegisters(i);
	    	processReference(i);
	    	break;
	    
	    // switch data payloads
	    case PackedSwitchData: 
	    case SparseSwitchData: 
	    	// Payloads only carry branch targets, so no registers are recorded for them.
	    	MultiOffsetInstruction moi = (MultiOffsetInstruction) i;
			this.targetOffsets = moi.getTargets();
	    	break;
	    	
	    // goto, goto/16, goto/32
	    case Format10t: 
	    case Format20t:
	    case Format30t: 
	    	processLabel(i);
	    	break;
	    case Format32x:  // move/16, move-wide/16, move-object/16
	    case Format22x:  // move/from16
	        processTwoRegisters(i); break;
	    case Format21c:  // const-string, check-cast
	        processSingleRegister(i);
	        processReference(i); break; // type or string
	    case Format21t:  // if-testz
	        processSingleRegister(i);
	        processLabel(i); break;
	    case Format21h:  // const-x/high16
	    case Format21s:  // x 16
	    case Format31i: 
	    case Format51l:  // const-wide
	        processSingleRegister(i);
	        processLiteral(i);
	        break;
	    case Format22t:  // if-eq, if-le, ...
	        processTwoRegisters(i);
	        processLabel(i);
	        break;
	    case Format22b:  // binop/lit8
	    case Format22s:  // binop/lit16
	        processTwoRegisters(i);
	        processLiteral(i);
	        break;
	    case Format23x:  // aget, aput, cmpl, cmpg, add, sub, div float
	        processThreeRegisters(i); break;
	    case Format35c:
	    case Format35ms:
	    case Format35s:
	    case Format35mi:
	        processInvokeRegisters(i);
	        processReference(i);
	        break;
	    case Format3rc:
	    case Format3rms:
	    case Format3rmi:
	        processInvokeRegisterRange(i);
	        processReference(i);
	        break;
	    case Format31t: // fill-array-data, packed-switch, sparse-switch
	        processSingleRegister(i);
	        processLabel(i);
	        break;
	    case Format31c:
	        processSingleRegister(i);
	        processReference(i);
	        break;
	    
		case Format20bc: // throw-verification-error
        	processError(i);
        	processReference(i); 
        	break;
	    	
	    // Units of an unhandled format record no registers, no literal and no reference.
	    default: 
	    	log.trace("Format handler not implemented: " + i.getFormat());
	    	break;
	    }
		
	}

	private void parseOpcode(Instruction i) {
		// main processing method for opcodes
		this.flowType = DexHelper.getFlowType(i.opcode);
		
		if (opcode == Opcode.RETURN_OBJECT) {
			System.currentTimeMillis();
		}
		
		// with 2ADDR you cannot just define "from" and "to"
		parse2ADDR(i);
	}

	/**
	 * A 2addr operation reads register A as well as writing it. processTwoRegisters put A only
	 * into toReg, so toReg is merged into fromReg. Example: add-int/2addr v1, v2 gives toReg {1}
	 * and fromReg {1, 2}.
	 */
	private void parse2ADDR(Instruction i) {
		switch (i.opcode) {
		case ADD_DOUBLE_2ADDR:
		case ADD_FLOAT_2ADDR:
		case ADD_INT_2ADDR:
		case ADD_LONG_2ADDR:
		case AND_INT_2ADDR:
		case AND_LONG_2ADDR:
		case DIV_DOUBLE_2ADDR:
		case DIV_FLOAT_2ADDR:
		case DIV_INT_2ADDR:
		case DIV_LONG_2ADDR:
		case MUL_DOUBLE_2ADDR:
		case MUL_FLOAT_2ADDR:
		case MUL_INT_2ADDR:
		case MUL_LONG_2ADDR:
		case OR_INT_2ADDR:
		case OR_LONG_2ADDR:
		case REM_DOUBLE_2ADDR:
		case REM_FLOAT_2ADDR:
		case REM_INT_2ADDR:
		case REM_LONG_2ADDR:
		case SHL_INT_2ADDR:
		case SHL_LONG_2ADDR:
		case SHR_INT_2ADDR:
		case SHR_LONG_2ADDR:
		case SUB_DOUBLE_2ADDR:
		case SUB_FLOAT_2ADDR:
		case SUB_INT_2ADDR:
		case SUB_LONG_2ADDR:
		case USHR_INT_2ADDR:
		case USHR_LONG_2ADDR:
		case XOR_INT_2ADDR:
		case XOR_LONG_2ADDR:
		case CHECK_CAST: // reads A as well as writing it
			fromReg.or(toReg);
			break;
		default:
			break;
		}
	}

	/**
	 * Range arguments are contiguous. Example: start 4 and count 3 give fromReg {4, 5, 6} and
	 * invokePositionalReg [4, 5, 6].
	 */
	private void processInvokeRegisterRange(Instruction i) 
	{
		RegisterRangeInstruction rri = (RegisterRangeInstruction) i;
		short regcount = rri.getRegCount();
		this.invokePositionalReg = new int[regcount];
		if (regcount > 0) 
		{
			int start = rri.getStartRegister();
			for (int index = 0; index < regcount; index++) {
				fromReg.set(start + index);
				this.invokePositionalReg[index] = start + index;
			}
		}		
	}

	/**
	 * invokePositionalReg holds the argument registers in call order D, E, F, G, A, with one entry
	 * per argument.
	 */
	private void processInvokeRegisters(Instruction i) 
	{
		FiveRegisterInstruction fri = (FiveRegisterInstruction) i;
		byte regcount = fri.getRegCount();
		
		// init
		this.invokePositionalReg = new int[regcount];
		
		// fall through to collect all used argument registers
		switch (regcount) {
		// Cases fall through on purpose, so a count of n fills indexes n-1 down to 0. Register A
		// is the fifth argument and goes to index 4.
		case 5: 
			fromReg.set(fri.getRegisterA());
			this.invokePositionalReg[4] = fri.getRegisterA();
		case 4: 
			fromReg.set(fri.getRegisterG());
			this.invokePositionalReg[3] = fri.getRegisterG();
		case 3: 
			fromReg.set(fri.getRegisterF());
			this.invokePositionalReg[2] = fri.getRegisterF();
		case 2: 
			fromReg.set(fri.getRegisterE());
			this.invokePositionalReg[1] = fri.getRegisterE();
		case 1: 
			fromReg.set(fri.getRegisterD());
			this.invokePositionalReg[0] = fri.getRegisterD();
		case 0: break;
		// For a count above 5 the array keeps only zero entries and no argument registers are
		// recorded.
		default: 
			log.error("Unexpected number of registers: " + fri.getRegCount());
		}
		
	}

	private void processLabel(Instruction i) 
	{
		OffsetInstruction oi = (OffsetInstruction) i;
		this.targetOffset = oi.getTargetAddressOffset();
	} 

	private void processError(Instruction i) {
		return;
	}
	
	private void processFieldOffset(Instruction i, ClassDataItem.EncodedMethod m) 
	{
		// Odexed access carries a byte offset instead of a field id, so the reference is the class
		// name plus the hex offset. Example: an offset of 16 gives "<class>->field@0x10".
		this.reference = String.format("%s->field@0x%x",
			DexHelper.getClassName(m),
			((OdexedFieldAccess) i).getFieldOffset());
	}
	
	
	/**
	 * Register A is either written or read, depending on the opcode. Example: a wide constant
	 * written to v2 gives toReg {2, 3}.
	 */
	private void processSingleRegister(Instruction i) 
	{
		SingleRegisterInstruction singleRI = (SingleRegisterInstruction) i;
		int r = singleRI.getRegisterA();
		if (i.opcode.setsRegister()) {
			this.toReg.set(r);
			if (i.opcode.setsWideRegister()) {
				this.toReg.set(r + 1);
			}
		} else {
			this.fromReg.set(r);
			if (DexHelper.readsWideRegister(i.opcode))
				this.fromReg.set(r + 1);
		}
	}
	
	/**
	 * Register A is either written or read, depending on the opcode, and register B is always
	 * read. B counts as a pair only when the opcode is wide on its rightmost operand.
	 */
	private void processTwoRegisters(Instruction i) 
	{
		TwoRegisterInstruction twoRI = (TwoRegisterInstruction) i;
		boolean readsWideRegister = DexHelper.readsWideRegister(i.opcode);
		// assign register A depending on instruction
		if (i.opcode.setsRegister()) {
			this.toReg.set(twoRI.getRegisterA());
			if (i.opcode.setsWideRegister()) {
				this.toReg.set(twoRI.getRegisterA() + 1);
			}
		} else {
			this.fromReg.set(twoRI.getRegisterA());
			if (readsWideRegister)
				this.fromReg.set(twoRI.getRegisterA() + 1);
		}
		
		this.fromReg.set(twoRI.getRegisterB());
		if (readsWideRegister && DexHelper.rightmostWide(i.opcode))
			this.fromReg.set(twoRI.getRegisterB() + 1);
	}
	
	/**
	 * Register A is either written or read, and B and C are always read. The second register of B
	 * and of C is added only under the wide rules below.
	 */
	private void processThreeRegisters(Instruction i) 
	{
		ThreeRegisterInstruction threeRI = (ThreeRegisterInstruction) i;
		boolean readsWideRegister = DexHelper.readsWideRegister(i.opcode);
		// assign register A depending on instruction
		if (i.opcode.setsRegister()) {
			this.toReg.set(threeRI.getRegisterA());
			if (i.opcode.setsWideRegister()) {
				this.toReg.set(threeRI.getRegisterA() + 1);
			}
		} else {
			this.fromReg.set(threeRI.getRegisterA());
			if (readsWideRegister)
				this.fromReg.set(threeRI.getRegisterA() + 1);
			// aput: the value read from A is stored into the array B
			this.toReg.set(threeRI.getRegisterB());
		}
		
		this.fromReg.set(threeRI.getRegisterB());
		this.fromReg.set(threeRI.getRegisterC());
		
		// handle wide
		if (readsWideRegister) {

			// leftmost is different as APUT wide does not work that way
			if (i.opcode != Opcode.APUT_WIDE)
				this.fromReg.set(threeRI.getRegisterB() + 1);

			if (DexHelper.rightmostWide(i.opcode))
				this.fromReg.set(threeRI.getRegisterC() + 1);
		}
	}
	
	// Constants in registers
	private void processLiteral(Instruction i) 
	{
		LiteralInstruction li = (LiteralInstruction) i;
		this.literal = li.getLiteral();
	}
	
	// Referenced values in registers 
	private void processReference(Instruction i) 
	{
		// Method references fill methodStub and leave reference null. Field, string and type
		// references fill reference.
		Item<?> item = ((InstructionWithReference) i).getReferencedItem();
		switch (item.getItemType()) {
			case TYPE_FIELD_ID_ITEM: {
				FieldIdItem fieldItem = (FieldIdItem) item;
				this.reference = fieldItem.getFieldString();
				this.referenceType = item.getItemType();
				break;
			}
			case TYPE_METHOD_ID_ITEM: {
				this.methodStub = new DexMethodStub((MethodIdItem) item, isStaticInvocation());
				this.referenceType = item.getItemType();
				break;
			}
			case TYPE_STRING_ID_ITEM: {
				StringIdItem strItem = (StringIdItem) item;
				this.reference = strItem.getStringValue();
				this.referenceType = item.getItemType();
				break;
			}
			case TYPE_TYPE_ID_ITEM: {
				TypeIdItem typeItem = (TypeIdItem) item;
				this.reference = typeItem.getTypeDescriptor();
				this.referenceType = item.getItemType();
				break;
			}
			// Other item types leave reference, referenceType and methodStub null.
			default: {
				log.warn("Unexpected item type: " + item.getItemType());
			}
		}
	}
	
	public String getReference() {
		return this.reference;
	}

	public ItemType getRefernceType() {
		return this.referenceType;
	}
	
	private void setOpcode(Instruction i) 
	{
		this.opcode = i.opcode;
	}
	
	public Integer getTargetOffset() 
	{
		return this.targetOffset;
	}

	public int[] getTargetOffsets() {
		return targetOffsets;
	}
	
	public DexMethodStub getMethodStub() 
	{
		return this.methodStub;
	}
	
	@Override
	public String toString() {
		// Only the first non-null of literal, reference, method stub and target offset is printed,
		// in that order.
		StringBuilder sb = new StringBuilder();
		if (opcode != null) 
		{
			sb.append(opcode.name);
		}
		if (toReg.cardinality() > 0) 
		{
			sb.append(" ");
			sb.append(toReg);
			sb.append(" <-");
		}
		if (fromReg.cardinality() > 0) 
		{
			sb.append(" ");
			sb.append(fromReg);
		}
		if (literal != null) 
		{
			sb.append(" ");
			sb.append(literal);	
		}
		else if (reference != null)
		{
			// String constants are quoted to tell them apart from type and field references.
			if (referenceType != null && referenceType == ItemType.TYPE_STRING_ID_ITEM) {
				sb.append(" \"");
				sb.append(reference);
				sb.append("\"");	
			}
			else {
				sb.append(" ");
				sb.append(reference);
			}
		}
		else if (methodStub != null) 
		{
			sb.append(" ");			
			sb.append(methodStub.getSignature());				
		}
		else if (targetOffset != null) 
		{
			sb.append(" ");
			sb.append(targetOffset);
		}

		
		return sb.toString(); 
	}

	public int getUnitId() {
		return unitId;
	}

	/**
	 * Only meaningful after the opcode is set, because processReference calls this during parsing.
	 */
	public boolean isStaticInvocation() {
		return opcode == Opcode.INVOKE_STATIC || 
			   opcode == Opcode.INVOKE_STATIC_RANGE ||
			   opcode == Opcode.FILLED_NEW_ARRAY ||
			   opcode == Opcode.FILLED_NEW_ARRAY_RANGE;
	}

	public Long getLiteral() {
		return literal;
	}
}
