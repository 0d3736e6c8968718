/*
 * Declares an empty final class with no fields, methods or state.
 */
package talvator.belsaren;

public final class DebugSettings {}
