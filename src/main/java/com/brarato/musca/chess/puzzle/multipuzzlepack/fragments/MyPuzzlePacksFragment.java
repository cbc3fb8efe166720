/*
 * Shows the installed puzzle packs in a fast-scroll list and keeps that list current through
 * EventBus events. On onStart it loads the packs synchronously through MyPuzzlePacksPresenter. A
 * PremiumPackDeploymentEvent reloads them on a background thread and hands the result back to the
 * main thread as a PremiumPackDeploymentFinishedEvent. Every refresh path ends in doChangeAdapter,
 * which builds a fresh adapter instead of updating the old one. Toggling a pack's use-as-source
 * checkbox goes through the presenter and comes back as an
 * OperationRemoveUseSuccessfulEventRefreshList, whose handler also informs the host. The remove
 * and import actions only show a dialog pointing to the pro version.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ImportSuccessfulEventRefreshList;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.OperationRemoveUseSuccessfulEventRefreshList;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.PremiumPackDeploymentEvent;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.PremiumPackDeploymentFinishedEvent;
import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.MyPuzzlePacksPresenter;
import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackItem;
import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackListAdapter;
import com.brarato.musca.chess.puzzle.utils.Utils;
import com.brarato.musca.chess.puzzle.views.ui.FixedLinearLayoutManager;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyPuzzlePacksFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the pack name and from which onCreate reads it
     * back.
     */
    private static final String ARG_CURRENT_PUZZLE_PACK = "currentPuzzlePack";

    /**
     * Set in onAttach and cleared in onDetach. Both refresh handlers call it, so they depend on
     * the fragment being attached when their events arrive.
     */
    private OnMyPuzzlePacksFragmentInteractionListener listener;

    private String currentPuzzlePack;
    /**
     * Replaced by every createAdapter call. The use-as-source callback reads this field, not the
     * adapter it was created with, to look up the clicked item.
     */
    private volatile PuzzlePackListAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private View rootView;
    /**
     * Set in onCreate and passed to the presenter and to the Google Play helper, both of which
     * take it as an argument.
     */
    private FirebaseAnalytics analytics;

    public MyPuzzlePacksFragment() {

    }

    /**
     * In BACKGROUND mode, EventBus delivers an event posted from the main thread on a background
     * thread, so the pack scan does not block the UI. Views cannot be touched here, so the result
     * is reposted as a finished event.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPremiumDeploy(PremiumPackDeploymentEvent event) {
        MyPuzzlePacksPresenter presenter = new MyPuzzlePacksPresenter();
        ArrayList<PuzzlePackItem> allPuzzlePacks = presenter.getAllPuzzlePacks(getContext());
        PremiumPackDeploymentFinishedEvent finishedEvent = new PremiumPackDeploymentFinishedEvent(allPuzzlePacks);
        Utils.postQuietly(finishedEvent);
    }

    /**
     * EventBus chooses between the two onPremiumDeploy overloads by parameter type. MAIN mode runs
     * this one on the UI thread, where the adapter can be replaced.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPremiumDeploy(PremiumPackDeploymentFinishedEvent event) {
        ArrayList<PuzzlePackItem> puzzlePackItems = event.getPuzzlePackItems();
        doChangeAdapter(puzzlePackItems);
    }

    /**
     * Factory used by SectionsPagerAdapter. Passing the value through arguments rather than a
     * field lets it survive the framework recreating the fragment.
     */
    public static MyPuzzlePacksFragment newInstance(String currentPuzzlePack) {
        MyPuzzlePacksFragment fragment = new MyPuzzlePacksFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CURRENT_PUZZLE_PACK, currentPuzzlePack);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the adapter with two callbacks: a row click that opens a context menu anchored to
     * that row, and a checkbox toggle that changes the pack's use-as-puzzle-source flag.
     */
    private void createAdapter(ArrayList<PuzzlePackItem> puzzlePackItems) {
        adapter = new PuzzlePackListAdapter(puzzlePackItems, new PuzzlePackListAdapter.MyClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                PopupMenu popup = new PopupMenu(MyPuzzlePacksFragment.this.getContext(), view);
                //Menu inflater
                popup.getMenuInflater().inflate(R.menu.menu_context_pack_item_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // The remove entry removes nothing here; it only shows the pay-required
                        // dialog. Returning false leaves the menu click unconsumed.
                        if (item.getItemId() == R.id.remove_puzzle_pack) {
                            showPayRequiredDialog(R.string.pay_cannot_remove_puzzle_pack);
                        }
                        return false;
                    }
                });
                popup.show();
            }
        }, new PuzzlePackListAdapter.UseAsPuzzleSourceListener() {
            @Override
            public void onItemClick(int position, boolean check) {
                // Any exception from the lookup, the presenter or the post is swallowed. A failed
                // toggle therefore leaves the list as it was and sends no message to the host.
                try {
                    // A null item ends the handler with no change and no event.
                    PuzzlePackItem customPuzzlePackItem = adapter.getItemAtPosition(position);
                    if (customPuzzlePackItem == null) {
                        return;
                    }
                    // The presenter applies the check state to the pack identified by its friendly
                    // name. It returns the message that the host later receives through
                    // onFinishRemoveOrUse.
                    String message = new MyPuzzlePacksPresenter().setUseAsPuzzleSource(analytics, MyPuzzlePacksFragment.this.getContext(), customPuzzlePackItem.getFriendlyName(), check, PuzzlePackListAdapter.getNameText(customPuzzlePackItem));
                    // Reloads the full list after the change so the rebuilt adapter shows the new
                    // flag. onRefreshAfterRemoveOrUse handles the posted event on the main thread.
                    ArrayList<PuzzlePackItem> allPuzzlePacks = new MyPuzzlePacksPresenter().getAllPuzzlePacks(MyPuzzlePacksFragment.this.getContext());
                    OperationRemoveUseSuccessfulEventRefreshList removeSuccessfulEventRefreshList = new OperationRemoveUseSuccessfulEventRefreshList(allPuzzlePacks, message);
                    Utils.postQuietly(removeSuccessfulEventRefreshList);
                } catch (Exception exception) {
                    // ignore
                }
            }
        });
    }

    /**
     * The dialog is not cancelable, so the back button and outside taps do not close it; only its
     * two buttons do. The positive button opens the pro app's Google Play listing and then closes
     * the dialog, and the negative button only closes it. The ContextThemeWrapper applies the
     * DialogAnimationWithoutExit style.
     */
    private void showPayRequiredDialog(int stringId) {
        new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DialogAnimationWithoutExit))
                .setCancelable(false)
                .setTitle(getString(R.string.note))
                .setMessage(getString(stringId))
                .setPositiveButton(getString(R.string.buy_pro_version), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.visitProAppOnGooglePlay(analytics, MyPuzzlePacksFragment.this.getContext());
                        Utils.closeDialogSafely(dialog);
                    }
                })
                .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int id) {
                        Utils.closeDialogSafely(di);
                    }
                })
                .show();
    }

    private void initAnalytics() {
        analytics = FirebaseUtils.getFirebaseAnalyticsInstance(getContext());
    }

    /**
     * Synchronous load on the calling thread. It is used from onStart, so the list reflects the
     * current state each time the fragment starts.
     */
    private void loadPuzzlePacks() {
        MyPuzzlePacksPresenter presenter = new MyPuzzlePacksPresenter();
        ArrayList<PuzzlePackItem> puzzlePacks = presenter.getAllPuzzlePacks(getContext());
        doChangeAdapter(puzzlePacks);
    }

    /**
     * The fast-scroll thumb hides 3000 ms after scrolling stops. hasFixedSize is false because
     * adapter changes may alter the view's size. The divider drawable replaces the default one.
     */
    private void setupRecyclerView(View rootView) {
        recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.recyclerViewPuzzlePacks);
        recyclerView.setAutoHideDelay(3000);
        recyclerView.setAutoHideEnabled(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_vertical));
        recyclerView.addItemDecoration(dividerItemDecoration);

    }

    /**
     * Called from the event handlers and from onStart. Each call creates a new adapter and a new
     * layout manager, then asks the holder layout to re-measure. Any exception is swallowed, for
     * example when recyclerView or rootView is still null before onCreateView, and by then the
     * adapter field has already been replaced.
     */
    public void doChangeAdapter(ArrayList<PuzzlePackItem> puzzlePackItems) {
        try {
            createAdapter(puzzlePackItems);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
            rootView.findViewById(R.id.puzzle_pack_layout_holder).requestLayout();
        } catch (Exception exception) {
            // ignore
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails with a RuntimeException
        // that names the context.
        if (context instanceof OnMyPuzzlePacksFragmentInteractionListener) {
            listener = (OnMyPuzzlePacksFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, currentPuzzlePack stays null.
        if (getArguments() != null) {
            currentPuzzlePack = getArguments().getString(ARG_CURRENT_PUZZLE_PACK);
        }
        initAnalytics();
        // Registering here lets the fragment receive events before its first onStart. onStart
        // registers again after onStop has unregistered it.
        Utils.registerEventBusIfNotRegistered(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_puzzle_packs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_puzzle_packs, container, false);
        setupRecyclerView(rootView);
        // Required for onCreateOptionsMenu to be called and inflate the pack menu.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home is consumed with no action.
        if (itemId == android.R.id.home) {
            return true;
        } else if (itemId == R.id.import_puzzle_pack) {
            try {
                showPayRequiredDialog(R.string.pay_cannot_import_puzzle_pack);

            } catch (Exception exception) {
                // ignore
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list from the event's pack list and passes the imported pack to the host.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAfterImport(ImportSuccessfulEventRefreshList event) {
        doChangeAdapter(event.getAllPuzzlePacks());
        listener.onFinishImportSuccess(event.getImportedPuzzlePack());
    }

    /**
     * Completes the toggle path: it rebuilds the list and gives the host the message returned by
     * the presenter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAfterRemoveOrUse(OperationRemoveUseSuccessfulEventRefreshList event) {
        doChangeAdapter(event.getAllPuzzlePacks());
        listener.onFinishRemoveOrUse(event.getMessage());
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.registerEventBusIfNotRegistered(this);
        // Events posted while the fragment was stopped were not delivered, so this reload picks up
        // changes made in the meantime.
        loadPuzzlePacks();
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here until the next onStart, events posted on the bus do not reach this fragment.
        Utils.unregisterBus(this);
    }


    /**
     * Callbacks the host must provide: one receives the imported pack after a successful import,
     * the other receives the presenter's message after a use-as-source change.
     */
    public interface OnMyPuzzlePacksFragmentInteractionListener {
        void onFinishImportSuccess(PuzzlePackItem importedPuzzlePack);

        void onFinishRemoveOrUse(String message);
    }
}
