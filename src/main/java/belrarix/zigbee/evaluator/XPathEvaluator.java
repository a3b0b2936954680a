package belrarix.zigbee.evaluator;

/**
 * The XpathEvaluator strategy used to evaluate a PresentIf XPath conditional expression.
 */
public interface XPathEvaluator {

    /**
     * Evaluates a PresentIf XPath expression.
     *
     * @param input - the XPath expression represented as a String.
     * @return the ParseResult object storing the evaluation results.
     */
    ParseResult evaluate(String input);
}
