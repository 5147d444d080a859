// Stand-in for Realm Java: the fields a migration has declared for one model class.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {
    final String className;
    final Map<String, Class<?>> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        // Existing names are overwritten here; Realm throws.
        fields.put(fieldName, fieldType);
        return this;
    }
}
