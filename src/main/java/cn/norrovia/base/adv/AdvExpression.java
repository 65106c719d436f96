/*
 * Holds the operator tables for ad condition expressions and three evaluators, each applying one
 * operator to two already-evaluated operands. Each evaluator throws IllegalArgumentException for
 * an operator outside its own group.
 */
package cn.norrovia.base.adv;

/** The operators of slot and template exps, and their integer and boolean arithmetic. */
public class AdvExpression {
    public static final String[] OPERATOR_CHARS = {"+", "-", "*", "/", "<", ">", "=", "!", "&", "|", "(", ")"};
    public static final String[] ARITHMETIC_OPERATORS = {"+", "-", "*", "/"};
    public static final String[] COMPARE_OPERATORS = {"<", "<=", ">", ">=", "==", "!="};
    public static final String[] LOGIC_OPERATORS = {"&&", "||"};

    /** a op b, a being the left operand; a division by 0 yields 0. */
    public static int calculate(int a, int b, String op) {
        switch (op) {
            case "+":
                // int arithmetic wraps on overflow, so Integer.MAX_VALUE + 1 gives
                // Integer.MIN_VALUE.
                return a + b;
            case "-":
                return a - b;
            case "*":
                return a * b;
            case "/":
                // Java int division truncates toward zero: 7 / 2 gives 3 and -7 / 2 gives -3,
                // while 7 / 0 gives 0 here instead of throwing.
                return b == 0 ? 0 : a / b;
            default:
                throw new IllegalArgumentException("not an arithmetic operator: " + op);
        }
    }

    /** a op b, a being the left operand. */
    public static boolean compare(int a, int b, String op) {
        switch (op) {
            case "<":
                return a < b;
            case "<=":
                return a <= b;
            case ">":
                return a > b;
            case ">=":
                return a >= b;
            case "==":
                return a == b;
            case "!=":
                return a != b;
            default:
                throw new IllegalArgumentException("not a comparison: " + op);
        }
    }

    public static boolean logic(boolean a, boolean b, String op) {
        switch (op) {
            case "&&":
                // Both operands are already evaluated, so neither side is skipped the way Java's
                // own short-circuit would skip it.
                return a && b;
            case "||":
                return a || b;
            default:
                throw new IllegalArgumentException("not a logic operator: " + op);
        }
    }
}
