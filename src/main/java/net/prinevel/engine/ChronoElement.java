package net.prinevel.engine;

/**
 * <p>An element of a chronological value, which can be a key in a map of parsed values. </p>
 *
 * @param <V> value type
 */
public interface ChronoElement<V> {

    /** The name of this element. */
    String name();

}
