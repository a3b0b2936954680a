package belrarix.zigbee.evaluator;

import java.util.Optional;

/**
 * Interface for the SymbolTable for looking up symbols in the text expression
 */
public interface SymbolTable {

    /**
     * @param fieldName - reference to the field to look up
     * @return An Optional with the String representation of the field's value if found in the table, or an Optional.empty if not found
     */
    Optional<String> getFieldValue(String fieldName);

    /**
     * @param fieldName - reference to the bitmap field to look up
     * @param subType - reference to the bit within the bitmap field
     * @return An Optional with the boolean representation of the bitmap
     */
    Optional<Boolean> getFieldValue(String fieldName, String subType);
}
