package backend;

/** Backend stand-in, prelistings: the endpoints of that area. */
final class PreListings {

    private PreListings() {
    }

    static void register() throws Exception {
    }
}
