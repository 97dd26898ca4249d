package net.prinevel.format.expert;

import net.prinevel.engine.ChronoElement;

/**
 * <p>Thrown when one element is parsed twice with different values. </p>
 */
class AmbivalentValueException
    extends RuntimeException {

    private static final long serialVersionUID = 1L;

    AmbivalentValueException(ChronoElement<?> element) {
        super("Different values parsed for the element " + element.name());
    }

}
