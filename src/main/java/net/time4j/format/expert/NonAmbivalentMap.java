package net.time4j.format.expert;

import java.util.HashMap;
import java.util.Map;

import net.time4j.engine.ChronoElement;

/**
 * <p>Specialized map which throws an exception if two different values are assigned to the same key. </p>
 *
 * <p>Values of type {@code null} are interpreted as irrelevant, so assigning a non-<i>null</i> value
 * will update the current new value even if the old value is <i>null</i>. But a non-<i>null</i>
 * old value cannot be replaced by a new value of type <i>null</i>. Only an identical value can
 * replace it then. </p>
 */
class NonAmbivalentMap
    extends HashMap<ChronoElement<?>, Object> {

    //~ Statische Felder/Initialisierungen --------------------------------

    private static final long serialVersionUID = 1245025551222311435L;

    //~ Konstruktoren -----------------------------------------------------

    NonAmbivalentMap(Map<ChronoElement<?>, Object> map) {
        super(map);
    }

    //~ Methoden ----------------------------------------------------------

    @Override
    public Object put(ChronoElement<?> element, Object value) {

        // The new value is stored before the check, so the map already holds it even when the
        // exception is thrown.
        Object old = super.put(element, value);

        // A null old value never conflicts, but a non-null old value conflicts with any unequal
        // value, including null. Entries with a null key are never checked.
        if (
            (element != null) && // Lenient field
            (old != null) && // Old value irrelevant
            !old.equals(value)
        ) {
            throw new AmbivalentValueException(element);
        }

        return old;

    }

}
