/*
 * Logs, at debug level, a per-instruction chart of register live ranges for one linear block of a
 * method. getRegisterScopes finds each register's spans, each running from a write that is not
 * also a read to the last read before the next such write. It marks every instruction in a span as
 * START, INSIDE or END. logRegisterRW then prints one line per instruction, with a two-character
 * cell per register drawn in box characters that show a read, a write or a pass-through.
 */
package de.dorlaza.androlyzer.core.util;

import de.dorlaza.androlyzer.dex.DexLinearBlock;
import de.dorlaza.androlyzer.dex.DexMethod;
import de.dorlaza.androlyzer.dex.DexUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.log4j.Logger;

public final class BytecodeUtil {

    private static final Logger LOGGER = Logger.getLogger(BytecodeUtil.class);

    private BytecodeUtil() {
    }

    /**
     * Each cell is chosen from the scope status and the register's read and write bits at that
     * instruction. Inside a span it is ┼ for read and write, ├ for read, ┤ for write and │ for
     * neither. ┐ marks a start that writes, └ marks an end that reads, and a blank marks an
     * instruction outside any span.
     */
    public static void logRegisterRW(DexMethod method, DexLinearBlock block) {

        int regCount = method.getRegisterCount();
        HashMap<Integer, HashMap<Integer, ScopeStatus>> scopes = getRegisterScopes(method, block);

        for (int i = block.getStart(); i <= block.getEnd(); i++) {
            StringBuilder msg = new StringBuilder();
            msg.append("#");
            msg.append(String.format("%05d", i)).append("   ");
            DexUnit u = method.getUnit(i);
            for (int j = 0; j < regCount; j++) {
                // The outer map always has an entry for every register from 0 to regCount - 1. The
                // inner lookup is null for instructions outside any span.
                ScopeStatus s = scopes.get(j).get(i);
                boolean r = u.getFromReg().get(j);
                boolean w = u.getToReg().get(j);
                if (s == null) {
                    msg.append("  ");
                } else if (s.equals(ScopeStatus.INSIDE)) {
                    if (r & w) {
                        msg.append("┼ ");
                    } else if (r) {
                        msg.append("├ ");
                    } else if (w) {
                        msg.append("┤ ");
                    } else {
                        msg.append("│ ");
                    }
                } else {
                    if (s.equals(ScopeStatus.START) & w) {
                        msg.append("┐ ");
                    } else if (s.equals(ScopeStatus.END) & r) {
                        msg.append("└ ");
                    }
                }
            }
            LOGGER.debug(msg.toString());
        }
    }

    private static HashMap<Integer, HashMap<Integer, ScopeStatus>> getRegisterScopes(DexMethod method,
                                                                                     DexLinearBlock block) {

        int regCount = method.getRegisterCount();
        int[] lastRead = new int[regCount];
        int[] lastWrite = new int[regCount];
        ArrayList<ArrayList<int[]>> scopes = new ArrayList<>();
        for (int r = 0; r < regCount; r++) {
            scopes.add(new ArrayList<int[]>());
        }
        // initialize
        Arrays.fill(lastRead, -1);
        Arrays.fill(lastWrite, -1);

        // fill out scopes
        int i;
        for (i = block.getStart(); i <= block.getEnd(); i++) {
            DexUnit u = method.getUnit(i);
            for (int j = 0; j < regCount; j++) {
                boolean r = u.getFromReg().get(j);
                boolean w = u.getToReg().get(j);
                // A pure write ends the previous span and starts a new one. An instruction that
                // both reads and writes counts as a read and extends the span. For example, a
                // write at 3, reads at 5 and 7 and a write at 9 record span [3, 7] when the write
                // at 9 is reached.
                if (!r & w) {
                    // A write with no later read records no span, and reads before the first write
                    // never form one.
                    if (lastWrite[j] != -1 && lastRead[j] != -1) {
                        scopes.get(j).add(new int[]{lastWrite[j], lastRead[j]});
                    }
                    lastWrite[j] = i;
                    lastRead[j] = -1;

                } else if (r) {
                    lastRead[j] = i;
                }
            }
        }
        int j;
        // Spans still open after the last instruction are closed here if they have had a read.
        for (j = 0; j < regCount; j++) {
            if (lastRead[j] != -1 && lastWrite[j] != -1) {
                scopes.get(j).add(new int[]{lastWrite[j], lastRead[j]});
            }
        }
        // transfer map to maps
        HashMap<Integer, HashMap<Integer, ScopeStatus>> scopeMap = new HashMap<>();
        j = 0;
        for (ArrayList<int[]> s : scopes) {
            HashMap<Integer, ScopeStatus> regMap = new HashMap<>();
            for (int[] scope : s) {
                // Instructions strictly between a span's start and end are marked INSIDE. A span
                // from 3 to 7 marks 4, 5 and 6.
                regMap.put(scope[0], ScopeStatus.START);
                regMap.put(scope[1], ScopeStatus.END);
                for (i = scope[0] + 1; i < scope[1]; i++) {
                    regMap.put(i, ScopeStatus.INSIDE);
                }
            }
            scopeMap.put(j, regMap);
            j++;
        }

        return scopeMap;
    }

    enum ScopeStatus {
        START, INSIDE, END
    }

}
