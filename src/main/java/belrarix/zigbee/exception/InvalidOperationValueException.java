/*
 * Checked exception for an operator that cannot be applied to a pair of values. Besides the usual
 * message and cause constructors, two constructors build their message from the operator and both
 * operand strings through one shared static formatter.
 */
package belrarix.zigbee.exception;

import belrarix.zigbee.evaluator.operators.OperatorEnum;

public class InvalidOperationValueException extends Exception
{
    public InvalidOperationValueException()
    {
    }

    public InvalidOperationValueException(final String message)
    {
        super(message);
    }

    public InvalidOperationValueException(final Throwable throwable)
    {
        super(throwable);
    }

    public InvalidOperationValueException(final String message, final Throwable ex)
    {
        super(message, ex);
    }

    /**
     * The message names the operator through its toString, then quotes both operands; left value 5
     * and right value abc give "... to left value '5' and right value 'abc'".
     */
    public InvalidOperationValueException(final OperatorEnum operator, final String leftHandValue, final String rightHandValue)
    {
        super(getMessage(operator, leftHandValue, rightHandValue));

    }

    public InvalidOperationValueException(final OperatorEnum operator, final String leftHandValue, final String rightHandleValue, final Throwable ex)
    {
        super(getMessage(operator, leftHandValue, rightHandleValue), ex);
    }

    /**
     * Static because it runs inside the super(...) call, before the instance exists; String.format
     * prints a null operand or operator as the text null.
     */
    private static String getMessage(final OperatorEnum operator, final String leftHandValue, final String rightHandValue)
    {
        return String.format("Failed to apply operator '%s' to left value '%s' and right value '%s'", operator, leftHandValue, rightHandValue);
    }
}
