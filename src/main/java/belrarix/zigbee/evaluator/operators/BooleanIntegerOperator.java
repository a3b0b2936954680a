/*
 * Compares two integer strings with one of the six relational operators and returns the Boolean
 * result. Both values are parsed first, then the stored operator picks the comparison. A parse
 * failure or an unsupported operator surfaces as InvalidOperationValueException.
 */
package belrarix.zigbee.evaluator.operators;

import java.util.Objects;

import belrarix.zigbee.exception.InvalidOperationValueException;

public class BooleanIntegerOperator extends Operator<Boolean> {

    protected BooleanIntegerOperator(OperatorEnum operator) {
        super(operator);
    }

    @Override
    public Boolean applyOperation(String leftHandValue, String rightHandValue) throws InvalidOperationValueException {
        Objects.requireNonNull(leftHandValue);
        Objects.requireNonNull(rightHandValue);

        try {
            // Both sides are parsed before the switch, so a bad right value fails even when the
            // left one is fine. For example "7.5" and " 7" are rejected, while "-3" and "+3" are
            // accepted.
            Integer leftInt = Integer.parseInt(leftHandValue);
            Integer rightInt = Integer.parseInt(rightHandValue);
            switch (operator) {
                case GREATER_THAN:
                    return leftInt > rightInt;
                case GREATER_THAN_EQUAL:
                    return leftInt >= rightInt;
                case LESS_THAN:
                    return leftInt < rightInt;
                case LESS_THAN_EQUAL:
                    return leftInt <= rightInt;
                case EQUAL:
                    // equals is used because == on boxed Integer compares references, which can
                    // differ for equal values outside the small cached range.
                    return leftInt.equals(rightInt);
                case NOT_EQUAL:
                    return !leftInt.equals(rightInt);
                default: {
                    String message = String.format("Unknown Operator '%s' to apply to leftHandValue '%s' and rightHandValue '%s'",
                            operator.getToken(), leftInt.toString(), rightInt.toString());
                    throw new InvalidOperationValueException(message);
                }
            }
        }
        catch (NumberFormatException ex) {
            String message = String.format("Failed To Parse Integer For Operator '%s', for values '%s', '%s'",
                    operator.getToken(), leftHandValue, rightHandValue);
            throw new InvalidOperationValueException(message);
        }
    }
}
