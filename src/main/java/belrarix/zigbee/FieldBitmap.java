/*
 * Indexes bitmap elements by name, keeping their input order, and tests one element against a
 * field value by masking and shifting.
 */
package belrarix.zigbee;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FieldBitmap {

    // Data structures
    private final Map<String, BitmapElement> bitmapElementMap;

    private static final int TRUE_VALUE = 1;
    private static final int FALSE_VALUE = 0;

    public FieldBitmap(List<BitmapElement> bitmapElements) {
        // A later element with the same name replaces the earlier entry but keeps the first one's
        // position in the order.
        Map<String, BitmapElement> bitmapElementMap = new LinkedHashMap<>();
        bitmapElements.forEach(element -> bitmapElementMap.put(element.getName(), element));
        this.bitmapElementMap = Collections.unmodifiableMap(bitmapElementMap);
    }

    public boolean contains(String bitmapElementName) {
        return this.bitmapElementMap.containsKey(bitmapElementName);
    }

    public boolean evaluate(String bitmapElementName, Integer value) {
        Objects.requireNonNull(bitmapElementName);
        Objects.requireNonNull(value);
        if(bitmapElementName.isEmpty()) {
            throw new IllegalArgumentException("Cannot Evaluate Empty Bitmap Element Name");
        }

        BitmapElement element = bitmapElementMap.get(bitmapElementName);
        int mask = element.getMask();
        int shift = element.getShiftRight().orElse(0);
        // Only a result of exactly 1 counts as true: with mask 0x06 and shift 1, value 0x02 gives
        // 1 and true, while 0x06 gives 3 and false.
        int result = (value & mask) >> shift;
        return result == TRUE_VALUE;
    }

    public Collection<BitmapElement> getBitmapElements() {
        return bitmapElementMap.values();
    }

}
