/* Stand-in routes (see PixerServer for how to add one): the upload area of the Pixer server stand-in. */
package stubs.server;

public class UploadRoutes {
    static void register(PixerServer s) {
    }
}
