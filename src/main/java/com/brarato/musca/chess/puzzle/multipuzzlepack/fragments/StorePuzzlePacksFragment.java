/*
 * Lists the puzzle packs available for purchase and hands a chosen pack to the host's billing
 * flow. The list is filled only by BillingProductDetailsEvent, which arrives on the main thread
 * while the fragment is registered on EventBus. StorePuzzlePackPresenter turns the event's product
 * details map into items. doChangeAdapter then either shows the items in a fresh adapter or shows
 * an empty-state message that names the first matching billing error. A buy click reaches
 * launchPurchase with the row position, which builds billing parameters for that one product and
 * passes them to the host; the host also handles the restore-purchases menu entry.
 */
package com.brarato.musca.chess.puzzle.multipuzzlepack.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.CouldNotDetectItemOnWhichBuyButtonWasClicked;
import com.brarato.musca.chess.puzzle.multipuzzlepack.billing.BillingProductDetailsEvent;
import com.brarato.musca.chess.puzzle.multipuzzlepack.storeadapter.StorePackItem;
import com.brarato.musca.chess.puzzle.multipuzzlepack.storeadapter.StorePackListAdapter;
import com.brarato.musca.chess.puzzle.multipuzzlepack.storeadapter.StorePuzzlePackPresenter;
import com.brarato.musca.chess.puzzle.utils.Utils;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StorePuzzlePacksFragment extends Fragment {

    /**
     * Set in onAttach by an unchecked cast and cleared in onDetach. launchPurchase and the restore
     * menu entry call it.
     */
    private StorePuzzlePacksFragmentInteractionListener interactionListener;
    /**
     * Replaced on every non-empty refresh. launchPurchase reads this field to resolve a clicked
     * position.
     */
    private volatile StorePackListAdapter adapter;
    private View rootView;
    /**
     * Shown instead of the list when there are no items; its text gives the reason.
     */
    private AppCompatTextView emptyView;
    private FastScrollRecyclerView recyclerView;
    private FirebaseAnalytics analytics;

    public StorePuzzlePacksFragment() {
    }

    public static StorePuzzlePacksFragment newInstance() {
        return new StorePuzzlePacksFragment();
    }

    /**
     * The method reference sends each buy click's row position to launchPurchase.
     */
    private void createAdapter(ArrayList<StorePackItem> storeItems) {
        adapter = new StorePackListAdapter(storeItems, this::launchPurchase);
    }

    /**
     * Joins two string resources with one space, such as the empty-store text followed by the
     * specific reason.
     */
    private String getCombinedString(int id1, int id2) {
        return getString(id1) + " " + getString(id2);
    }

    private void initAnalytics() {
        analytics = FirebaseUtils.getFirebaseAnalyticsInstance(getContext());
    }

    /**
     * An item without ProductDetails cannot be bought. For such an item, or a null one, a
     * CouldNotDetectItemOnWhichBuyButtonWasClicked event is posted instead.
     */
    private void launchPurchase(int position) {
        StorePackItem item = adapter.getItemAtPosition(position);
        if (item != null && item.getProductDetails() != null) {

            ProductDetails productDetails = item.getProductDetails();
            // Set the parameters for the bill
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build();

            // The parameter list holds exactly one product, so each flow buys a single pack.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(
                            Collections.singletonList(productDetailsParams)
                    )
                    .build();
            // The product ID is passed as the tag argument together with the built parameters.
            interactionListener.launchBillingFlow(productDetails.getProductId(), billingFlowParams);
        } else {
            Utils.postQuietly(new CouldNotDetectItemOnWhichBuyButtonWasClicked());
        }
    }

    /**
     * The fast-scroll thumb hides 3000 ms after scrolling stops. hasFixedSize is false because
     * item changes may alter the view's size, and the divider drawable replaces the default one.
     */
    private void setupRecyclerView(View view) {
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recycler_view_store_puzzle_packs);
        recyclerView.setAutoHideDelay(3000);
        recyclerView.setAutoHideEnabled(true);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider_vertical));
        recyclerView.addItemDecoration(dividerItemDecoration);
    }


    public void doChangeAdapter(ArrayList<StorePackItem> purchasableItems, BillingProductDetailsEvent event) {
        // Exceptions are swallowed. A call before onCreateView, when emptyView and recyclerView
        // are still null, changes nothing visible.
        try {
            // With items present, the empty view is hidden and a new adapter and layout manager
            // are installed before the holder re-measures.
            if (!purchasableItems.isEmpty()) {

                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                createAdapter(purchasableItems);
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                rootView.findViewById(R.id.puzzle_pack_layout_holder).requestLayout();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                // The flags are checked in this order, and the first true one picks the reason.
                // For example, with both billing-unavailable and no-internet set, the text says
                // billing is unavailable. With no flag set, the unknown-error reason is used.
                if (event.isShowGooglePlayStoreNotConnectedError()) {
                    emptyView.setText(
                            getCombinedString(R.string.empty_store,
                                    R.string.google_play_services_not_connected)
                    );
                } else if (event.isShowBillingUnavailableError()) {
                    emptyView.setText(
                            getCombinedString(R.string.empty_store,
                                    R.string.billing_unavailable)
                    );
                } else if (event.isShowNoInternetError()) {
                    emptyView.setText(
                            getCombinedString(R.string.empty_store,
                                    R.string.no_internet_connection)
                    );
                } else if (event.isShowFeatureNotSupportedError()) {
                    emptyView.setText(
                            getCombinedString(R.string.empty_store,
                                    R.string.feature_not_available)
                    );
                } else {
                    emptyView.setText(
                            getCombinedString(R.string.empty_store,
                                    R.string.connectivity_unknown_error)
                    );
                }
            }
        } catch (Exception exception) {
            // ignore
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise this cast throws ClassCastException.
        interactionListener = (StorePuzzlePacksFragmentInteractionListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAnalytics();
        // Registering here lets billing events arrive before the first onStart. onStart registers
        // again after onStop.
        Utils.registerEventBusIfNotRegistered(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_store_puzzle_packs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_store_puzzle_packs, container, false);
        setupRecyclerView(rootView);
        emptyView = (AppCompatTextView) rootView.findViewById(R.id.empty_store_items);
        // Required for onCreateOptionsMenu to run and add the restore-purchases entry.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            return true;
        } else if (itemId == R.id.restore_purchases) {
            // Restoring is left entirely to the host.
            interactionListener.restorePurchases();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSkuDetailsEvent(BillingProductDetailsEvent event) {
        ArrayList<StorePackItem> purchasableItems =
                new StorePuzzlePackPresenter().refreshStoreItems(event.getProductDetailsMap());
        doChangeAdapter(purchasableItems, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike the my-packs tab, nothing reloads here. The list keeps whatever the last event
        // produced until a new BillingProductDetailsEvent arrives.
        Utils.registerEventBusIfNotRegistered(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Billing events posted while the fragment is stopped are not delivered to it.
        Utils.unregisterBus(this);
    }


    /**
     * Callbacks the host must provide: launchBillingFlow receives the product ID as its tag
     * together with ready-built parameters, and restorePurchases is triggered by the menu entry.
     */
    public interface StorePuzzlePacksFragmentInteractionListener {
        void launchBillingFlow(String tag, BillingFlowParams params);

        void restorePurchases();
    }
}
