// Stand-in for Realm's model base class: a field of a row is read by its name.
package io.realm;

import java.lang.reflect.Field;

public abstract class RealmObject {

    Object get(String field) {
        try {
            Field declared = getClass().getDeclaredField(field);
            declared.setAccessible(true);
            return declared.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + field, e);
        }
    }
}
