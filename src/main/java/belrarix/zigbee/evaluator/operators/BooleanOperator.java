/*
 * Combines two boolean strings with AND or OR. Each value must be exactly true or false in any
 * letter case; it is then parsed and combined with the stored operator. Anything else raises
 * InvalidOperationValueException.
 */
package belrarix.zigbee.evaluator.operators;

import java.util.Objects;

import belrarix.zigbee.exception.InvalidOperationValueException;

public class BooleanOperator extends Operator<Boolean> {

    private static final String FALSE = Boolean.FALSE.toString();
    private static final String TRUE = Boolean.TRUE.toString();

    protected BooleanOperator(OperatorEnum operator) {
        super(operator);
    }

    @Override
    public Boolean applyOperation(String leftHandValue, String rightHandValue) throws InvalidOperationValueException {
        Objects.requireNonNull(leftHandValue);
        Objects.requireNonNull(rightHandValue);
        // Validation has to come before parsing, because Boolean.parseBoolean turns any text other
        // than true into false, so "yes" would otherwise silently become false.
        checkValue(leftHandValue, rightHandValue);
        Boolean leftBoolean = Boolean.parseBoolean(leftHandValue);
        Boolean rightBoolean = Boolean.parseBoolean(rightHandValue);

        switch (operator) {
            case AND:
                // For example "TRUE" and "false" pass the case-insensitive check and parse to true
                // and false, and AND then yields false.
                return Boolean.logicalAnd(leftBoolean, rightBoolean);
            case OR:
                return Boolean.logicalOr(leftBoolean, rightBoolean);
            default: {
                String message = String.format("Unknown Operator '%s'", operator.getToken());
                throw new InvalidOperationValueException(message);
            }
        }
    }

    /**
     * The left value is checked before the right, so when both are invalid the message names the
     * left one.
     */
    private void checkValue(String left, String right) throws InvalidOperationValueException {
        if (left == null) {
            throw new InvalidOperationValueException("Left Value Cannot Be Null");
        }

        if (right == null) {
            throw new InvalidOperationValueException("Right Value Cannot Be Null");
        }

        if (left.isEmpty()) {
            throw new InvalidOperationValueException("Left Value Cannot Be Empty");
        }

        if (right.isEmpty()) {
            throw new InvalidOperationValueException("Right Value Cannot Be Empty");
        }

        // Only the two literal words are accepted, with case ignored; blanks or padding such as "
        // true" fail.
        if (!left.equalsIgnoreCase(FALSE) && !left.equalsIgnoreCase(TRUE)) {
            throw new InvalidOperationValueException("Invalid Boolean Value: " + left);
        }

        if (!right.equalsIgnoreCase(FALSE) && !right.equalsIgnoreCase(TRUE)) {
            throw new InvalidOperationValueException("Invalid Boolean Value: " + right);
        }
    }
}
