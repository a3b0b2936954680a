package belrarix.zigbee.evaluator;

import java.util.ArrayDeque;
import java.util.Deque;

import belrarix.zigbee.evaluator.operators.Operator;

/**
 * Object that stores the operator, value, boolean, and errors while parsing through the Parse Tree
 */
public class ParseTreeResult {

    /**
     * These are filled by the visitor: pending operators, numeric operands as text, and boolean
     * comparison results.
     */
    private final Deque<Operator> operatorStack;
    private final Deque<String> valueStack;
    private final Deque<Boolean> booleanStack;

    public ParseTreeResult() {
        operatorStack = new ArrayDeque<>();
        valueStack = new ArrayDeque<>();
        booleanStack = new ArrayDeque<>();
    }

    /**
     * @return the operator stack associated with this result.
     */
    Deque<Operator> getOperatorStack() {
        return operatorStack;
    }

    /**
     * @return the value stack associated with this result.
     */
    Deque<String> getValueStack() {
        return valueStack;
    }

    /**
     * @return the boolean stack associated with this result.
     */
    Deque<Boolean> getBooleanStack() {
        return booleanStack;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * The mathematical expression as text.
     */
    private String expression;

    /**
     * Sets the full expression as text.
     *
     * @param expression the mathematical expression to be evaluated.
     */
    void setExpression(String expression) {

        // This is overwritten by every visited node, so it holds the text of whichever node set it
        // last.
        this.expression = expression;
    }

    /**
     *
     * @return the pass fail result of the the parse tree.
     */
    public ParseResult getParseResult() {

        // A well-formed expression consumes every operator and value and leaves exactly one
        // boolean. Any other state gives an error result whose error list is empty.
        if (!operatorStack.isEmpty()) {
            //There's a problem with the expression statement if there's values left in the operator stack.
            return new ParseResult(Boolean.FALSE, true);
        }

        if (!valueStack.isEmpty()) {
            //There's a problem with the expression statement if there's values left in the value stack.
            return new ParseResult(Boolean.FALSE, true);
        }
        // post evaluation we should have only one boolean value on the stack
        if (booleanStack.size() > 1) {
            // There's a problem with the expression statement if there is more
            // than one value left in the stack
            return new ParseResult(Boolean.FALSE, true);
        }

        // if empty then we have a problem with the expression statement
        if (booleanStack.isEmpty()) {
            return new ParseResult(Boolean.FALSE, true);
        }

        // peek does not remove the value, so repeated calls return the same result.
        return new ParseResult(booleanStack.peek());
    }
    
    /**
     * 
     * @return the pass fail result of the the parse tree.
     * @deprecated Use getParseResult
     */
    @Deprecated
    public Boolean getFinalResult() {
        // This returns null on an empty stack and ignores leftover operators or values.
        return booleanStack.peek();
    }

}
