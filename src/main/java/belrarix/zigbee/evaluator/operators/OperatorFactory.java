/*
 * Turns a token into a new Operator subclass chosen by the group its OperatorEnum belongs to;
 * every call builds a fresh instance rather than reusing one.
 */
package belrarix.zigbee.evaluator.operators;

import java.util.Optional;

public final class OperatorFactory {

    public static NegativeIntegerOperator getUnaryOperator() {
        return new NegativeIntegerOperator();
    }

    public static Optional<Operator> getInstance(String operator) {
        // An unknown token yields an empty Optional, and so does "UNARY": its enum falls to the
        // null default, which Optional.map turns into empty, so the unary operator is reachable
        // only through getUnaryOperator.
        return OperatorEnum.getInstance(operator).map(operatorEnum -> {
            switch (operatorEnum) {
                case LEFT_PAREN:
                case RIGHT_PAREN:
                    return new ParenthesisOperator(operatorEnum);
                case PLUS:
                case MINUS:
                case DIVIDE:
                case MULTIPLY:
                    return new MathOperator(operatorEnum);
                case GREATER_THAN:
                case GREATER_THAN_EQUAL:
                case LESS_THAN:
                case LESS_THAN_EQUAL:
                case EQUAL:
                case NOT_EQUAL:
                    return new BooleanIntegerOperator(operatorEnum);
                case AND:
                case OR:
                    return new BooleanOperator(operatorEnum);
                default: {
                    return null;
                }
            }
        });
    }
}
