package de.dorlaza.androlyzer.dex.nodes;

import de.dorlaza.androlyzer.util.CoreUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.MethodIdItem;
import org.jf.dexlib.TypeIdItem;
import org.jf.dexlib.TypeListItem;
import org.jf.dexlib.util.AccessFlags;

/**
 * <p>
 * Represent a class method just by its signature, important in the smali/dalvik-byte-code world. A signature might e.g. look like <i>Lcom/mypackage/Test;-><init>(Ljava/lang/String;I)I</i>.
 * </p>
 * 
 * <pre>
 * <b>J</b>: long (uses two registers)
 * <b>S</b>: short
 * <b>Z</b>: boolean
 * <b>B</b>: byte
 * <b>C</b>: char
 * <b>F</b>: float
 * <b>V</b>: void
 * <b>D</b>: double (uses two registers)
 * <b>I</b>: int
 * <b>L</b>: object of specified type follows e;g; <i>Ljava/lang/String;</i> for a string object
 * <b>[</b>: leading [ is array of following type
 * <b>()</b>: function arguments are enclosed in parentheses
 * </pre>
 * 
 * The signature parts are extracted with a single shared regular expression matcher, which is synchronized except on Android.
 */
public class DexMethodStub {

	private static final Logger LOGGER = Logger.getLogger(DexMethodStub.class);
	/**
	 * Read once at class load; decides below whether the shared matcher is locked.
	 */
	private static final boolean IS_ANDROID = CoreUtil.isAndroid();

	private static final int SIGNATURE_GROUP_CLASS = 1;
	private static final int SIGNATURE_GROUP_NAME = 2;
	private static final int SIGNATURE_GROUP_PARAMS = 3;
	private static final int SIGNATURE_GROUP_RETURN = 4;
	/**
	 * For "Lcom/a/T;->run(IJ)V" the groups are class "Lcom/a/T", name "run", params "IJ" and
	 * return "V"; the class group excludes the ';'.
	 */
	public static final String SIGNATURE_REGEX = "(.*);->(.*)\\((.*)\\)(.*)";
	/**
	 * One matcher serves all calls; it keeps state between reset and group, so concurrent use
	 * needs the lock in getSignatureGroup.
	 */
	private static final Matcher SIGNATURE_MATCHER = Pattern.compile(SIGNATURE_REGEX).matcher("");

	protected String signature;
	/** denotes the calling object in case of non-static calls */
	private String enclosingClassName;
	/**
	 * contains all parameter types in order of definition if a register is use for storing a 2 byte data type (D, J), the type is put in the list twice as <i>J1</i> and <i>J2</i>
	 */
	private ArrayList<String> paramTypes;
	public String returnType;
	private boolean isStatic;

	/**
	 * @param encoded
	 *            the dex file's encoded method object
	 */
	public DexMethodStub(final ClassDataItem.EncodedMethod encoded) {
		boolean isStatic = false;
		// Static is the only flag checked; it decides whether a this entry leads the parameter
		// list.
		for (final AccessFlags val : AccessFlags.getAccessFlagsForMethod(encoded.accessFlags)) {
			if (val == AccessFlags.STATIC) {
				isStatic = true;
			}
		}
		bootstrap(encoded.method, isStatic);

	}

	/**
	 * @param argString
	 *            the method's signature
	 * @param argIsStatic
	 *            whether the method us static or not
	 */
	public DexMethodStub(final String argString, final boolean argIsStatic) {
		isStatic = argIsStatic;
		signature = argString;
		enclosingClassName = getEnclosingType(argString);
		// Parsed from the text only, so no this entry is added here even when argIsStatic is
		// false.
		paramTypes = getParameterTypes(argString);
		returnType = getReturnType(argString);
	}

	/**
	 * @param methodIdItem
	 *            the dex file's method id item
	 * @param argIsStatic
	 *            whether the method us static or not
	 */
	public DexMethodStub(final MethodIdItem methodIdItem, final boolean argIsStatic) {
		bootstrap(methodIdItem, argIsStatic);
	}

	private void bootstrap(final MethodIdItem methodIdItem, final boolean argIsStatic) {
		isStatic = argIsStatic;
		enclosingClassName = methodIdItem.getContainingClass().getTypeDescriptor();
		signature = methodIdItem.getMethodString();

		paramTypes = new ArrayList<String>();
		// Instance methods receive this in the first parameter register, so its type leads the
		// list.
		if (!isStatic) {
			paramTypes.add(methodIdItem.getContainingClass().getTypeDescriptor());
		}

		final TypeListItem typeList = methodIdItem.getPrototype().getParameters();
		if (typeList != null) {
			for (int i = 0; i < typeList.getTypeCount(); i++) {
				final TypeIdItem paramType = typeList.getTypeIdItem(i);
				// Wide types fill two registers and get two entries; non-static "La/B;->f(JI)V"
				// gives ["La/B;", "J1", "J2", "I"], count 4.
				if (paramType.getRegisterCount() == 2) {
					paramTypes.add(paramType.getTypeDescriptor() + 1);
					paramTypes.add(paramType.getTypeDescriptor() + 2);
				} else {
					paramTypes.add(paramType.getTypeDescriptor());
				}
			}
		}
		returnType = methodIdItem.getPrototype().getReturnType().getTypeDescriptor();
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals so equal stubs hash alike; HashCodeBuilder needs odd
		// non-zero seeds.
		return new HashCodeBuilder(17, 31).append(signature).append(isStatic).toHashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj.getClass() == getClass()) {
				final DexMethodStub rhs = (DexMethodStub) obj;
				result = (rhs.isStatic == isStatic && rhs.signature.equals(signature));
			}
		}
		return result;
	}

	/**
	 * @return the number of parameters for the method including the <i>this</i> reference for non static methods
	 */
	public int getParamCount() {
		// Counts list entries, so wide types count twice.
		return paramTypes.size();
	}

	/**
	 * @return a ArrayList of all Parameters
	 */
	public ArrayList<String> getParamTypes() {
		// Returns the live list; changes to it affect this stub.
		return paramTypes;
	}

	/**
	 * @return a string representation of the return type
	 */
	public String getReturnType() {
		return returnType;
	}

	/**
	 * @return a string representation of the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @return boolean if method is declared as static
	 */
	public boolean isStatic() {
		return isStatic;
	}

	/**
	 * @return boolean if method returns void
	 */
	public boolean isVoidReturn() {
		return returnType.equals("V");
	}

	/**
	 * @return the class name enclosing the method, which is not the same as the this reference in case of inheritance
	 */
	public String getEnclosingClassName() {
		return enclosingClassName;
	}

	/**
	 * @param methodSignature
	 *            the method's signature from the smali file
	 * @return the ordered ArrayList of regular parameters (not including <i>this</i> reference)
	 */
	private static ArrayList<String> getParameterTypes(final String methodSignature) {
		final ArrayList<String> params = new ArrayList<String>();
		final String rawparams = getSignatureGroup(methodSignature, SIGNATURE_GROUP_PARAMS);
		int i = 0;
		final int len = rawparams.length();
		String arrayLookbehind = "";
		// "I[JLjava/lang/String;D" gives ["I", "[J", "Ljava/lang/String;", "D1", "D2"].
		while (i < len) {
			final char c = rawparams.charAt(i);
			switch (c) {
			case 'B':
			case 'C':
			case 'F':
			case 'I':
			case 'S':
			case 'Z':
				params.add(arrayLookbehind + c);
				arrayLookbehind = "";
				i++;
				break;
			case 'D':
			case 'J':
				// Only a bare D or J is split; an array of them is one reference and takes one
				// entry.
				if (arrayLookbehind.equals("")) {
					params.add(c + "1");
					params.add(c + "2");
				} else {
					params.add(arrayLookbehind + c);
					arrayLookbehind = "";
				}
				i++;
				break;
			case '[':
				// Leading '[' collect here until the element type arrives, so "[[I" yields the
				// single entry "[[I".
				arrayLookbehind += "[";
				i++;
				break;
			case 'L':
				// Object types run to the next ';' and keep their 'L' and ';'.
				final int end = rawparams.indexOf(';', i);
				params.add(arrayLookbehind + rawparams.substring(i, end + 1));
				i = end + 1;
				break;
			default:
				// Unknown chars are logged and skipped; parsing goes on with the next char.
				LOGGER.error("Unrecognized char '" + c + "' in signature:" + methodSignature);
				i++;
			}
		}
		return params;
	}

	/**
	 * @param methodSignature
	 *            the current method's signature from the intermediate byte-code representation
	 * @return class name enclosing the method holding the method's code body
	 */
	private static String getEnclosingType(final String methodSignature) {
		return getSignatureGroup(methodSignature, SIGNATURE_GROUP_CLASS);
	}

	/**
	 * @param methodSignature
	 *            the String containing the return type in intermediate betecode representation
	 * @return the return type
	 */
	private static String getReturnType(final String methodSignature) {
		return getSignatureGroup(methodSignature, SIGNATURE_GROUP_RETURN);
	}

	/**
	 * @param signature
	 *            the method signature in intermediate byte code representation
	 * @param groupId
	 *            the group id to be retrieved
	 * @return the contents of the regex group with given id
	 */
	private static String getSignatureGroup(final String signature, final int groupId) {
		// the shared matcher is only synchronized when not running on Android
		if (IS_ANDROID) {
			return getSignatureUnsynchronized(signature, groupId);
		} else {
			synchronized (DexMethodStub.class) {
				return getSignatureUnsynchronized(signature, groupId);
			}
		}
	}

	/**
	 * @param signature
	 *            the method signature in intermediate byte code representation
	 * @param groupId
	 *            the group id to be retrieved
	 * @return the contents of the regex group with given id
	 */
	private static String getSignatureUnsynchronized(final String signature, final int groupId) {
		// reset rebinds the shared matcher to this input; group() is only valid after a successful
		// matches().
		SIGNATURE_MATCHER.reset(signature);
		if (!SIGNATURE_MATCHER.matches() || SIGNATURE_MATCHER.groupCount() != 4) {
			// null when the text is not of the form class;->name(params)return.
			return null;
		} else {
			return SIGNATURE_MATCHER.group(groupId);
		}
	}

}
