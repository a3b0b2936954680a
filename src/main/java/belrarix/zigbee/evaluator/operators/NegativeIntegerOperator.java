/*
 * Represents the unary operator under the UNARY token; it holds no arithmetic, and applyOperation
 * always throws the unchecked UnsupportedOperationException.
 */
package belrarix.zigbee.evaluator.operators;

import belrarix.zigbee.exception.InvalidOperationValueException;

public class NegativeIntegerOperator extends Operator {

    protected NegativeIntegerOperator() {
        super(OperatorEnum.UNARY_OPERATOR);
    }

    @Override
    public Object applyOperation(String leftHandValue, String rightHandleValue) throws InvalidOperationValueException {
        throw new UnsupportedOperationException("Operation Not Supported");
    }
}
