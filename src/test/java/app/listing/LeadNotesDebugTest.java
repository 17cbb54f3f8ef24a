package app.listing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.welvozo.android.LeadManageActivity;
import com.welvozo.android.SessionSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeadNotesDebugTest {
    @Test
    public void debug() throws Exception {
        Backend.start();
        SessionSeed.logIn("agent1", 3600);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadManageActivity.class)
                .putExtra("leadId", "1").putExtra("currentTab", 1);
        LeadManageActivity activity = Robolectric.buildActivity(LeadManageActivity.class, intent).setup().get();
        Backend.await(() -> shadowOf(Looper.getMainLooper()).idle(), () -> activity.hasLead);
        System.err.println("DBG hasLead=" + activity.hasLead + " log=" + Backend.log);
        LeadDetailFragment d = (LeadDetailFragment) activity.pagerAdapter.getRegisteredFragment(0);
        System.err.println("DBG detail state=" + d.currentState + " lead=" + d.lead + " listener=" + d.listener);
    }
}
