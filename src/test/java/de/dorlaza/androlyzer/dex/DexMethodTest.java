package de.dorlaza.androlyzer.dex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.dorlaza.androlyzer.dex.nodes.DexMethodStub;
import de.dorlaza.androlyzer.testutil.Smali;

import java.util.Arrays;
import java.util.HashMap;

import org.jf.dexlib.DexFile;
import org.junit.Test;

public class DexMethodTest {

	private static final String CLASS = ".class public Lt/A;\n.super Ljava/lang/Object;\n"
			+ ".method public static run(ILjava/lang/String;J)I\n"
			+ "    .registers 7\n"
			+ "    const/4 v0, 0x1\n"
			+ "    :try_start\n"
			+ "    invoke-static {p1, v0, v1, v2, p0}, Lt/B;->m(Ljava/lang/String;IIII)V\n"
			+ "    :try_end\n"
			+ "    .catch Ljava/lang/RuntimeException; {:try_start .. :try_end} :handler\n"
			+ "    if-eqz p0, :zero\n"
			+ "    packed-switch p0, :table\n"
			+ "    :zero\n"
			+ "    return v0\n"
			+ "    :handler\n"
			+ "    move-exception v1\n"
			+ "    return v0\n"
			+ "    :case\n"
			+ "    return p0\n"
			+ "    :table\n"
			+ "    .packed-switch 0x5\n"
			+ "        :case\n"
			+ "        :zero\n"
			+ "    .end packed-switch\n"
			+ ".end method\n";

	@Test
	public void methodGraphFollowsBranchesSwitchAndHandlerAndPassesArgumentsInOrder() throws Exception {
		DexFile dex = new DexFile(Smali.dex(CLASS), true, false);
		DexClass c = new DexClass(dex.ClassDefsSection.getItems().get(0), new HashMap<String, DexMethodStub>(),
				new Pools());
		DexMethod m = c.getMethods().get(0);

		// unit 0 writes the parameters after the 3 locals, the long taking two registers
		assertEquals("{3, 4, 5, 6}", m.getUnit(0).getToReg().toString());
		// successors per unit: the invoke may throw into the handler (6), if-eqz branches to :zero (5), the
		// switch reaches its payload (10), whose targets are :case (8) and :zero (5); 9 is the alignment nop
		int[][] successors = { { 1 }, { 2 }, { 3, 6 }, { 4, 5 }, { 5, 10 }, {}, { 7 }, {}, {}, { 10 }, { 5, 8 } };
		assertEquals(successors.length, m.getUnits().length);
		for (int u = 0; u < successors.length; u++) {
			int[] s = m.successorListOf(u).toArray();
			Arrays.sort(s);
			assertArrayEquals("unit " + u, successors[u], s);
		}
		// the arguments in call order: p1 (v4), v0, v1, v2, p0 (v3)
		DexUnit invoke = m.getUnit(2);
		assertEquals("Lt/B;->m(Ljava/lang/String;IIII)V", invoke.getMethodStub().getSignature());
		assertArrayEquals(new int[] { 4, 0, 1, 2, 3 }, invoke.getInvokePositionalReg());
	}
}
