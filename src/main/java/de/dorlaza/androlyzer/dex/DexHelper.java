package de.dorlaza.androlyzer.dex;

import de.dorlaza.androlyzer.dex.DexUnit.FlowType;

import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.code.Opcode;

/**
 * Utility class for DEX processing
 */
public final class DexHelper
{

	/**
	 * Private constructor - inhibit instantiation
	 */
	private DexHelper()
	{
		super();
	}

	/**
	 * Tests whether an instruction reads a wide register, i.e. the next
	 * register. This is important for proper flow modelling as most instruction
	 * work on single registers only.
	 * 
	 * @param op
	 *            to test
	 * @return whether a wide register is read by the instruction
	 */
	public static boolean readsWideRegister(Opcode op)
	{
		// This list must stay a superset of rightmostWide. The extra cases are the wide puts,
		// where the wide value is not the rightmost register (the object or array reference comes
		// after it), and the long shifts, whose rightmost register is the int shift amount.
		boolean result;
		switch (op) {
		case ADD_DOUBLE:
		case MUL_LONG_2ADDR:
		case MUL_DOUBLE_2ADDR:
		case SUB_DOUBLE_2ADDR:
		case ADD_DOUBLE_2ADDR:
		case DIV_DOUBLE_2ADDR:
		case SUB_LONG_2ADDR:
		case ADD_LONG_2ADDR:
		case IPUT_WIDE:
		case DIV_LONG_2ADDR:
		case REM_DOUBLE_2ADDR:
		case MUL_LONG:
		case SPUT_WIDE:
		case SUB_DOUBLE:
		case REM_LONG_2ADDR:
		case APUT_WIDE:
		case SUB_LONG:
		case MOVE_WIDE_16:
		case MOVE_WIDE:
		case MOVE_WIDE_FROM16:
		case MUL_DOUBLE:
		case RETURN_WIDE:
		case DIV_DOUBLE:
		case ADD_LONG:
		case REM_DOUBLE:
		case DIV_LONG:
		case REM_LONG:
		case AND_LONG:
		case AND_LONG_2ADDR:
		case XOR_LONG:
		case XOR_LONG_2ADDR:
		case SHL_LONG:
		case OR_LONG:
		case OR_LONG_2ADDR:
		case CMP_LONG:
		case CMPL_DOUBLE:
		case CMPG_DOUBLE:
		case LONG_TO_DOUBLE:
		case LONG_TO_FLOAT:
		case LONG_TO_INT:
		case DOUBLE_TO_FLOAT:
		case DOUBLE_TO_INT:
		case DOUBLE_TO_LONG:
		case NEG_LONG:
		case NOT_LONG:
		case SHR_LONG:
		case NEG_DOUBLE:
		case USHR_LONG:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Tests whether a instruction's rightmost register is wide. This means that
	 * the register given in the instruction as the rightmost (highest
	 * arithmetic precedence) is wide and the next register has to be read
	 * implicitly
	 * 
	 * @param op
	 *            to test
	 * @return will be true if the rightmost register is wide and must be
	 *         expanded
	 */
	public static boolean rightmostWide(Opcode op)
	{
		// Keep this in step with readsWideRegister. Add an opcode here only if its last register
		// operand holds the wide value.
		boolean result;
		switch (op) {
		case ADD_DOUBLE:
		case MUL_LONG_2ADDR:
		case MUL_DOUBLE_2ADDR:
		case SUB_DOUBLE_2ADDR:
		case ADD_DOUBLE_2ADDR:
		case DIV_DOUBLE_2ADDR:
		case SUB_LONG_2ADDR:
		case ADD_LONG_2ADDR:
		case DIV_LONG_2ADDR:
		case REM_DOUBLE_2ADDR:
		case MUL_LONG:
		case SUB_DOUBLE:
		case REM_LONG_2ADDR:
		case SUB_LONG:
		case MOVE_WIDE_16:
		case MOVE_WIDE:
		case MOVE_WIDE_FROM16:
		case MUL_DOUBLE:
		case RETURN_WIDE:
		case DIV_DOUBLE:
		case ADD_LONG:
		case REM_DOUBLE:
		case DIV_LONG:
		case REM_LONG:
		case AND_LONG:
		case AND_LONG_2ADDR:
		case XOR_LONG:
		case XOR_LONG_2ADDR:
		case OR_LONG:
		case OR_LONG_2ADDR:
		case CMP_LONG:
		case CMPL_DOUBLE:
		case CMPG_DOUBLE:
		case LONG_TO_DOUBLE:
		case LONG_TO_FLOAT:
		case LONG_TO_INT:
		case DOUBLE_TO_FLOAT:
		case DOUBLE_TO_INT:
		case DOUBLE_TO_LONG:
		case NEG_LONG:
		case NOT_LONG:
		case NEG_DOUBLE:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Determines the approximate flow type that the instruction performs. This
	 * is useful for focusing the flow analyses on specific parts, such as sink
	 * flows.
	 * 
	 * @param op
	 *            the instruction's opcode
	 * @return the approximate flow type, such as whether the instruction
	 *         produces local output or outgoing invocations.
	 */
	public static FlowType getFlowType(Opcode op)
	{
		FlowType type;
		// This check runs first, so any opcode that writes the result register is INVOCATION, and
		// the switch below never sees it.
		if (op.setsResult()) {
			type = FlowType.INVOCATION;
		} else {
			switch (op) {
			case APUT_WIDE:
			case IPUT_WIDE:
			case SPUT_WIDE:
			case APUT:
			case APUT_BOOLEAN:
			case APUT_BYTE:
			case APUT_CHAR:
			case APUT_OBJECT:
			case APUT_SHORT:
			case IPUT:
			case IPUT_BOOLEAN:
			case IPUT_BYTE:
			case IPUT_CHAR:
			case IPUT_OBJECT:
			case IPUT_SHORT:
			case SPUT:
			case SPUT_BOOLEAN:
			case SPUT_BYTE:
			case SPUT_CHAR:
			case SPUT_OBJECT:
			case SPUT_SHORT:
				// Stores to arrays, instance fields and static fields let data leave the method's
				// registers.
				type = FlowType.OUT_FLOW;
				break;
			case RETURN_WIDE:
			case RETURN_OBJECT:
			case RETURN:
				type = FlowType.RETURN;
				break;
			case CONST:
			case CONST_16:
			case CONST_4:
			case CONST_CLASS:
			case CONST_HIGH16:
			case CONST_STRING:
			case CONST_STRING_JUMBO:
			case CONST_WIDE:
			case CONST_WIDE_16:
			case CONST_WIDE_32:
			case CONST_WIDE_HIGH16:
			case FILL_ARRAY_DATA:
			case NEW_ARRAY:
			case NEW_INSTANCE:
			case MOVE_EXCEPTION:
				// These create a value in a register without reading one.
				type = FlowType.GEN;
				break;
			case GOTO:
			case GOTO_16:
			case GOTO_32:
			case IF_EQ:
			case IF_EQZ:
			case IF_GE:
			case IF_GEZ:
			case IF_GT:
			case IF_GTZ:
			case IF_LE:
			case IF_LEZ:
			case IF_LT:
			case IF_LTZ:
			case IF_NE:
			case IF_NEZ:
			case MONITOR_ENTER:
			case MONITOR_EXIT:
			case NOP:
			case PACKED_SWITCH:
			case SPARSE_SWITCH:
			case RETURN_VOID:
			case THROW:
				// These only affect control flow or locking, and have no register-to-register data
				// flow modelled.
				type = FlowType.VOID;
				break;
			case AGET:
			case AGET_BOOLEAN:
			case AGET_BYTE:
			case AGET_CHAR:
			case AGET_OBJECT:
			case AGET_SHORT:
			case AGET_WIDE:
			case IGET:
			case IGET_BOOLEAN:
			case IGET_BYTE:
			case IGET_CHAR:
			case IGET_OBJECT:
			case IGET_SHORT:
			case IGET_WIDE:
			case SGET:
			case SGET_BOOLEAN:
			case SGET_BYTE:
			case SGET_CHAR:
			case SGET_OBJECT:
			case SGET_SHORT:
			case SGET_WIDE:
				type = FlowType.IN_FLOW;
				break;
			case MOVE_RESULT:
			case MOVE_RESULT_OBJECT:
			case MOVE_RESULT_WIDE:
				// These pick up the value left by the preceding invocation.
				type = FlowType.RET_INVOCATION;
				break;
			default:
				// Everything else (arithmetic, moves, conversions and so on) only moves data
				// between registers.
				type = FlowType.LOCAL;
				break;

			}
		}
		return type;
	}

	/**
	 * @param m
	 * @return the name of the class that contains this method
	 */
	public static String getClassName(ClassDataItem.EncodedMethod m)
	{
		// Returns the dex descriptor form, such as "Lcom/foo/Bar;".
		return m.method.getContainingClass().getTypeDescriptor();
	}
}
