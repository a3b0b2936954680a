package belrarix.zigbee.evaluator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.antlr.XpathLexer;
import belrarix.zigbee.antlr.XpathParser;

/**
 * Concrete Implementation of the XPathEvaluator Strategy.
 */
public class XPathEvaluatorWrapper implements XPathEvaluator {

    private final PresentIfEvaluator delegate;
    private final Logger LOG = LoggerFactory.getLogger(XPathEvaluatorWrapper.class);

    /**
     * Wrapper class for the PresentIfEvaluator.
     *
     * @param delegate Class that contains all methods in parsing the expression.
     */
    public XPathEvaluatorWrapper(PresentIfEvaluator delegate) {
        this.delegate = delegate;
    }

    @Override
    public ParseResult evaluate(String input) {
        // A null input throws immediately rather than becoming an error result.
        Objects.requireNonNull(input);
        // An empty expression evaluates to true without parsing.
        if (input.isEmpty()) {
            return new ParseResult(Boolean.TRUE);
        } else {
            try {
                return delegate.visit(getParseTree(input)).getParseResult();
            } catch (IOException e) {
                LOG.error("Error while creating parse tree object", e);
                return new ParseResult(e);
            } catch (NullPointerException e) {
                LOG.error("Error while evaluating parse tree", e);
                return new ParseResult(e);
            }
        }
    }

    /**
     * Creates Parser from the input string expression.
     *
     * @param input - the PresentIf expression
     * @return XpathParser tree
     * @throws IOException if the input stream cannot be read
     */
    private ParseTree getParseTree(String input) throws IOException {
        // The text is encoded as UTF-8 and read back by CharStreams.fromStream, which decodes
        // UTF-8 by default.
        InputStream stream = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
        XpathLexer lexer = new XpathLexer(CharStreams.fromStream(stream));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        XpathParser parser = new XpathParser(tokens);
        // Parsing starts at the main rule. With ANTLR's default listeners, syntax errors go to
        // standard error and the parser recovers instead of throwing.
        return parser.main();
    }

}
