/*
 * Declares an empty subclass of StubProvider that inherits all of its behavior unchanged.
 */
package video.lumi.datasync.provider;

public class DismissStubProvider extends StubProvider {
}
