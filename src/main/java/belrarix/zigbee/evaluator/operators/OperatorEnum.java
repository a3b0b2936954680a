/*
 * Lists each operator with its source token and maps tokens back to constants through a static
 * lookup built once from values().
 */
package belrarix.zigbee.evaluator.operators;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public enum OperatorEnum {
    LEFT_PAREN("("),
    RIGHT_PAREN(")"),
    PLUS("+"),
    MINUS("-"),
    DIVIDE("div"),
    MULTIPLY("*"),
    GREATER_THAN(">"),
    GREATER_THAN_EQUAL(">="),
    LESS_THAN("<"),
    LESS_THAN_EQUAL("<="),
    EQUAL("="),
    NOT_EQUAL("!="),
    AND("and"),
    OR("or"),
    UNARY_OPERATOR("UNARY");

    private String token;
    private static final Map<String, OperatorEnum>  operatorMap;

    static {
        operatorMap = new HashMap<>(OperatorEnum.values().length);
        for (OperatorEnum operatorEnum: values()) {
            // Keys are the exact tokens, so lookup is case-sensitive: "and" resolves to AND, but
            // "AND" gives an empty Optional. A duplicated token would overwrite the earlier
            // constant.
            operatorMap.put(operatorEnum.getToken(), operatorEnum);
        }
    }

    OperatorEnum(String token) {
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public static Optional<OperatorEnum> getInstance(String operator) {
        return Optional.ofNullable(operatorMap.get(operator));
    }
}
