/*
 * Base for all operators: each one keeps its OperatorEnum, which subclasses switch on in
 * applyOperation to turn two string operands into a typed result.
 */
package belrarix.zigbee.evaluator.operators;

import belrarix.zigbee.exception.InvalidOperationValueException;

public abstract class Operator<T> {
    protected final OperatorEnum operator;

    protected Operator(OperatorEnum operator) {
        this.operator = operator;
    }

    public OperatorEnum getOperator() {
        return operator;
    }

    public abstract T applyOperation(String leftHandValue, String rightHandValue) throws InvalidOperationValueException;
}
