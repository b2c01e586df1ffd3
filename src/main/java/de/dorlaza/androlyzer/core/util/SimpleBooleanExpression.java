/*
 * Evaluates a boolean expression over integer-numbered variables written with ||, && and a leading
 * !, without parentheses. The constructor registers every integer token as a variable, and assign
 * sets values only for registered variables. evaluate re-parses the raw string on each call.
 * Because eval splits at the first || before looking for &&, && binds tighter, so "1 && 2 || 3"
 * becomes (1 && 2) || 3.
 */
package de.dorlaza.androlyzer.core.util;

import java.util.HashMap;
import java.util.Map;

public class SimpleBooleanExpression {

    private String rawExpression;

    private Map<Integer, Boolean> variables;

    public SimpleBooleanExpression(final String expression) {

        this.rawExpression = expression;

        // Tokens are split on single spaces, so operators need spaces around them. In "1&&2" the
        // single token fails to parse, no variable is registered, and assign(1, ...) throws.
        String[] tokens = expression.split(" ");

        variables = new HashMap<>();

        for (String token : tokens) {

            try {

                if (token.startsWith("!")) {
                    token = token.substring(1).trim();
                }
                int var = Integer.parseInt(token);

                // Each variable starts mapped to null, so containsKey in assign already finds it
                // before any value is given.
                variables.put(var, null);

            } catch (Exception e) {
                // this is not a variable
            }
        }
    }

    public void assign(final int index, final boolean value) {

        if (variables.containsKey(index)) {
            variables.put(index, value);
        } else {
            throw new IllegalArgumentException(
                    "Variable " + index + " not found in this expression: " + this.rawExpression);
        }
    }

    public boolean evaluate() {
        return eval(this.rawExpression);
    }

    private boolean eval(String expression) {

        if (expression.contains("||")) {
            String[] split = splitAtFirst(expression, "||");
            return evalOr(split[0], split[1]);
        } else if (expression.contains("&&")) {
            String[] split = splitAtFirst(expression, "&&");
            return evalAnd(split[0], split[1]);
        } else {
            // negation & variable
            if (expression.trim().startsWith("!")) {
                // Both || and && are split off before this point, so a ! applies only to a single
                // variable. "!1 && 2" therefore evaluates as (!1) && 2.
                return evalNot(expression.trim().substring(1).trim());
            }
            // base case
            return evalVar(expression);
        }
    }

    private String[] splitAtFirst(final String exp, final String op) {
        int i = exp.indexOf(op);
        String left = exp.substring(0, i).trim();
        // Skipping two characters drops the operator, since both || and && are two characters
        // long.
        String right = exp.substring(i + 2).trim();
        return new String[] { left, right };
    }

    private boolean evalOr(final String left, final String right) {
        return eval(left) || eval(right);
    }

    private boolean evalAnd(final String left, final String right) {
        return eval(left) && eval(right);
    }

    private boolean evalNot(final String token) {
        return (!eval(token));
    }

    private boolean evalVar(final String var) {
        int v = Integer.parseInt(var);
        return variables.get(v);
    }
}
