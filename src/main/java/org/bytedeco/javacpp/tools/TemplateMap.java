package org.bytedeco.javacpp.tools;

import java.util.LinkedHashMap;

class TemplateMap extends LinkedHashMap<String, Type> {

    Type type = null;
    Declarator declarator = null;
    TemplateMap parent = null;
    boolean variadic = false;

    TemplateMap(TemplateMap parent) {
        this.parent = parent;
    }

    String getName() {
        // The type's name takes precedence over the declarator's; null if neither is set.
        return type != null ? type.cppName : declarator != null ? declarator.cppName : null;
    }

    /** True if there are parameters but none of them has a type assigned. */
    boolean empty() {
        for (Type t : values()) {
            if (t != null) return false;
        }
        // With no parameters, empty() is false while full() is true.
        return !isEmpty();
    }

    /** True if every parameter has a type assigned. */
    boolean full() {
        for (Type t : values()) {
            if (t == null) return false;
        }
        return true;
    }

    /** Looks the name up here first, then in the enclosing maps. */
    Type get(String name) {
        // A parameter listed here with no type assigned also falls through to the enclosing maps.
        Type t = super.get(name);
        if (t == null && parent != null) {
            return parent.get(name);
        } else {
            return t;
        }
    }

}
