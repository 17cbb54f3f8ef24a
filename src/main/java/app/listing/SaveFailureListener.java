package app.listing;

public class SaveFailureListener implements b.e.a.b.m.d_2 {
    public final LeadSaveContext cx;

    public SaveFailureListener(LeadSaveContext cx) {
        this.cx = cx;
    }

    @Override
    public void a(Exception ex) {
        // Any failure hands the unchanged lead to the callback; the exception itself is not passed
        // on.
        cx.callback.onResult(cx.lead);
    }
}
