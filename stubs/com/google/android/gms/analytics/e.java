// Stand-in for the analytics SDK's event hit builder (no analytics server here): b sets the category,
// a(String) the action, a() builds the hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {
    private final Map<String, String> hit = new HashMap<>();

    public e() {
        hit.put("&t", "event");
    }

    public void b(String category) {
        hit.put("&ec", category);
    }

    public void a(String action) {
        hit.put("&ea", action);
    }

    public Map<String, String> a() {
        return new HashMap<>(hit);
    }
}
