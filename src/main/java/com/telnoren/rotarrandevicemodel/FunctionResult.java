package com.telnoren.rotarrandevicemodel;

import com.telnoren.dialogues.DialogueRecord;
import com.telnoren.rotarrandevicemodel.zigbee.ComputationResultEnum;

import java.util.Objects;
import java.util.Optional;

/**
 * The FunctionResult object provides a generic container for the parameters, result and DialogueRecord of a function.
 * N.B. Thread safety in the FunctionResult is not completely satisfied. If multiple threads are working with the same FunctionResult they will all need to block on the Function execution.
 *
 */
public class FunctionResult<T extends DialogueRecord> {

    /**
     * Set once and never changed; the object constructor rejects null here, the deprecated one
     * does not.
     */
    public final String cachedResult;
    public final String functionParameters;
    private final Object functionParameterObject;
    private Object functionResultObject;
    /**
     * Starts as "" in both constructors and the setter rejects null, so the getter never returns
     * null.
     */
    private volatile String functionResult;

    /**
     * The dialogueRecord built by the function, if any.
     */
    public T dialogueRecord;
    /**
     * No method clears this flag, so once setErrorResult has run it stays true.
     */
    private volatile boolean hasError;
    private volatile ComputationResultEnum errorResult;

    /**
     * This constructor should no longer be used.
     * @param cachedResult
     * @param functionParameters
     */
    @Deprecated
    public FunctionResult( String cachedResult, String functionParameters ) {

        this.cachedResult = cachedResult;
        this.functionParameters = functionParameters;

        functionResult = "";
        hasError = false;
        // The deprecated path carries only String parameters, so both getFunctionParameterObject
        // methods return empty.
        functionParameterObject = null;
    }

    public FunctionResult( String cachedResult, Object functionParameterObject ) {
        Objects.requireNonNull(cachedResult);
        Objects.requireNonNull(functionParameterObject);

        this.cachedResult = cachedResult;
        // Results built from an object carry no String parameters; this is "" rather than null.
        this.functionParameters = "";
        this.functionParameterObject = functionParameterObject;

        functionResult = "";
        hasError = false;
    }

    /**
     * @return the functionResult String, may return empty String ( "" ), never null
     */
    public String getFunctionResultString() {
        return functionResult;
    }

    public void setFunctionResultString( String functionResult ) {
        Objects.requireNonNull( functionResult, "Cannot Have Null Function Result" );
        this.functionResult = functionResult;
    }

    /**
     * @return true if function set a non null errorResult via setErrorResult, false otherwise
     */
    public boolean hasError() {
        return hasError;
    }

    public void setErrorResult( ComputationResultEnum errorResult ) {
        Objects.requireNonNull( errorResult );
        hasError = true;
        this.errorResult = errorResult;
    }

    /**
     * @return the ComputationResultEnum that was set by interface implementors, or null if no such object was set
     */
    public ComputationResultEnum getErrorResult() {
        return errorResult;
    }

    /**
     *
     * @param <V> the class for which the functionParameterObject is evaluated against
     * @param clazz
     * @return Optional.empty() if the functionParameterObject is not an instance of clazz, Optional<V> functionParameterObject otherwise
     */
    public <V> Optional<V> getFunctionParameterObject( Class<V> clazz ) {
        Objects.requireNonNull( clazz );
        // isInstance is false for null, so a missing parameter object yields empty instead of
        // throwing.
        if (clazz.isInstance(functionParameterObject)) {
            return Optional.of(clazz.cast(functionParameterObject));
        } else {
            return Optional.empty();
        }
    }

    public Optional<Object> getFunctionParameterObject() {
        return Optional.ofNullable( functionParameterObject );
    }

    /**
     * At the current time this method is not thread safe. Manual concurrency control must be built into the implementation (not recommended)
     * @param functionResult
     */
    public void setFunctionResultObject( Object functionResult ) {
        // Null is accepted here and makes both getFunctionResult methods return empty.
        this.functionResultObject = functionResult;
    }

    /**
     *
     * @param <V> the class to evaluate functionResultObject
     * @param clazz
     * @return Optional.empty() if the functionResultObject is null or not a member of the class clazz
     */
    public <V> Optional<V> getFunctionResult( Class<V> clazz) {
        Objects.requireNonNull( clazz );
        if (clazz.isInstance(functionResultObject)) {
            return Optional.of(clazz.cast(functionResultObject));
        } else {
            return Optional.empty();
        }
    }
    public Optional<Object> getFunctionResult() {
        return Optional.ofNullable(functionResultObject);
    }
}
