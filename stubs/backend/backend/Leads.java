package backend;

/** Backend stand-in, leads: the endpoints of that area. */
final class Leads {

    private Leads() {
    }

    static void register() throws Exception {
    }
}
