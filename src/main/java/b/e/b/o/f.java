package b.e.b.o;

/**
 * Marker interface with no members; c_2 implements it.
 */
public interface f {}
