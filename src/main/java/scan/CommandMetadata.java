package scan;

import java.util.Map;

/** Prints what a lookup command found for one input: the input, then one "label: value" line per field. */
public final class CommandMetadata {

    void print(String input, Map<String, String> fields) {
        System.out.println(input);
        fields.forEach((label, value) -> System.out.println("  " + label + ": " + value));
    }
}
