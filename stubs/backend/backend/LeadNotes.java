package backend;

/** Backend stand-in, LeadNotes: the endpoints of that area. */
final class LeadNotes {

    private LeadNotes() {
    }

    static void register() throws Exception {
    }
}
