package de.dorlaza.androlyzer.dfg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.dorlaza.androlyzer.dex.DexMethod;
import de.dorlaza.androlyzer.graphdb.GraphDB;
import de.dorlaza.androlyzer.graphdb.JreGraphDBFactory;
import de.dorlaza.androlyzer.testutil.Smali;

import java.util.Arrays;

import org.jf.dexlib.DexFile;
import org.junit.Test;

public class DataFlowParserTest {

	private static final String RUN = "Lt/A;->run(ILjava/lang/String;J)I";
	private static final String M = "Lt/B;->m(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;I)V";

	private static final String CLASS = ".class public Lt/A;\n.super Ljava/lang/Object;\n"
			+ ".method public static run(ILjava/lang/String;J)I\n"
			+ "    .registers 7\n"
			+ "    const/4 v0, 0x1\n"
			+ "    const-string v1, \"alpha\"\n"
			+ "    const-string v2, \"beta\"\n"
			+ "    :try_start\n"
			+ "    invoke-static {p1, v0, v1, v2, p0}, " + M + "\n"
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
	public void methodGivesControlFlowAndArgumentsReachTheirParameters() throws Exception {
		DataFlowParser parser = new DataFlowParserBuilder().setGraphDBFactory(new JreGraphDBFactory())
				.setKeepClassesInMemory(true).build();
		DexFile dex = new DexFile(Smali.dex(CLASS), true, false);
		parser.analyze(dex.ClassDefsSection.getItems().get(0));

		// control flow, per unit: the invoke (4) may throw into the handler (8), if-eqz branches to :zero (7), the
		// switch reaches its payload (12), whose targets are :case (10) and :zero; 11 is the alignment nop
		DexMethod m = parser.getClasses().iterator().next().getMethods().get(0);
		int[][] successors = { { 1 }, { 2 }, { 3 }, { 4 }, { 5, 8 }, { 6, 7 }, { 7, 12 }, {}, { 9 }, {}, {}, { 12 },
				{ 7, 10 } };
		assertEquals(successors.length, m.getUnits().length);
		for (int u = 0; u < successors.length; u++) {
			int[] s = m.successorListOf(u).toArray();
			Arrays.sort(s);
			assertArrayEquals("unit " + u, successors[u], s);
		}
		// the start unit writes the parameters after the 3 locals, the long taking two registers
		assertEquals("{3, 4, 5, 6}", m.getUnit(0).getToReg().toString());

		// data flow: each argument reaches the callee's parameter of its position, and no other
		GraphDB<String> g = parser.getExplodedDataFlowGraph();
		String[] arguments = { RUN + "_p1", "1", "alpha", "beta", RUN + "_p0" };
		for (int a = 0; a < arguments.length; a++) {
			for (int p = 0; p < arguments.length; p++) {
				assertEquals(arguments[a] + " to parameter " + p, a == p, g.isReachable(arguments[a], M + "_p" + p));
			}
		}
	}
}
