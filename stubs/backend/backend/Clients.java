package backend;

/** Backend stand-in, clients: the endpoints of that area. */
final class Clients {

    private Clients() {
    }

    static void register() throws Exception {
    }
}
