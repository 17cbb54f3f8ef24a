/*
 * Loads one pre-listing through a PreListingManager tagged with this fragment and draws it in
 * showListing. viewState is saved in the instance bundle, and on resume it decides whether to
 * redraw, show empty, show refresh or load again. Archive, ignore and reply each set a code in the
 * shared workflow fragment's requestState before sending, and their listeners are built on that
 * workflow. onResume re-reads the workflow, so a pending action keeps the buttons disabled and a
 * finished one closes the screen with a result code and the listing id. Confirm dialogs are found
 * by tag and rewired in onCreate.
 */
package app.listing;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AuthorizedJsonRequest;
import app.common.EmptyMarker;
import app.common.ErrorHandler;
import app.common.MessageDialogFragment;
import app.common.RecyclerItemClickSupport;
import app.common.RequestManager;
import app.listing.prelisting.PreListing;
import app.listing.prelisting.PreListingManager;
import app.listing.prelisting.RemotePhotoAdapter;
import app.listing.upload.PreListingArchiveErrorListener;
import app.listing.upload.PreListingArchiveListener;
import app.listing.upload.PreListingIgnoreErrorListener;
import app.listing.upload.PreListingIgnoreListener;
import app.listing.upload.PreListingWorkflowFragment;
import app.listing.upload.PreListingReplyErrorListener;
import app.listing.upload.PreListingReplyListener;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.welvozo.android.PhotoDetailActivity;
import com.homeonthephone.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one pre-listing and lets the user archive their own listing, or reply to or ignore someone
 * else's. Action requests record their progress in the workflow fragment looked up by tag, so
 * every new instance of this fragment reads that state back instead of keeping its own.
 */
public class PreListingViewFragment extends Fragment
    implements PreListingWorkflowFragment.ViewCallback, EmptyMarker {
  /**
   * Tags under which each dialog is shown and found again after recreation; each must be distinct.
   */
  public static final String TAG_REPLY_DIALOG = "replyToPreListingDialog";
  public static final String TAG_ARCHIVE_DIALOG = "archivePreListingDialog";
  public static final String TAG_IGNORE_DIALOG = "ignorePreListingDialog";

  /**
   * Obtained under the fixed tag WF_PreListingView in onCreate and removed only when the screen
   * finishes, so successive instances of this fragment share it.
   */
  public PreListingWorkflowFragment workflow;
  /**
   * One of the ViewState codes. It starts at LOADING, so a new instance loads on its first resume.
   */
  public int viewState = ViewState.LOADING;
  /**
   * Read by showListing, finishWithReply and finishWithResult, which all dereference it, so it
   * must be set before any of them runs. Restored from the bundle after recreation.
   */
  public PreListing listing;
  /**
   * The same list object is given to imageAdapter and to the photo viewer intent.
   */
  public ArrayList<String> imageUrls;
  public RemotePhotoAdapter imageAdapter;
  /**
   * Built in onActivityCreated with the session credentials and this fragment as request tag; used
   * only for loading the listing.
   */
  public PreListingManager manager;
  public ErrorHandler errorPresenter;
  public FragmentManager fragmentManager;
  public String listingId;
  public PreListingCallbacks callbacks;

  public JSONObject listingJson = null;
  public JSONArray photoFiles = null;

  /**
   * Activity-wide bar found in onActivityCreated and used only to show action progress.
   */
  public ProgressBar loadingBar;
  public View progressContainer;
  public View contentContainer;
  public ProgressBar contentProgressBar;
  public TextView addressView;
  public TextView address2View;
  public TextView priceView;
  public TextView importDateView;
  public TextView bedBathView;
  public TextView yearBuiltView;
  public TextView squareFeetView;
  public Button refreshButton;
  public TextView remarksView;
  public TextView agentNameView;
  public ImageView replyIcon;
  public TextView replyLabel;
  public Button archiveButton;
  public Button replyButton;
  public Button ignoreButton;
  public TextView emptyView;

  public RecyclerView imageList;

  /**
   * Sets workflow.state to 2 before sending, so a restart while the request is pending shows
   * action progress again. The request is posted only when both userId and authToken are
   * non-empty.
   */
  public DialogInterface.OnClickListener archiveListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          showActionProgress();
          String targetId = listing.listingId;
          workflow.requestState = 2;
          // workflow.params, not this fragment's manager field, supplies the credentials and tag,
          // so the action is tied to the workflow.
          PreListingManager actionManager = workflow.params;
          // Both listeners are built on workflow rather than on this fragment, so they outlive
          // this instance.
          PreListingArchiveListener responseListener = new PreListingArchiveListener(workflow);
          PreListingArchiveErrorListener errorListener = new PreListingArchiveErrorListener(workflow);
          // A null or empty userId or authToken sends nothing. The error listener is called at
          // once with an AuthFailureError, so the workflow sees a failure just as for a rejected
          // request.
          if (actionManager.userId != null && !actionManager.userId.equals("")) {
            if (actionManager.authToken != null && !actionManager.authToken.equals("")) {
              JSONObject body = new JSONObject();
              try {
                body.put("listing", targetId);
                body.put("action", "archive");
              } catch (JSONException e) {
              }
              AuthorizedJsonRequest request =
                  new AuthorizedJsonRequest(
                      Request.Method.POST,
                      "https://api.example/prelisting/action",
                      body,
                      responseListener,
                      errorListener);
              request.userId = actionManager.userId;
              request.authToken = actionManager.authToken;
              // The tag decides which cancelAll call can drop this request.
              request.setTag(actionManager.tag);
              RequestManager.getInstance().add(request);
            } else errorListener.onErrorResponse(new AuthFailureError());
          } else errorListener.onErrorResponse(new AuthFailureError());
        }
      };
  /**
   * Cancelling needs no work beyond the dialog closing.
   */
  public DialogInterface.OnClickListener archiveCancelListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {}
      };
  /**
   * Same flow as archiveListener, except that PreListingManager.ignoreListing builds and sends the
   * request.
   */
  public DialogInterface.OnClickListener ignoreListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
          showActionProgress();
          String targetId = listing.listingId;
          // 3 marks an ignore in flight, in the same way as archive's 2.
          workflow.requestState = 3;
          // ignoreListing takes the success listener, then the error listener, then the target id.
          workflow.params.ignoreListing(
              new PreListingIgnoreListener(workflow), new PreListingIgnoreErrorListener(workflow), targetId);
        }
      };
  public DialogInterface.OnClickListener ignoreCancelListener =
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {}
      };

  // Fragment Lifecycle

  @Override
  public void onResume() {
    // Redraws from the saved viewState: READY, NOT_FOUND and ERROR redraw their panels, and
    // LOADING or any other value starts a fresh load.
    super.onResume();
    // The cast throws unless this object implements PreListingCallbacks. It must be set before the
    // switch because loadListing calls callbacks.onLoadingStarted.
    callbacks = (PreListingCallbacks) getActivity();

    switch (viewState) {
      case ViewState.READY:
        showListing();
        break;
      case ViewState.NOT_FOUND:
        showEmpty();
        break;
      case ViewState.ERROR:
        showRefresh();
        break;
      default:
        {
          // false: this load does not come from the retry button.
          loadListing(false);
          break;
        }
    }

    // Re-registers each time, so results of a pending action reach the current instance.
    workflow.viewCallback = this;
    // Any state other than -1 means an action is still pending, so the buttons stay disabled.
    // Otherwise a finished action in replyState closes the screen: 2 or 3 removes the listing and
    // 4 returns the reply id.
    if (workflow.requestState != -1) {
      showActionProgress();
    } else {
      // Read only when no request is pending. For example, requestState -1 with replyState 4
      // closes the screen with RESULT_REPLY (100) and workflow.replyId, and other replyState
      // values leave it open.
      switch (workflow.replyState) {
        case 2:
        case 3:
          finishWithResult(ChildCallbacks.RESULT_REMOVE);
          break;
        case 4:
          finishWithReply(ChildCallbacks.RESULT_REPLY, workflow.replyId);
          break;
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Shows both network and server errors for this screen through the activity.
    errorPresenter = new ErrorHandler(getActivity());
    // Looked up in the activity's views, not this fragment's layout, so the host layout must
    // contain main_progressbar.
    loadingBar = (ProgressBar) getActivity().findViewById(R.id.main_progressbar);

    // Either credential may be absent from the session map, in which case get returns null and
    // actions fail at once with AuthFailureError.
    Map<String, String> accountInfo = com.welvozo.android.AppUtils.getSessionManager().getSessionData();
    // The manager is tagged with this fragment, so RequestManager.cancelAll(this) in onPause() drops its
    // pending loads.
    PreListingManager listingManager = new PreListingManager();
    listingManager.userId = accountInfo.get("userId");
    listingManager.authToken = accountInfo.get("authToken");
    listingManager.tag = this;
    manager = listingManager;

    ArrayList<String> imageUrls = null;
    // A restored instance takes viewState, listing and photo list from the keys written in
    // onSaveInstanceState(Bundle). A new one starts with an empty list.
    if (savedInstanceState != null) {
      // getInt returns 0 for a missing key. 0 is not a ViewState code, so the next resume loads
      // again.
      viewState = savedInstanceState.getInt(SAVED_STATE);
      listing = savedInstanceState.getParcelable(SAVED_LISTING);
      imageUrls = savedInstanceState.getStringArrayList(SAVED_IMAGE_LIST);
    } else {
      imageUrls = new ArrayList<String>();
    }

    // The adapter and the photo click handler share this one list. Appending to imageUrls and
    // notifying the adapter is enough to show new photos.
    this.imageUrls = imageUrls;
    imageAdapter = new RemotePhotoAdapter(getActivity(), imageUrls);
    // imageList must already be bound from the layout when this runs.
    imageList.setAdapter(imageAdapter);
    RecyclerItemClickSupport.obtain(imageList).itemClickListener =
        new RecyclerItemClickSupport.ItemClickListener() {
          @Override
          public void onItemClick(RecyclerView recyclerView, int position, View v) {
            // The viewer gets the full URL list and the tapped position, so it opens on that photo
            // and can page through the rest.
            Intent photoIntent = new Intent(PreListingViewFragment.this.getActivity(), PhotoDetailActivity.class);
            photoIntent.putExtra("photoType", "preListing");
            // An ArrayList is Serializable, so this resolves to the Serializable extra overload.
            photoIntent.putExtra("imageList", PreListingViewFragment.this.imageUrls);
            photoIntent.putExtra("currentItem", position);
            // Scales the detail screen up from the tapped thumbnail, starting at its top-left
            // corner with its full width and height.
            ActivityOptions options =
                ActivityOptions.makeScaleUpAnimation(
                    v, 0, 0, v.getWidth(), v.getHeight());
            PreListingViewFragment.this.startActivity(photoIntent, options.toBundle());
          }
        };
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // The manager this fragment is attached to, so the workflow and the dialogs live beside this
    // fragment rather than inside it.
    fragmentManager = getFragmentManager();
    workflow = PreListingWorkflowFragment.obtain(fragmentManager, "WF_PreListingView");
    // getArguments() must be non-null. A missing listing key leaves listingId null, and that null
    // is then sent to the server.
    listingId = getArguments().getString("listing");

    // A dialog found by tag may have been shown by an earlier instance of this fragment. Its
    // listeners are pointed at this instance so confirming acts on the current workflow.
    MessageDialogFragment archiveFragment =
        (MessageDialogFragment) fragmentManager.findFragmentByTag(TAG_ARCHIVE_DIALOG);
    if (archiveFragment != null) {
      archiveFragment.positiveListener = archiveListener;
      archiveFragment.negativeListener = archiveCancelListener;
    }
    MessageDialogFragment ignoreFragment =
        (MessageDialogFragment) fragmentManager.findFragmentByTag(TAG_IGNORE_DIALOG);
    if (ignoreFragment != null) {
      ignoreFragment.positiveListener = ignoreListener;
      ignoreFragment.negativeListener = ignoreCancelListener;
    }
    ReplyDialog replyFragment =
        (ReplyDialog) fragmentManager.findFragmentByTag(TAG_REPLY_DIALOG);
    // The reply dialog also needs this fragment as callbacks so it can disable the buttons when OK
    // is pressed.
    if (replyFragment != null) {
      replyFragment.callbacks = this;
      replyFragment.workflow = workflow;
      replyFragment.listingId = listingId;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only requests tagged with this fragment are cancelled here. Action requests keep the
    // workflow state, so the next restart can show progress again.
    RequestManager.getInstance().cancelAll(this);
    // The buttons are re-enabled because the restart path disables them again while workflow.state
    // is not -1.
    if (workflow.requestState != -1) {
      hideActionProgress();
    }
    // Cleared so load callbacks cannot reach the activity after pause; onResume sets it again.
    callbacks = null;
    // The workflow goes through a transaction only when the screen is finishing, as in
    // finishWithResult and finishWithReply.
    if (getActivity() != null && getActivity().isFinishing()) {
      FragmentTransaction txn = fragmentManager.beginTransaction();
      txn.remove(workflow);
      txn.commit();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_prelisting_view, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Binds the views every later step uses. The lifecycle runs this before onActivityCreated,
    // which attaches the adapter to imageList.
    progressContainer = view.findViewById(R.id.progressContainer);
    contentContainer = view.findViewById(R.id.contentContainer);
    contentProgressBar = (ProgressBar) view.findViewById(R.id.content_progressbar);
    TextView mlsIdView = (TextView) view.findViewById(R.id.listing_id);
    addressView = (TextView) view.findViewById(R.id.listing_address);
    address2View = (TextView) view.findViewById(R.id.listing_address_2);
    importDateView = (TextView) view.findViewById(R.id.listing_import_date);
    priceView = (TextView) view.findViewById(R.id.listing_price);
    bedBathView = (TextView) view.findViewById(R.id.listing_bed_bath);
    yearBuiltView = (TextView) view.findViewById(R.id.listing_year_built);
    squareFeetView = (TextView) view.findViewById(R.id.listing_square_feet);
    remarksView = (TextView) view.findViewById(R.id.listing_remarks);
    agentNameView = (TextView) view.findViewById(R.id.listing_agent_name);
    archiveButton = (Button) view.findViewById(R.id.listing_archive_button);
    replyButton = (Button) view.findViewById(R.id.listing_reply_button);
    ignoreButton = (Button) view.findViewById(R.id.listing_ignore_button);
    refreshButton = (Button) view.findViewById(R.id.refresh_button);
    replyIcon = (ImageView) view.findViewById(R.id.listing_reply_icon);
    replyLabel = (TextView) view.findViewById(R.id.listing_reply);
    imageList = (RecyclerView) view.findViewById(R.id.image_list);
    // The photo list does not take part in nested scrolling with its parent.
    imageList.setNestedScrollingEnabled(false);
    emptyView = (TextView) view.findViewById(R.id.content_empty);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Paired with the reads in onActivityCreated(Bundle). The listing is written even when it is still null before
    // the first load.
    outState.putInt(SAVED_STATE, viewState);
    outState.putParcelable(SAVED_LISTING, listing);
    outState.putStringArrayList(SAVED_IMAGE_LIST, imageUrls);
  }

  // Callbacks

  public final void loadListing(boolean refreshing) {
    // viewState is set to LOADING first, so a restart before the response arrives loads again.
    // refreshing is true only from the retry button.
    progressContainer.setVisibility(View.VISIBLE);
    viewState = ViewState.LOADING;
    callbacks.onLoadingStarted(refreshing);
    // On failure PreListingErrorListener sets ERROR and shows refresh. This call only starts the
    // request.
    manager.loadReplies(
        new PreListingResponseListener(this),
        new PreListingErrorListener(this),
        listingId);
  }

  /**
   * Sends the listing id and reply id back in the intent the screen was started with. The listing
   * must already be loaded.
   */
  public final void finishWithReply(int result, int replyId) {
    // The workflow is removed before finishing, because otherwise it outlives this screen under
    // its fixed tag.
    FragmentTransaction txn = fragmentManager.beginTransaction();
    txn.remove(workflow);
    txn.commit();

    // The starting intent is reused as the result data, so its other extras go back to the caller
    // as well.
    Intent data = getActivity().getIntent();
    data.putExtra("listing", listing.listingId);
    data.putExtra("replyId", replyId);
    getActivity().setResult(result, data);
    getActivity().finish();
  }

  /**
   * Called through the workflow when an archive fails: the buttons come back and the presenter
   * shows the server error code.
   */
  public void onArchiveError(int errorCode, String message) {
    hideActionProgress();
    errorPresenter.handleServerError(errorCode);
  }

  /**
   * Same as finishWithReply without a reply id. The response listener uses it when a listing is no
   * longer active.
   */
  public final void finishWithResult(int result) {
    FragmentTransaction txn = fragmentManager.beginTransaction();
    txn.remove(workflow);
    txn.commit();

    Intent data = getActivity().getIntent();
    data.putExtra("listing", listing.listingId);
    getActivity().setResult(result, data);
    getActivity().finish();
  }

  /**
   * Handles a failed ignore the same way as onArchiveError.
   */
  public void onIgnoreError(int errorCode, String message) {
    hideActionProgress();
    errorPresenter.handleServerError(errorCode);
  }

  /**
   * Handles a failed reply the same way as onArchiveError.
   */
  public void onReplyError(int errorCode, String message) {
    hideActionProgress();
    errorPresenter.handleServerError(errorCode);
  }

  // Methods

  public final void hideActionProgress() {
    // Undoes showActionProgress after an action error.
    loadingBar.setVisibility(View.GONE);
    archiveButton.setEnabled(true);
    ignoreButton.setEnabled(true);
    replyButton.setEnabled(true);
  }

  /**
   * Acts only when the bar is visible; repeated calls leave it gone.
   */
  public final void hideContentProgress() {
    if (contentProgressBar.getVisibility() == View.VISIBLE) {
      contentProgressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Own listings (ownListing == 1) show the street address and the archive button. Others show the
   * agent name, plus either the replied marker or the reply and ignore buttons.
   */
  public final void showListing() {
    hideContentProgress();

    if (listing.ownListing == 1) {
      addressView.setText(listing.address);
      addressView.setVisibility(View.VISIBLE);
    } else {
      agentNameView.setText(String.format(getString(R.string.listing_agent_name), listing.agentName));
      agentNameView.setVisibility(View.VISIBLE);
    }
    // City, state, zip and price show for every listing, whether it is the user's own or not.
    address2View.setText(listing.cityStateZip);
    priceView.setText(listing.price);

    // falls back to the raw value when it cannot be parsed
    Date imported;
    String importDateText = listing.importDate;
    try {
      // When parsing fails, importDate stays the raw text set above.
      imported = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())).parse(listing.importDate);
    } catch (ParseException e) {
      imported = null;
    }

    if (imported != null) {
      SimpleDateFormat format;
      // Dates before the value from com.welvozo.android.AppUtils.startOfYear() show the year, for example 3/7/2021 rather than
      // Mar 7.
      if (imported.before(com.welvozo.android.AppUtils.startOfYear())) {
        format = new SimpleDateFormat("M/d/yyyy", Locale.getDefault());
      } else {
        format = new SimpleDateFormat("MMM d", Locale.getDefault());
      }
      // Example: an import on 7 March of an earlier year prints 3/7/2021, and one from this year
      // prints Mar 7.
      importDateText = format.format(imported);
    }
    importDateView.setText(String.format(getString(R.string.listing_added_on), importDateText));

    // bedrooms and bathrooms fill the two placeholders of listing_bed_bath in that order.
    bedBathView.setText(String.format(
        getString(R.string.listing_bed_bath), listing.bedrooms, listing.bathrooms));
    yearBuiltView.setText(String.format(
        getString(R.string.listing_year_built), listing.yearBuilt));
    // The count picks the plural form and is also the format argument.
    squareFeetView.setText(getResources().getQuantityString(
        R.plurals.listing_square_feet, listing.squareFeet, listing.squareFeet));
    // Remarks stay hidden when empty. listing.remarks must not be null.
    if (!listing.remarks.equals("")) {
      remarksView.setText(listing.remarks);
      remarksView.setVisibility(View.VISIBLE);
    }
    if (listing.ownListing == 1) {
      archiveButton.setVisibility(View.VISIBLE);
      archiveButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Reuses a dialog already under the tag. A new one gets the message and both
              // listeners; a found one had its listeners rewired in onCreate.
              MessageDialogFragment c =
                  (MessageDialogFragment) fragmentManager
                      .findFragmentByTag(TAG_ARCHIVE_DIALOG);
              if (c == null) {
                c = new MessageDialogFragment();
                c.message = getString(R.string.pre_listing_archive_confirm);
                c.positiveListener = archiveListener;
                c.negativeListener = archiveCancelListener;
              }

              c.show(fragmentManager, PreListingViewFragment.TAG_ARCHIVE_DIALOG);
            }
          });
    } else {
      // A non-zero replyId means a reply was already sent, so the marker replaces the reply and
      // ignore buttons.
      if (listing.replyId != 0) {
        replyIcon.setVisibility(View.VISIBLE);
        replyLabel.setVisibility(View.VISIBLE);
      } else {
        replyButton.setVisibility(View.VISIBLE);
        replyButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                // A found reply dialog is reused so its checked options carry over.
                ReplyDialog d =
                    (ReplyDialog) fragmentManager
                        .findFragmentByTag(TAG_REPLY_DIALOG);
                if (d == null) {
                  d = new ReplyDialog();
                }

                // These are set on every tap, because a dialog found by tag may still point at an
                // earlier instance.
                d.callbacks = PreListingViewFragment.this;
                d.workflow = workflow;
                d.listingId = listing.listingId;
                d.show(fragmentManager, PreListingViewFragment.TAG_REPLY_DIALOG);
              }
            });
        // Ignore is offered only alongside reply, for listings not yet replied to.
        ignoreButton.setVisibility(View.VISIBLE);
        ignoreButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                MessageDialogFragment c =
                    (MessageDialogFragment) fragmentManager
                        .findFragmentByTag(TAG_IGNORE_DIALOG);
                if (c == null) {
                  c = new MessageDialogFragment();
                  c.message = getString(R.string.pre_listing_ignore_confirm);
                  c.positiveListener = ignoreListener;
                  c.negativeListener = ignoreCancelListener;
                }

                c.show(fragmentManager, PreListingViewFragment.TAG_IGNORE_DIALOG);
              }
            });
      }
    }

    // The content appears only after every field has been filled.
    progressContainer.setVisibility(View.GONE);
    contentContainer.setVisibility(View.VISIBLE);
  }

  public final void showActionProgress() {
    // All three buttons are disabled so a second action cannot start while one is pending.
    archiveButton.setEnabled(false);
    ignoreButton.setEnabled(false);
    replyButton.setEnabled(false);
    loadingBar.setVisibility(View.VISIBLE);
  }

  /**
   * Used for NOT_FOUND. The content container stays hidden.
   */
  public final void showEmpty() {
    hideContentProgress();
    emptyView.setVisibility(View.VISIBLE);
  }

  public final void showRefresh() {
    hideContentProgress();
    // A new listener is attached on each call, and it reloads with refreshing set to true.
    refreshButton.setOnClickListener(new RefreshClickListener(this));
    refreshButton.setVisibility(View.VISIBLE);
  }

  /**
   * Asks which contact details to share with the reply. Index 0 is phone, 1 is mobile phone and 2
   * is email, matching the request keys. All three start selected, and the listener below keeps at
   * least one selected.
   */
  public static class ReplyDialog extends DialogFragment {
    public PreListingWorkflowFragment workflow;
    public EmptyMarker callbacks;
    /**
     * Indices of the checked contact options. Because the dialog is retained, the list survives
     * recreation.
     */
    public final List<Integer> selectedOptions = new ArrayList<Integer>();
    /**
     * The array the builder reads for each row's initial check state; refreshed from
     * selectedOptions in onCreateDialog.
     */
    public final boolean[] checkedOptions = new boolean[3];
    /**
     * Set by PreListingViewFragment before showing and sent as the listing in the reply body.
     */
    public String listingId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Retaining keeps selectedOptions and the fields set by PreListingViewFragment across a
      // configuration change. onCreate therefore runs once, so the three options are seeded only
      // once.
      setRetainInstance(true);
      selectedOptions.add(0);
      selectedOptions.add(1);
      selectedOptions.add(2);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      super.onCreateDialog(savedInstanceState);
      // Rebuilt from selectedOptions each time the dialog is created, so the checkboxes match the
      // current selection.
      checkedOptions[0] = selectedOptions.contains(0);
      checkedOptions[1] = selectedOptions.contains(1);
      checkedOptions[2] = selectedOptions.contains(2);

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle(R.string.title_contact_user_allow);
      DialogInterface.OnMultiChoiceClickListener optionListener =
          new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
              // Trace: with only 1 selected, unchecking 1 empties the list, so 0 is added back and
              // its row is checked, leaving phone selected.
              if (isChecked) {
                selectedOptions.add(which);
              } else if (selectedOptions.contains(which)) {
                // The Integer cast makes this remove by value. With [0, 2], unchecking 2 as an int
                // would remove index 2 and throw.
                selectedOptions.remove((Integer) which);
                // keep at least one contact option selected
                if (selectedOptions.size() == 0) {
                  selectedOptions.add(0);
                  ((AlertDialog) dialog).getListView().setItemChecked(0, true);
                }
              }
            }
          };
      builder.setMultiChoiceItems(R.array.contact_options, checkedOptions, optionListener);
      builder.setNegativeButton(
          R.string.cancel,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
          });
      builder.setPositiveButton(
          R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              // Progress is shown before the request is built.
              onPositiveClick();
              // Read when OK is pressed, so they include every change made while the dialog was
              // open.
              boolean includePhone = selectedOptions.contains(0);
              boolean includeMobilePhone = selectedOptions.contains(1);
              boolean includeEmail = selectedOptions.contains(2);
              // 4 marks a reply in flight, the value the restart path turns into finishWithReply.
              workflow.requestState = 4;
              PreListingManager actionManager = workflow.params;
              PreListingReplyListener responseListener = new PreListingReplyListener(workflow);
              PreListingReplyErrorListener errorListener = new PreListingReplyErrorListener(workflow);
              // As in archiveListener, missing credentials send nothing and report an
              // AuthFailureError to the reply error listener.
              if (actionManager.userId != null && !actionManager.userId.equals("")) {
                if (actionManager.authToken != null && !actionManager.authToken.equals("")) {
                  JSONObject body = new JSONObject();
                  try {
                    body.put("listing", listingId);
                    body.put("action", "reply");
                    // Only deselected options are sent, each as 0. Selected options are left out
                    // of the body.
                    if (!includePhone) {
                      body.put("includephone", 0);
                    }
                    if (!includeMobilePhone) {
                      body.put("includemobilephone", 0);
                    }
                    // Example: with only email unchecked, the body holds listing, action and
                    // includeemail 0.
                    if (!includeEmail) {
                      body.put("includeemail", 0);
                    }
                  } catch (JSONException e) {
                  }
                  AuthorizedJsonRequest request =
                      new AuthorizedJsonRequest(
                          Request.Method.POST,
                          "https://api.example/prelisting/action",
                          body,
                          responseListener,
                          errorListener);
                  request.userId = actionManager.userId;
                  request.authToken = actionManager.authToken;
                  // Uses the workflow manager's tag, as the archive request does.
                  request.setTag(actionManager.tag);
                  RequestManager.getInstance().add(request);
                } else errorListener.onErrorResponse(new AuthFailureError());
              } else errorListener.onErrorResponse(new AuthFailureError());
            }
          });

      return builder.create();
    }

    /**
     * callbacks is typed EmptyMarker but must be a PreListingViewFragment for this cast. When
     * callbacks is null, nothing is shown.
     */
    public void onPositiveClick() {
      Log.i("F_ContactDialog", "onPositiveClick");

      if (callbacks != null) {
        ((PreListingViewFragment) callbacks).showActionProgress();
      }
    }

    @Override
    public void onDetach() {
      super.onDetach();
      // PreListingViewFragment sets this again when it finds the dialog by tag.
      callbacks = null;
    }

    @Override
    public void onDestroyView() {
      // Without this, a retained dialog fragment's dialog is dismissed when its view is destroyed.
      // Clearing the dismiss message keeps it open across recreation.
      if (getDialog() != null && getRetainInstance()) {
        getDialog().setDismissMessage(null);
      }
      super.onDestroyView();
    }
  }

  /**
   * The host activity must implement this: onResume casts getActivity() to it, and loads report
   * through it.
   */
  public interface PreListingCallbacks {
    public void onListingLoaded(JSONObject listingJson);

    public void onLoadingStarted(boolean refreshing);

    public void onListingError();
  }

  /**
   * Saved in the bundle under SAVED_STATE. Any value other than READY, NOT_FOUND or ERROR triggers
   * a load on restart.
   */
  public interface ViewState {
    public static final int LOADING = 1;

    /**
     * READY redraws from the restored listing without a network call.
     */
    public static final int READY = 2;

    public static final int NOT_FOUND = 3;

    public static final int ERROR = 4;
  }

  /**
   * Result codes passed back with the listing id when the screen finishes.
   */
  public static interface ChildCallbacks {
    /**
     * Passed to setResult together with the listing id; both codes sit above
     * Activity.RESULT_FIRST_USER.
     */
    public static final int RESULT_REMOVE = 101;

    public static final int RESULT_REPLY = 100;
  }

  /**
   * Bundle keys shared by onSaveInstanceState and onActivityCreated. The listing is stored with
   * putParcelable, so PreListing must be Parcelable.
   */
  private static final String SAVED_LISTING = "listing";

  private static final String SAVED_STATE = "currentState";

  private static final String SAVED_IMAGE_LIST = "imageList";

}
