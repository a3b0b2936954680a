package belrarix.zigbee.evaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Object containing the result and errors compiling the expression.
 */
public class ParseResult {

    private final boolean result;
    private final boolean hasError;
    private final List<Throwable> errors;

    protected ParseResult(Boolean result) {
        this(result, false);
    }

    /**
     * An error result keeps its throwable. getErrors returns the same live list, not a copy.
     */
    protected ParseResult(Throwable error) {
        this(Boolean.FALSE, true);
        addErrors(error);
    }

    protected ParseResult(Boolean result, boolean hasError) {
        // An error always forces the result to false, whatever was passed in. The result operand
        // is not unboxed in that case.
        this.result = hasError ? false : result;
        this.hasError = hasError;
        errors = new ArrayList<>();
    }

    /**
     * Gets the evaluation result of the present if expression.
     *
     * @return - false if no result exists.
     */
    public boolean getEvaluationResult() {
        return result;
    }

    public boolean hasError() {
        return hasError;
    }

    void addErrors(Throwable error) {
        Objects.requireNonNull(error);
        errors.add(error);
    }

    public Collection<Throwable> getErrors() {
        return errors;
    }

}
