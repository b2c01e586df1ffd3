package de.dorlaza.androlyzer.dex;

import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jf.dexlib.ClassDataItem;
import org.jf.dexlib.ClassDefItem;
import org.jf.dexlib.TypeIdItem;
import org.jf.dexlib.TypeListItem;

/**
 * Class representation.
 */
public class DexClass
{
	
	private static final Logger log = Logger.getLogger(DexClass.class);

	private String name = "";

	private final String superclass;

	private final List<String> interfaces;

	private ArrayList<DexMethod> methods;

	private Map<String, DexMethodStub> methodStubs;

	private Pools pools;
	
	/**
	 * Generates an object representation of a class from a dex class definition
	 * item
	 * 
	 * @param c
	 *            as read from the dex file
	 * @param stubMap
	 *            a map of already existing (library) method stubs. The stubs
	 *            table will be used to add stubs being parsed in the methods to
	 *            this map, and to use the found stubs when relating stubs in
	 *            the methods to the stubs in this map
	 * @param pools
	 */
	public DexClass(ClassDefItem c, Map<String, DexMethodStub> stubMap,
			Pools pools)
	{
		super();
		this.pools = pools;
		// The map is shared, not copied: every DexMethod built below adds its own stub and the
		// stubs it invokes into it, so it changes during this constructor.
		methodStubs = stubMap;
		name = c.getClassType().getTypeDescriptor();
		superclass = c.getSuperclass().getTypeDescriptor();
		interfaces = new ArrayList<>();
		methods = new ArrayList<>();
		TypeListItem ifs = c.getInterfaces();
		if (ifs != null) {
			for (TypeIdItem tii : ifs.getTypes()) {
				interfaces.add(tii.getTypeDescriptor());
			}
		}
		// A class without class data has no methods, and the method list stays empty.
		if (c.getClassData() != null) {
			// Direct methods are added before virtual ones, so the list holds all direct methods
			// first.
			for (ClassDataItem.EncodedMethod m : c.getClassData()
					.getDirectMethods()) {
				methods.add(new DexMethod(m, this));
			}
			for (ClassDataItem.EncodedMethod m : c.getClassData()
					.getVirtualMethods()) {
				methods.add(new DexMethod(m, this));
			}
		}
		log.trace(getName());
	}

	public Pools getPools()
	{
		return pools;
	}
	
	/**
	 * @return a String representation of the FQN of the class as used by java
	 */
	public String getJavaFQN()
	{
		// Strips the leading 'L' and the trailing ';'. For example, "Lcom/foo/Bar;" becomes
		// "com.foo.Bar".
		return name.substring(1, name.length() - 1).replace('/', '.');
	}

	/**
	 * @return the class name in the dex format
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return a list of methods in the class
	 */
	public ArrayList<DexMethod> getMethods()
	{
		return methods;
	}

	/**
	 * @return the shared map of method stubs, keyed by signature
	 */
	public Map<String, DexMethodStub> getMethodStubs()
	{
		return methodStubs;
	}

	/**
	 * @return the superclass name in the dex format
	 */
	public String getSuperclass()
	{
		return superclass;
	}

	/**
	 * @return an immutable list of interface names in the dex format
	 */
	public List<String> getInterfaces()
	{
		// This is a read-only view of the same list, not a copy.
		return Collections.unmodifiableList(interfaces);
	}

}
