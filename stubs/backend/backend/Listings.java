package backend;

/** Backend stand-in, listings: the endpoints of that area. */
final class Listings {

    private Listings() {
    }

    static void register() throws Exception {
    }
}
