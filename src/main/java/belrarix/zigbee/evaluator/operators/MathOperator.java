/*
 * Applies integer arithmetic for plus, minus, div and multiply to two decimal strings and returns
 * the Integer result. Unparseable input is rewrapped as InvalidOperationValueException, with the
 * parse error as its cause.
 */
package belrarix.zigbee.evaluator.operators;

import java.util.Objects;

import belrarix.zigbee.exception.InvalidOperationValueException;

public class MathOperator extends Operator<Integer> {

    protected MathOperator(OperatorEnum operator) {
        super(operator);
    }

    @Override
    public Integer applyOperation(String leftHandValue, String rightHandleValue) throws InvalidOperationValueException {
        Objects.requireNonNull(leftHandValue);
        Objects.requireNonNull(rightHandleValue);

        try {
            Integer leftInt = Integer.parseInt(leftHandValue);
            Integer rightInt = Integer.parseInt(rightHandleValue);
            switch (operator) {
                case PLUS:
                    // Results use int arithmetic, so sums, differences and products past the int
                    // range wrap around instead of failing.
                    return leftInt + rightInt;
                case MINUS:
                    return leftInt - rightInt;
                case DIVIDE:
                    // Division truncates toward zero, so "7" div "2" gives 3 and "-7" div "2"
                    // gives -3. A zero right value throws ArithmeticException, which the catch
                    // below does not handle.
                    return leftInt / rightInt;
                case MULTIPLY:
                    return leftInt * rightInt;
                default: {
                    String message = String.format("Cannot apply operation '%s' to values '%s' '%s'",
                            operator.getToken(), leftHandValue, rightHandleValue);
                    throw new InvalidOperationValueException(message);
                }
            }
        }
        catch (NumberFormatException ex) {
            throw new InvalidOperationValueException(ex);
        }
    }
}
