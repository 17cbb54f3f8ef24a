package backend;

/** Backend stand-in, ClientAccounts: the endpoints of that area. */
final class ClientAccounts {

    private ClientAccounts() {
    }

    static void register() throws Exception {
    }
}
