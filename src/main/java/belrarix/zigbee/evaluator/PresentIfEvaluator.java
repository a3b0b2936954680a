package belrarix.zigbee.evaluator;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Optional;

import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.antlr.XpathBaseVisitor;
import belrarix.zigbee.antlr.XpathParser;
import belrarix.zigbee.evaluator.operators.BooleanIntegerOperator;
import belrarix.zigbee.evaluator.operators.BooleanOperator;
import belrarix.zigbee.evaluator.operators.MathOperator;
import belrarix.zigbee.evaluator.operators.Operator;
import belrarix.zigbee.evaluator.operators.OperatorEnum;
import belrarix.zigbee.evaluator.operators.OperatorFactory;
import belrarix.zigbee.exception.InvalidOperationValueException;

/**
 * This class represents the necessary methods for creating the logic between Expressions in the XPath context.
 */
public class PresentIfEvaluator extends XpathBaseVisitor<ParseTreeResult> {

    private final Logger LOG = LoggerFactory.getLogger(PresentIfEvaluator.class);

    private SymbolTable presentIfSymbolTable;

    protected PresentIfEvaluator() {
        this(new DefaultSymbolTable());
    }

    /**
     * Creates a new evaluator instance that looks up field values using the provided symbol table implementation.
     *
     * @param presentIfSymbolTable The symbol table implementation
     */
    public PresentIfEvaluator(SymbolTable presentIfSymbolTable) {
        this.presentIfSymbolTable = presentIfSymbolTable;
    }

    /**
     * Every lookup is empty, so field names push nothing. Only literal numbers take part, and
     * expressions that depend on fields end as error results.
     */
    private static class DefaultSymbolTable implements SymbolTable {

        @Override
        public Optional<String> getFieldValue(String fieldName) {
            return Optional.empty();
        }

        @Override
        public Optional<Boolean> getFieldValue(String fieldName, String subtype) {
            return Optional.empty();
        }
    }

    /**
     * Grammar for main
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitMain(XpathParser.MainContext ctx) {
        // This is a final pass over operators still pending after all children were combined.
        ParseTreeResult helper = visitChildren(ctx);
        evaluateExpression(helper);
        return helper;
    }

    /**
     * Grammar for predicate
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitPredicate(XpathParser.PredicateContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Grammar for expr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitExpr(XpathParser.ExprContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Grammar for primaryExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitPrimaryExpr(XpathParser.PrimaryExprContext ctx) {
        ParseTreeResult helper = visitChildren(ctx);
        evaluateExpression(helper);
        return helper;
    }

    /**
     * Grammar for functionCall
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitFunctionCall(XpathParser.FunctionCallContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Grammar for orExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitOrExpr(XpathParser.OrExprContext ctx) {
        // super.visitChildren bypasses the override further down, so this node does not update the
        // expression text.
        ParseTreeResult helper = super.visitChildren(ctx);
        evaluateBooleanExpression(helper);
        return helper;
    }

    /**
     * Grammar for andExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitAndExpr(XpathParser.AndExprContext ctx) {
        ParseTreeResult helper = super.visitChildren(ctx);
        evaluateBooleanExpression(helper);
        return helper;
    }

    /**
     * Evaluates the expression in the boolean stacks generated from visiting the Or and And Expressions
     *
     * @param helper the Parse Tree Result that stores the boolean stack
     * @see #visitOrExpr
     * @see #visitAndExpr
     */
    private void evaluateBooleanExpression(ParseTreeResult helper) {
        // Each pass needs two booleans and pops one operator. If the operator stack is empty, pop
        // throws NoSuchElementException.
        while ((helper.getBooleanStack().size() >= 2) && !helper.getBooleanStack().isEmpty()) {
            Operator operator = helper.getOperatorStack().pop();
            Boolean rightHandValue = helper.getBooleanStack().pop();
            Boolean leftHandValue = helper.getBooleanStack().pop();
            try {
                // A non-boolean operator consumes both booleans and pushes nothing back.
                if (operator instanceof BooleanOperator) {
                    BooleanOperator booleanOperator = (BooleanOperator) operator;
                    Boolean result = booleanOperator.applyOperation(leftHandValue.toString(), rightHandValue.toString());
                    helper.getBooleanStack().push(result);
                }
            } catch (InvalidOperationValueException e) {
                // Both operands are already popped and nothing is pushed, so the pair is lost.
                // getParseResult may then see an empty boolean stack and report an error.
                LOG.error("Invalid Operation '{}' '{}' '{}'", leftHandValue, operator.getOperator().getToken(), rightHandValue);
            }
        }
    }

    /**
     * Grammar for equalityExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitEqualityExpr(XpathParser.EqualityExprContext ctx) {
        ParseTreeResult helper = visitChildren(ctx);
        evaluateExpression(helper);
        return helper;
    }

    /**
     * Grammar for relationalExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitRelationalExpr(XpathParser.RelationalExprContext ctx) {
        ParseTreeResult helper = visitChildren(ctx);
        evaluateExpression(helper);
        return helper;
    }

    /**
     * Grammar for additiveExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitAdditiveExpr(XpathParser.AdditiveExprContext ctx) {
        ParseTreeResult helper = visitChildren(ctx);
        evaluateExpression(helper);
        return helper;
    }

    /**
     * Grammar for multiplicativeExpr
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitMultiplicativeExpr(XpathParser.MultiplicativeExprContext ctx) {
        ParseTreeResult helper = visitChildren(ctx);
        evaluateExpression(helper);
        return helper;
    }

    /**
     * Evaluates the expression in the operator stack generated from visiting the Expressions
     *
     * @param helper the Parse Tree Result that stores the operator stack
     * @see #visitPrimaryExpr
     * @see #visitEqualityExpr
     * @see #visitRelationalExpr
     * @see #visitAdditiveExpr
     * @see #visitMultiplicativeExpr
     */
    private void evaluateExpression(ParseTreeResult helper) {
        // A right parenthesis is popped from the top. Other operators are taken oldest first, so a
        // chain such as "10 - 3 - 2" is applied left to right.
        while (!helper.getOperatorStack().isEmpty()) {
            Operator operator = helper.getOperatorStack().peek().getOperator().equals(OperatorEnum.RIGHT_PAREN)
                    ? helper.getOperatorStack().pop() : helper.getOperatorStack().removeLast();
            //Since the left parenthesis will only be at the head of the operator stack, only checking valid right parenthesis.
            if (operator.getOperator().equals(OperatorEnum.RIGHT_PAREN)) {
                // peek returns null on an empty stack. A right parenthesis with nothing under it
                // therefore throws NullPointerException, which XPathEvaluatorWrapper turns into an
                // error result.
                if (helper.getOperatorStack().peek().getOperator().equals(OperatorEnum.LEFT_PAREN)) {
                    helper.getOperatorStack().pop(); //Popping left paren.
                } else {
                    LOG.error("Missing Matching Parenthesis");
                }
                continue;
            }
            //if unary operator '-' then look for X and make change it to -X, (-X). 
            else if (operator.getOperator().equals(OperatorEnum.UNARY_OPERATOR) && (!helper.getValueStack().isEmpty())) {
                // BigDecimal keeps a fractional part, such as 1.5, which isNumeric accepts.
                // addFirst is the same end as push, so the negated value replaces the original on
                // top. The unary operator is then done and does not reach the two-operand step.
                BigDecimal value = new BigDecimal(helper.getValueStack().pop());
                helper.getValueStack().addFirst(value.negate().toPlainString());
                continue;
            }
            // With fewer than two operands, the operator is discarded, not pushed back.
            if (helper.getValueStack().size() < 2) {
                continue;
            }
            // The two bottom values are the oldest operator's operands, the lower one on the left.
            // For "5 - 3" the stack holds 3 above 5, giving left=5, right=3 and result 2.
            String leftHandValue = helper.getValueStack().removeLast();
            String rightHandValue = helper.getValueStack().removeLast();
            try {
                // Arithmetic results return to the bottom of the value stack as text, as the left
                // operand of the next operator. Comparison results move to the boolean stack.
                if (operator instanceof MathOperator) {
                    Integer result = ((MathOperator) operator).applyOperation(leftHandValue, rightHandValue);
                    helper.getValueStack().addLast(String.valueOf(result));
                } else if (operator instanceof BooleanIntegerOperator) {
                    Boolean result = ((BooleanIntegerOperator) operator).applyOperation(leftHandValue, rightHandValue);
                    helper.getBooleanStack().push(result);
                }
            } catch (InvalidOperationValueException ex) {
                LOG.error("Invalid Operation '{}' '{}' '{}'", leftHandValue, operator.getOperator().getToken(), rightHandValue);
            }
        }
    }

    /**
     * Grammar for unaryExprNoRoot
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitUnaryExprNoRoot(XpathParser.UnaryExprNoRootContext ctx) {
        return visitChildren(ctx);
    }

    /**
     * Grammar for functionName
     *
     * @param ctx
     * @return visitChildren
     */
    @Override
    public ParseTreeResult visitFunctionName(XpathParser.FunctionNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public ParseTreeResult visitTerminal(TerminalNode node) {

        ParseTreeResult result = super.visitTerminal(node);

        String text = node.getText();
        result.setExpression(text);
        // This accepts an optional leading minus and an optional fractional part, e.g. "-12" or
        // "3.5".
        if (isNumeric(text)) {
            result.getValueStack().push(text);

        } else if (node.getParent() instanceof XpathParser.NCNameContext) {

            // The whole name is looked up first. It is split on a dot only when that lookup is
            // empty.
            Optional<String> valueOpt = presentIfSymbolTable.getFieldValue(text);

            if (valueOpt.isPresent()) {
                result.getValueStack().push(valueOpt.get());
            } else if (text.contains(".")) {

                // A limit of 2 splits only at the first dot: "a.b.c" gives field "a" and bit
                // "b.c".
                String[] arr = text.split("\\.", 2);

                if (arr.length >= 2) {
                    String fieldName = arr[0];
                    String bitmapName = arr[1];
                    // A bitmap bit goes straight to the boolean stack. An unknown bit pushes
                    // nothing, which later surfaces as an error result.
                    presentIfSymbolTable.getFieldValue(fieldName, bitmapName).ifPresent((val) -> {
                        result.getBooleanStack().push(val);
                    });
                }
            }
        } else if (text.equals("-") && node.getParent() instanceof XpathParser.UnaryExprNoRootContext) {
            // A minus under UnaryExprNoRoot is negation. A minus anywhere else is looked up in
            // OperatorFactory like other operator tokens.
            result.getOperatorStack().push(OperatorFactory.getUnaryOperator());
        } else if (OperatorFactory.getInstance(text).isPresent()) {
            Optional<Operator> operator = OperatorFactory.getInstance(text);
            result.getOperatorStack().push(operator.get());
        }
        return result;
    }


    /**
     * NCName & Literal Grammar.
     * @param ctx NCNameContext for the NC Name and booleanBit values extraction.
     * @return ParseTreeResult Contextual Results per child node
     */
    @Override
    public ParseTreeResult visitNCName(XpathParser.NCNameContext ctx) {
        return visitChildren(ctx);
    }

    @Override
    public ParseTreeResult defaultResult() {
        return new ParseTreeResult();
    }

    @Override
    public ParseTreeResult aggregateResult(ParseTreeResult aggregateResult, ParseTreeResult nextResult) {
        // Iterating from bottom to top and pushing keeps each child's stack order, with the later
        // child's items on top. A child holding 3 over 5 is pushed 5 then 3, leaving 3 on top.
        Iterator<Operator> operatorIterator = nextResult.getOperatorStack().descendingIterator();
        while (operatorIterator.hasNext()) {
            aggregateResult.getOperatorStack().push(operatorIterator.next());
        }

        Iterator<String> valueIterator = nextResult.getValueStack().descendingIterator();
        while (valueIterator.hasNext()) {
            aggregateResult.getValueStack().push(valueIterator.next());
        }

        Iterator<Boolean> booleanIterator = nextResult.getBooleanStack().descendingIterator();
        while (booleanIterator.hasNext()) {
            aggregateResult.getBooleanStack().push(booleanIterator.next());
        }

        return aggregateResult;

    }

    @Override
    public ParseTreeResult visitChildren(RuleNode node) {
        ParseTreeResult result = super.visitChildren(node);
        // This records the rule node's full text. The next node visited overwrites it.
        result.setExpression(node.getText());
        return result;
    }

    /**
     * Checks input string to see if it is a number
     *
     * @param text
     * @return true if numeric; otherwise false
     */
    private boolean isNumeric(String text) {
        return text.matches("-?\\d+(\\.\\d+)?");
    }
}
