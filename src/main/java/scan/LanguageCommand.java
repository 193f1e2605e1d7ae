package scan;

import com.evnonex.codescanner.domain.enums.SupportedLanguage;

/** Prints the supported language ids. */
public final class LanguageCommand {

    int run() {
        System.out.println(SupportedLanguage.supportedIds());
        return 0;
    }
}
