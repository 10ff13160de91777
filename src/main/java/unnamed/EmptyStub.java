package unnamed;

/**
 * Empty class.
 */

public final class EmptyStub {

}
