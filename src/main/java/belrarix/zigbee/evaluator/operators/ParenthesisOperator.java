/*
 * Wraps the left and right parenthesis tokens; applying it ignores both operands and returns null,
 * so it carries only its enum value.
 */
package belrarix.zigbee.evaluator.operators;

import belrarix.zigbee.exception.InvalidOperationValueException;

public class ParenthesisOperator extends Operator<Object> {

    protected ParenthesisOperator(OperatorEnum operator) {
        super(operator);
    }

    @Override
    public Object applyOperation(String leftHandValue, String rightHandleValue) throws InvalidOperationValueException {
        return null;
    }
}
