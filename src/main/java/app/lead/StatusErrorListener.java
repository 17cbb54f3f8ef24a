package app.lead;

import b.a.b.q;
import b.a.b.u;

/**
 * Every request error ends in state 2 with the empty view shown.
 */
class StatusErrorListener implements q.a_2 {

  private final ArchiveStatusDialog fragment;

  StatusErrorListener(ArchiveStatusDialog inFragment) {
    fragment = inFragment;
  }

  @Override
  public void a(u error) {
    fragment.state = 2;
    fragment.showEmptyState();
  }
}
