package b.e.b.o;

/** Base type of a registered library entry. */
public abstract class e {}
