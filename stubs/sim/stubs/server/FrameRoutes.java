/* Stand-in routes (see PixerServer for how to add one): the frame area of the Pixer server stand-in. */
package stubs.server;

public class FrameRoutes {
    static void register(PixerServer s) {
    }
}
