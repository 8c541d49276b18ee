package adjust;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdjustEventTokens {
    // Event name -> the event token made for it on the Adjust dashboard.
    // Placeholders: replace them with the app's own tokens.
    public static final Map<String, String> configuredTokens;

    static {
        Map<String, String> tokens = new HashMap<>();
        tokens.put("register", "reg001");
        tokens.put("login", "log001");
        tokens.put("purchase", "pur001");
        tokens.put("first_deposit", "dep001");
        configuredTokens = Collections.unmodifiableMap(tokens);
    }

    private AdjustEventTokens() {
    }
}
