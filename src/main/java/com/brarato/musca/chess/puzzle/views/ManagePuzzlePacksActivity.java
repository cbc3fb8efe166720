/*
 * Runs the puzzle pack screen, which has a tab pager, and all of its billing work: it connects to
 * Google Play Billing, loads product details, starts purchases, restores and acknowledges them,
 * and imports PGN packs. Billing callbacks and EventBus events carry control between the main
 * thread and background threads. For example, a buy request goes launchBillingFlow, then a
 * background purchase history check, then the billing flow, then onPurchasesUpdated, then a new
 * thread that saves, acknowledges and deploys the pack. The shared state is pendingSku,
 * productDetailsMap, the billing client and two retry counters. The volatile fields are written on
 * callback threads.
 */
package com.brarato.musca.chess.puzzle.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.app.ChessPuzzleApplication;
import com.brarato.musca.chess.puzzle.extended.fs.FileUtils;
import com.brarato.musca.chess.puzzle.firebase.AppCenterUtils;
import com.brarato.musca.chess.puzzle.firebase.FirebaseUtils;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ChangeToBackgroundThreadForBillingResults;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ChangeToBackgroundThreadForStartBillingFlow;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.CloseProgressDialogForGrantFinishedEvent;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.CouldNotDetectItemOnWhichBuyButtonWasClicked;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ImportPuzzlePackEventFinishedWithError;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ImportPuzzlePackEventStart;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ImportSuccessfulEventRefreshList;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.PremiumPackDeploymentEvent;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.RestorePurchasesEvent;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.RestorePurchasesOnEnterPuzzlePacksEvent;
import com.brarato.musca.chess.puzzle.importpuzzlepack.events.ShowProgressDialogForGrantInProgressEvent;
import com.brarato.musca.chess.puzzle.multipuzzlepack.billing.BillingProductDetailsEvent;
import com.brarato.musca.chess.puzzle.multipuzzlepack.billing.BillingProducts;
import com.brarato.musca.chess.puzzle.multipuzzlepack.billing.ConnectivityUtils;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.ExportPersistenceException;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.ExportedDetailsMapper;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.ExportedPurchaseService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.exportedpurchase.serializationmodel.ExportedPurchases;
import com.brarato.musca.chess.puzzle.multipuzzlepack.fragments.MyPuzzlePacksFragment;
import com.brarato.musca.chess.puzzle.multipuzzlepack.fragments.SectionsPagerAdapter;
import com.brarato.musca.chess.puzzle.multipuzzlepack.fragments.StorePuzzlePacksFragment;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.LocalPurchaseService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.PurchaseMapper;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel.LocalPurchase;
import com.brarato.musca.chess.puzzle.multipuzzlepack.localpurchase.serializationmodel.LocalPurchases;
import com.brarato.musca.chess.puzzle.multipuzzlepack.multi.MultiPuzzlePackService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.MyPuzzlePacksPresenter;
import com.brarato.musca.chess.puzzle.multipuzzlepack.mypuzzlepacksadapter.PuzzlePackItem;
import com.brarato.musca.chess.puzzle.utils.DownloadUtils;
import com.brarato.musca.chess.puzzle.utils.StringUtilities;
import com.brarato.musca.chess.puzzle.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

/**
 * Acts as the listener for the billing client, for product details and for both fragments, so
 * every billing callback and fragment request comes back into this one instance. pendingSku holds
 * the product a billing flow was launched for, until onPurchasesUpdated clears it.
 * productDetailsMap is always replaced as a whole, never changed in place.
 */
public class ManagePuzzlePacksActivity extends AppCompatActivity implements MyPuzzlePacksFragment.OnMyPuzzlePacksFragmentInteractionListener,
		PurchasesUpdatedListener, BillingClientStateListener, ProductDetailsResponseListener,
		StorePuzzlePacksFragment.StorePuzzlePacksFragmentInteractionListener {

	// dialog with a message and progress bar for short tasks
	private Dialog progressDialog;

	// Firebase analytics
	private FirebaseAnalytics analytics;

	// SKU to use when making a purchase
	private volatile String pendingSku;

	// product details of the known products, keyed by product id
	private volatile Map productDetailsMap;

	// the billing client to use as singleton in the current activity
	private volatile BillingClient billingClient;

	/**
	 * Pack name taken from the "currentPuzzlePack" intent extra and passed to the pager adapter;
	 * it stays null when the intent has no such extra.
	 */
	private String currentPuzzlePack;

	/**
	 * Number of billing reconnections made so far; retryBillingConnection stops at 20.
	 */
	private volatile int connectionRetryCount;
	/**
	 * Number of acknowledge retries, shared by every purchase in this activity;
	 * onAcknowledgeResultWithRetry allows at most 3 in total.
	 */
	private volatile int acknowledgeRetryCount;

	/**
	 * Order matters here: the extra must be read before setupViewPager uses currentPuzzlePack, and
	 * restoreState must create productDetailsMap before the asynchronous billing setup can replace
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChessPuzzleApplication.getScreenSwitcherService().goFullScreen(this);
		initAnalytics();
		Utils.registerEventBusIfNotRegistered(this);
		setContentView(R.layout.puzzle_pack_activity_main);
		Utils.initAndroidToolbarWithText(this, getString(R.string.left_menu_puzzle_packs));
		// get the puzzle pack to select by default
		readCurrentPuzzlePackExtra();
		setupViewPager();
		restoreState(savedInstanceState);
		startBillingConnection();
		// Runs on its own thread right after the asynchronous connection start and does not wait
		// for onBillingSetupFinished; an acknowledge that does not return OK leaves the stored
		// flag unset, so the purchase is tried again on a later start.
		acknowledgeStoredPurchasesInBackground();
	}

	private void acknowledgeStoredPurchasesInBackground() {
		// A plain thread keeps the reading of the local purchase store off the main thread.
		new Thread(this::acknowledgeStoredPurchases).start();
	}

	/**
	 * The counters are reset only on a fresh start; productDetailsMap always starts as an empty
	 * map, so it is never null before the first details response.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			connectionRetryCount = 0;
			acknowledgeRetryCount = 0;
		}
		productDetailsMap = new HashMap<>();
	}

	private void initAnalytics() {
		analytics = FirebaseUtils.getFirebaseAnalyticsInstance(this);
	}

	/**
	 * Every call builds a new client and overwrites the field, which is how retryBillingConnection
	 * reconnects; the activity itself receives purchase updates and the setup result.
	 */
	private void startBillingConnection() {
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		if (!billingClient.isReady()) {
			// Start the setup. This is an asynchronous operation that the library/SDK performs in the background.
			billingClient.startConnection(this);
		}
	}

	/**
	 * Sets up the view pager and the tabs
	 */
	private void setupViewPager() {

		// The adapter gets currentPuzzlePack, so readCurrentPuzzlePackExtra has to run first.
		SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), currentPuzzlePack);
		ViewPager viewPager = findViewById(R.id.puzzle_packs_activity_view_pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		TabLayout tabs = findViewById(R.id.puzzle_packs_activity_tabs);
		tabs.setupWithViewPager(viewPager);

		final TabLayout.Tab tab0 = tabs.getTabAt(0);

		// getTabAt returns null when there is no tab, and the exception that follows is swallowed
		// so the screen still opens.
		try {
			tab0.select();
		}
		catch (Exception ex) {
			// no tab to select defined
		}
	}

	// Queries the billing library and the Play Store for
	// the available In-App Products and their configurations.
	public void queryProductDetailsAsync() {
		// Asks for all products from BillingProducts; the answer goes to onProductDetailsResponse
		// on this activity.
		QueryProductDetailsParams queryProductDetailsParams =
				QueryProductDetailsParams.newBuilder()
						.setProductList(BillingProducts.getAllKnownProducts()).build();
		billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
	}

	private void readCurrentPuzzlePackExtra() {
		final Intent callingIntent = getIntent();
		if (callingIntent != null) {
			currentPuzzlePack = callingIntent.getStringExtra("currentPuzzlePack");
		}
	}

	/**
	 * The analytics reference is dropped and the connection is ended before the client field is
	 * set to null, because endBillingConnection reads the field.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		analytics = null;
		endBillingConnection();
		billingClient = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.registerEventBusIfNotRegistered(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.registerEventBusIfNotRegistered(this);
	}

	/**
	 * Unregistering here means events posted while the activity is stopped do not reach its
	 * subscribers; onStart, onResume and onBillingSetupFinished register it again.
	 */
	@Override
	protected void onStop() {
		Utils.unregisterBus(this);
		super.onStop();
	}

	/**
	 * Deploys only the first product of the purchase; the return inside the loop ends it after one
	 * item, and a purchase with no products deploys nothing.
	 */
	private void deployPremiumPuzzlePack(Purchase purchase) {
		List<String> skus = purchase.getProducts();
		for (String sku : skus) {
			deployPremiumPuzzlePack2(sku);
			return;
		}
	}

	/**
	 * Products not in BillingProducts.getAllKnownSkus are ignored. Known ones are mapped to a
	 * packaged resource, deployed, and announced with a PremiumPackDeploymentEvent so listeners
	 * can refresh.
	 */
	private void deployPremiumPuzzlePack2(String sku) {
		List<String> allSkus = BillingProducts.getAllKnownSkus();
		if (!allSkus.contains(sku)) {
			return;
		}
		int resourceIdentifier = BillingProducts.getPuzzlePackResource(sku);
		new MultiPuzzlePackService().deployPremiumPuzzlePack(this, resourceIdentifier, sku);
		Utils.postQuietly(new PremiumPackDeploymentEvent());
	}

	/**
	 * Turns the details response into one BillingProductDetailsEvent in every case. On error the
	 * map is set to an empty map and flags describe the error; on OK only known products are kept.
	 */
	@Override
	public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
		int responseCode = billingResult.getResponseCode();
		// Of these two codes only SERVICE_DISCONNECTED sets shouldRetry to true;
		// FEATURE_NOT_SUPPORTED is reported through its flag with no retry.
		if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
			productDetailsMap = Collections.emptyMap();
			boolean shouldRetry = isServiceDisconnected(responseCode);
			Utils.postQuietly(new BillingProductDetailsEvent(productDetailsMap, shouldRetry, isBillingUnavailable(responseCode),
					isServiceUnavailable(responseCode), isFeatureNotSupported(responseCode), isDeveloperOrFatalError(responseCode)));
			return;
		}
		if (responseCode != BillingClient.BillingResponseCode.OK) {
			productDetailsMap = Collections.emptyMap();
			// These codes get an event with shouldRetry false and the matching flags set. For
			// example, DEVELOPER_ERROR sets only the developer or fatal flag. Any other non-OK
			// code, such as a network error, gets the plain event with no flags.
			if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
					|| responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
					|| responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
					|| responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR
					|| responseCode == BillingClient.BillingResponseCode.ERROR) {
				Utils.postQuietly(new BillingProductDetailsEvent(productDetailsMap, false, isBillingUnavailable(responseCode),
						isServiceUnavailable(responseCode), isFeatureNotSupported(responseCode), isDeveloperOrFatalError(responseCode)));
			}
			else {
				Utils.postQuietly(new BillingProductDetailsEvent(productDetailsMap));
			}
			return;
		}

		// Example: if the store returns products "a" and "b" and only "a" is a known SKU, the map
		// posted holds only "a".
		Map detailsMap = new HashMap<>();
		List<String> gpaSkus = BillingProducts.getAllKnownSkus();
		for (ProductDetails productDetails : list) {
			if (gpaSkus.contains(productDetails.getProductId())) {
				detailsMap.put(productDetails.getProductId(), productDetails);
			}
		}
		productDetailsMap = detailsMap;
		Utils.postQuietly(new BillingProductDetailsEvent(productDetailsMap));
	}

	/**
	 * This is the main listener for purchase events
	 */
	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {

		int responseCode = billingResult.getResponseCode();
		if (responseCode == BillingClient.BillingResponseCode.OK) {
			processPurchases(purchases);
		}
		else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			// A cancel with no pending SKU, which is not a flow started here, is ignored without a
			// dialog.
			if (hasPendingSku(pendingSku)) {
				runOnUiThread(ManagePuzzlePacksActivity.this::showPurchaseCanceledError);
			}
		}
		else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			if (hasPendingSku(pendingSku)) {
				if (purchases != null && !purchases.isEmpty()) {
					// Only a purchase in PURCHASED state counts as owned; a matching purchase that
					// is still pending leads to the pending dialog.
					if (containsPurchasedSku(purchases, pendingSku)) {
						runOnUiThread(ManagePuzzlePacksActivity.this::showOwnedPackDialog);
					}
					else {
						runOnUiThread(ManagePuzzlePacksActivity.this::showPurchasePendingForPackError);
					}
				}
				else {
					String sku = pendingSku;
					QueryPurchaseHistoryParams queryPurchaseHistoryParams =
							QueryPurchaseHistoryParams.newBuilder()
									.setProductType(BillingClient.ProductType.INAPP)
									.build();

					billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams,
							(billingResultHistory, purchaseHistoryRecordList) -> {
								onPurchaseHistoryForSku(sku, billingResultHistory, purchaseHistoryRecordList);
							}
					);
				}
			}
		}

		// Always cleared, whatever the response code, so a later update is never tied to this
		// flow.
		pendingSku = null;
	}

	private void processPurchases(List<Purchase> purchases) {
		if (purchases != null) {
			if (!purchases.isEmpty()) {
				processPurchasesInBackground(purchases);
			}
		}
	}

	/**
	 * Saving, acknowledging and deploying touch storage, so they run on a new thread and not on
	 * the billing callback thread.
	 */
	private void processPurchasesInBackground(List<Purchase> purchases) {
		new Thread(() -> processPurchaseList(purchases)).start();
	}

	/**
	 * Only PURCHASED entries are handled; pending ones are skipped. Each purchase has its own try,
	 * so one failure does not stop the others.
	 */
	private void processPurchaseList(List<Purchase> purchases) {
		try {
			for (Purchase purchase : purchases) {
				try {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						processPurchaseList(purchase);
					}
				}
				catch (Exception ex) {
					// NOP
				}
			}
		}
		catch (Exception ex) {
			// NOP
		}
	}

	/**
	 * The purchase is saved locally before it is acknowledged. If acknowledging fails,
	 * acknowledgeStoredPurchases can find it unacknowledged on a later start, and
	 * filterRestorablePurchases can match it by SKU and token.
	 */
	private void processPurchaseList(Purchase purchase) {
		// add new purchase locally
		saveLocalPurchase(purchase);

		// Only the first product is used; a purchase with an empty product list is saved but
		// neither acknowledged nor deployed.
		List<String> listOfProducts = purchase.getProducts();
		boolean success = !listOfProducts.isEmpty();
		String sku = null;
		if (success) {
			sku = listOfProducts.get(0);
		}

		if (sku != null) {
			acknowledgeIfNeeded(sku, purchase);
			deployPremiumPuzzlePack2(sku);
		}
	}

	/**
	 * Writes the purchase list out through ExportedPurchaseService. A persistence failure is
	 * swallowed, so a failed export never stops a restore.
	 */
	private void exportPurchases2(List<Purchase> purchases) {
		try {
			ExportedPurchases exportedPurchases = new ExportedDetailsMapper().mapToExportedPurchases(purchases);
			new ExportedPurchaseService().exportPurchases(this, exportedPurchases);
		} catch (ExportPersistenceException e) {
			// NOP
		}
	}

	/**
	 * Any failure in mapping or storing is swallowed, and processing goes on to acknowledge and
	 * deploy.
	 */
	private void saveLocalPurchase(Purchase purchase) {
		try {
			LocalPurchase localPurchase = new PurchaseMapper().mapToLocalPurchase(purchase);
			new LocalPurchaseService().addOrUpdatePurchase(this, localPurchase);
		} catch (Exception ex) {
			// NOP
		}
	}

	/**
	 * A web resource is downloaded into a temporary ".pgn" file in the app files directory, while
	 * a local path is used as it is. A download IOException becomes an IllegalStateException
	 * carrying the localized message, which onImportStarted reports as an import error.
	 */
	private void importPuzzlePackFromSource(String puzzlePackName, String puzzlePackResource) {
		FirebaseUtils.logEvent(analytics, "import_puzzle_pack");
		AppCenterUtils.logTypicalEvent("import_puzzle_pack");
		File pgnFile;
		if (Utils.isWebResource(puzzlePackResource)) {
			try {
				// download the web resource into a temporary file
				pgnFile = File.createTempFile("weblink", ".pgn", getFilesDir());
				DownloadUtils.copyURLToFile(new URL(puzzlePackResource), pgnFile);
			} catch (IOException e) {
				throw new IllegalStateException(getResources().getString(R.string.cannot_download_pgn_link));
			}
		}
		else {
			pgnFile = new File(puzzlePackResource);
		}
		// The finally block deletes the temporary download even when deploying throws. Local
		// source files are never deleted.
		try {
			ChessPuzzleApplication.getMultiPackService().deployPgnFilePuzzlePack(this, puzzlePackName, pgnFile);
		} finally {
			if (Utils.isWebResource(puzzlePackResource)) {
				try {
					FileUtils.forceDelete(pgnFile);
				} catch (IOException e) {
					// NOP
				}
			}
		}
	}

	/**
	 * Decides which message to show when Play reports ITEM_ALREADY_OWNED with no purchase list: a
	 * failed query gives the "owned or pending" message, an empty history the unknown error, a
	 * restorable match "already owned", and anything else "pending".
	 */
	private void onPurchaseHistoryForSku(String sku, BillingResult billingResult,
										 List<PurchaseHistoryRecord> purchaseHistoryRecords) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			runOnUiThread(ManagePuzzlePacksActivity.this::showAlreadyOwnedOrPendingError);
			return;
		}

		if (purchaseHistoryRecords == null || purchaseHistoryRecords.isEmpty()) {
			runOnUiThread(ManagePuzzlePacksActivity.this::showBillingFlowUnknownError);
			return;
		}

		// Only records that pass filterRestorablePurchases count as owned, so a history entry in
		// neither a verified nor a purchased state falls through to the pending message.
		List<Purchase> purchases = filterRestorablePurchases(purchaseHistoryRecords, new LocalPurchaseService().readLocalPurchases(this));

		for (Purchase purchase : purchases) {
			List<String> skus = purchase.getProducts();
			if (skus.contains(sku)) {
				runOnUiThread(ManagePuzzlePacksActivity.this::showAlreadyOwnedPackError);
				return;
			}
		}

		runOnUiThread(ManagePuzzlePacksActivity.this::showPurchasePendingError);
	}

	/**
	 * Called by the store fragment on the main thread. It only posts an event so that the internet
	 * check and the history query run in launchBillingFlowOnBackground.
	 */
	@Override
	public void launchBillingFlow(final String sku, final BillingFlowParams billingFlowParams) {
		Utils.postQuietly(new ChangeToBackgroundThreadForStartBillingFlow(sku, billingFlowParams));
	}

	/**
	 * Builds the acknowledge request for one purchase token; it is used by both acknowledge paths.
	 */
	private AcknowledgePurchaseParams buildAcknowledgeParams(String purchaseToken) {
		return AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchaseToken)
				.build();
	}

	/**
	 * Closes the import progress dialog before the snackbar. closeDialogSafely is given whatever
	 * dialog the last import or deploy event stored.
	 */
	@Override
	public void onFinishImportSuccess(PuzzlePackItem puzzlePackItem) {
		Utils.closeDialogSafely(progressDialog);
		showImportSuccessSnackBar(puzzlePackItem);
	}

	/**
	 * A null item, which happens when no installed pack's friendly name matched the imported name,
	 * falls back to the generic success text without a count.
	 */
	private void showImportSuccessSnackBar(PuzzlePackItem puzzlePackItem) {
		String message;
		if (puzzlePackItem != null) {
			message = getResources().getString(R.string.import_puzzle_pack_finished_success,
					String.valueOf(puzzlePackItem.getPuzzleCount()),
					puzzlePackItem.getFriendlyName());
		}
		else {
			message = getResources().getString(R.string.import_puzzle_pack_finished_success_generic);
		}

		Utils.showSnackBar(this, Snackbar.LENGTH_LONG, message, android.R.id.content);
	}

	@Override
	public void onFinishRemoveOrUse(String message) {
		Utils.showSnackBar(this, Snackbar.LENGTH_LONG, message, android.R.id.content);
	}

	/**
	 * Runs the import off the main thread. The dialog from the event is stored so that
	 * onFinishImportSuccess or onImportError can close it, and any exception, including a download
	 * failure, becomes an ImportPuzzlePackEventFinishedWithError.
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onImportStarted(final ImportPuzzlePackEventStart event) {
		try {
			progressDialog = event.getGenericProgressDialog();

			importPuzzlePackFromSource(event.getPuzzlePackName(), event.getPuzzlePackResource());

			PuzzlePackItem puzzlePackItem = null;
			final MyPuzzlePacksPresenter myPuzzlePacksPresenter = new MyPuzzlePacksPresenter();
			final ArrayList<PuzzlePackItem> puzzlePackItems = myPuzzlePacksPresenter.getAllPuzzlePacks(this);
			// Finds the pack just imported by comparing friendly names with the requested pack
			// name; the first match wins and the item stays null if none matches.
			for (PuzzlePackItem item : puzzlePackItems) {
				if (StringUtilities.equals(item.getFriendlyName(), event.getPuzzlePackName())) {
					puzzlePackItem = item;
					break;
				}
			}

			Utils.postQuietly(new ImportSuccessfulEventRefreshList(puzzlePackItems, puzzlePackItem));
		} catch (Exception e) {
			Utils.postQuietly(new ImportPuzzlePackEventFinishedWithError(e));
		}
	}

	/**
	 * Runs on the main thread, closes the progress dialog and shows the exception message inside
	 * the localized error text.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onImportError(ImportPuzzlePackEventFinishedWithError event) {
		Utils.closeDialogSafely(progressDialog);
		final String message = getResources().getString(R.string.import_puzzle_pack_finished_error,
				event.getEx().getMessage());

		Utils.showSnackBar(this, Snackbar.LENGTH_LONG, message, android.R.id.content);
	}

	/**
	 * Replaces the shared progressDialog field, so a dialog stored earlier by an import is no
	 * longer tracked.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void doDeployPremiumPuzzlePacksDialog(ShowProgressDialogForGrantInProgressEvent event) {
		progressDialog = Utils.constructGenericProgressDialog(this, R.style.DialogAnimationWithoutExit, getString(R.string.deploy_puzzle_packs));
		progressDialog.show();
	}

	/**
	 * Closes the restore progress dialog and shows the success or failure text built in
	 * restorePurchasesOnPurchaseHistoryResponse.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void closeDeployPremiumPuzzlePacksDialog(CloseProgressDialogForGrantFinishedEvent event) {
		Utils.closeDialogSafely(progressDialog);
		showErrorDialog(event.getMessage());
	}

	/**
	 * Returns true only when some purchase lists the SKU and is in PURCHASED state; null or empty
	 * input gives false.
	 */
	private boolean containsPurchasedSku(List<Purchase> purchases, String pendingSku) {
		if (purchases == null || purchases.isEmpty()) {
			return false;
		}
		for (Purchase purchase : purchases) {
			if (purchase.getProducts().contains(pendingSku)) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Success is judged by isReady rather than by the response code. When ready, it loads product
	 * details and starts the silent restore. Otherwise it reconnects, and once 20 reconnections
	 * are used up it posts an empty details event so the store page stops waiting.
	 */
	@Override
	public void onBillingSetupFinished(BillingResult billingResult) {
		try {
			if (billingClient != null && billingClient.isReady()) {
				queryProductDetailsAsync();

				// Registered again because this callback can arrive after onStop has unregistered
				// the activity, and the events posted next are handled by this activity's own
				// subscribers.
				Utils.registerEventBusIfNotRegistered(this);
				Utils.postQuietly(new RestorePurchasesOnEnterPuzzlePacksEvent());
			} else {
				boolean retriesExhausted = retryBillingConnection();
				if (retriesExhausted) {
					productDetailsMap = Collections.emptyMap();
					Utils.registerEventBusIfNotRegistered(this);
					Utils.postQuietly(new BillingProductDetailsEvent(productDetailsMap));
				}
			}
		}
		catch (Exception ex) {
			// NOP
		}
	}

	/**
	 * Each disconnect uses one of the 20 reconnections in connectionRetryCount.
	 */
	@Override
	public void onBillingServiceDisconnected() {
		retryBillingConnection();
	}

	private boolean isBillingUnavailable(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
	}

	private boolean isFeatureNotSupported(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
	}

	private boolean isServiceDisconnected(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
	}

	private boolean isServiceUnavailable(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
	}

	private boolean isDeveloperOrFatalError(int responseCode) {
		return responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR || responseCode == BillingClient.BillingResponseCode.ERROR;
	}

	/**
	 * Posts the event so the restore query runs through the background subscriber rather than on
	 * the fragment's calling thread.
	 */
	@Override
	public void restorePurchases() {
		Utils.postQuietly(new RestorePurchasesEvent());
	}

	/**
	 * Queries the purchase history for a restore request and hands the result to a background thread
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void doRestorePurchaseOnBackgroundThread(RestorePurchasesEvent event) {
		// With no internet the restore stops at once with a dialog, and the history is not
		// queried.
		if (!ConnectivityUtils.isInternetAvailable(this)) {
			runOnUiThread(ManagePuzzlePacksActivity.this::showRestoreNoInternetError);
			return;
		}

		QueryPurchaseHistoryParams queryPurchaseHistoryParams =
				QueryPurchaseHistoryParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		// The callback only posts the result as an event, so the handling moves to
		// restorePurchasesOnPurchaseHistoryResponse on an EventBus background thread.
		billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, ManagePuzzlePacksActivity::postPurchaseHistoryForRestore);
	}

	private static void postPurchaseHistoryForRestore(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
		Utils.postQuietly(new ChangeToBackgroundThreadForBillingResults(billingResult, purchaseHistoryRecords));
	}

	/**
	 * The query purchase history may fail or give empty results, in this case it will be retried
	 * only when entering the puzzle packs activity
	 */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void doQueryPurchasesAsyncOnBillingClientSetupFinished(RestorePurchasesOnEnterPuzzlePacksEvent event) {
		// The silent restore on entering the screen does nothing without internet and shows no
		// dialog.
		if (!ConnectivityUtils.isInternetAvailable(this)) {
			return;
		}

		QueryPurchaseHistoryParams queryPurchaseHistoryParams =
				QueryPurchaseHistoryParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();
		billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams,
				(billingResult, purchaseHistoryRecordList) -> {
					onPurchaseHistoryForRestore(billingResult, purchaseHistoryRecordList);
				}
		);
	}

	/**
	 * Silent variant of the restore: any failure or empty history returns with no message. Each
	 * restorable purchase is deployed on its own and failures are swallowed, and the list is
	 * exported afterwards.
	 */
	private void onPurchaseHistoryForRestore(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			return;
		}

		if (purchaseHistoryRecords == null || purchaseHistoryRecords.isEmpty()) {
			return;
		}

		List<Purchase> purchases = filterRestorablePurchases(purchaseHistoryRecords, new LocalPurchaseService().readLocalPurchases(this));

		for (Purchase purchase : purchases) {
			try {
				deployPremiumPuzzlePack(purchase);
			}
			catch (Exception e) {
				// NOP
			}
		}

		exportPurchases2(purchases);
	}


	/**
	 * Handles the purchase history queried for a restore request
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void restorePurchasesOnPurchaseHistoryResponse(ChangeToBackgroundThreadForBillingResults changeToBackgroundThreadForBillingResults) {
		BillingResult billingResult = changeToBackgroundThreadForBillingResults.getBillingResult();
		List<PurchaseHistoryRecord> purchaseHistoryRecords = changeToBackgroundThreadForBillingResults.getList();

		int responseCode = billingResult.getResponseCode();

		if (responseCode != BillingClient.BillingResponseCode.OK) {
			runOnUiThread(() -> showPurchaseInfoError(billingResult));
			return;
		}

		if (purchaseHistoryRecords == null || purchaseHistoryRecords.isEmpty()) {
			runOnUiThread(ManagePuzzlePacksActivity.this::showNoPurchasesFound);
		}
		else {

			List<Purchase> purchases = filterRestorablePurchases(purchaseHistoryRecords, new LocalPurchaseService().readLocalPurchases(this));

			// Here the history is not empty, but no record passed filterRestorablePurchases.
			if (purchases.size() == 0) {
				runOnUiThread(this::showNoVerifiedPurchasesFound);
				return;
			}

			Utils.postQuietly(new ShowProgressDialogForGrantInProgressEvent());

			// Only the last exception is kept. Example: if three purchases are deployed and the
			// first and third fail, the message shows the third error, and the second pack is
			// still deployed.
			Throwable ex = null;
			for (Purchase purchase : purchases) {
				try {
					deployPremiumPuzzlePack(purchase);
				}
				catch (Exception e) {
					ex = e;
				}
			}

			// The export runs whether or not a deploy failed.
			exportPurchases2(purchases);

			if (ex != null) {
				Utils.postQuietly(new CloseProgressDialogForGrantFinishedEvent(getString(R.string.purchases_restored_failed, ex.getMessage())));
			}
			else {
				Utils.postQuietly(new CloseProgressDialogForGrantFinishedEvent(getString(R.string.purchases_restored_successfully)));
			}
		}
	}

	/**
	 * Keeps a history record if the local store holds the same SKU with the same token, or
	 * otherwise if it is in PURCHASED state with a non-null token. Example: a record for "p" with
	 * token "t" and no local entry, in PURCHASED state, is kept; the same record in PENDING state
	 * is dropped.
	 */
	private List<Purchase> filterRestorablePurchases(List<PurchaseHistoryRecord> purchaseHistoryRecords, LocalPurchases localPurchases) {
		List<Purchase> purchases = new ArrayList<>();
		ArrayList<LocalPurchase> localPurchasesList = localPurchases.getPurchases();
		// keep the purchase history records known locally with the same sku and token,
		// or which are purchased and have a purchase token
		for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecords) {
			try {
				// Records with no products are skipped, and only the first product is used for the
				// local match.
				List<String> products = purchaseHistoryRecord.getProducts();
				if (products.isEmpty()) {
					continue;
				}

				String sku = products.get(0);
				String currentPurchaseToken = purchaseHistoryRecord.getPurchaseToken();

				// The Purchase is rebuilt from the record's JSON and signature to read its state.
				// A JSONException skips just that record.
				Purchase purchase = new Purchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature());
				if (!containsLocalPurchase(localPurchasesList, sku, currentPurchaseToken)) {
					if (!isPurchasedWithToken(currentPurchaseToken, purchase.getPurchaseState())) {
						continue;
					}
				}

				purchases.add(purchase);
			}
			catch (JSONException e) {
				// NOP
			}
		}
		return purchases;
	}

	/**
	 * Both SKU and token must match the same stored entry; the same SKU with another token does
	 * not count.
	 */
	private boolean containsLocalPurchase(ArrayList<LocalPurchase> localPurchasesList, String sku, String token) {
		for (LocalPurchase localPurchase : localPurchasesList) {
			if (StringUtilities.equals(localPurchase.getSku(), sku)) {
				if (StringUtilities.equals(localPurchase.getPurchaseToken(), token)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isPurchasedWithToken(String currentPurchaseToken, int purchaseState) {
		return purchaseState == Purchase.PurchaseState.PURCHASED && isNotNull(currentPurchaseToken);
	}

	private boolean isNotNull(String test) {
		return test != null;
	}

	private boolean hasPendingSku(String test) {
		return test != null;
	}

	/**
	 * Shown when the store fragment could not tell which item's buy button was pressed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void couldNoteDetectItemOnWhichBuyWasClicked(CouldNotDetectItemOnWhichBuyButtonWasClicked event) {
		showErrorDialog(getString(R.string.could_not_detect_selected_item_sku));
	}

	/**
	 * Checks the purchase history in the background before starting the billing flow
	 */
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void launchBillingFlowOnBackground(ChangeToBackgroundThreadForStartBillingFlow changeEvent) {
		// Without internet the purchase is refused with a dialog before any billing call.
		if (!ConnectivityUtils.isInternetAvailable(this)) {
			runOnUiThread(ManagePuzzlePacksActivity.this::showPurchaseNoInternetError);
			return;
		}

		final BillingFlowParams billingFlowParams = changeEvent.getBillingFlowParams();
		final String sku = changeEvent.getSku();

		QueryPurchaseHistoryParams queryPurchaseHistoryParams =
				QueryPurchaseHistoryParams.newBuilder()
						.setProductType(BillingClient.ProductType.INAPP)
						.build();

		// The callback runs on the billing library's thread, where launchBillingFlowIfNotOwned
		// either launches the flow or shows a dialog.
		billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams,
				(billingResult, purchaseHistoryRecordList) -> {
					launchBillingFlowIfNotOwned(sku, billingFlowParams, billingResult, purchaseHistoryRecordList);
				}
		);
	}

	/**
	 * A failed or empty history query does not block the purchase; the flow is launched anyway,
	 * and Play itself reports ITEM_ALREADY_OWNED if needed. pendingSku is set before each launch
	 * so that onPurchasesUpdated knows this activity started the flow.
	 */
	private void launchBillingFlowIfNotOwned(String sku, BillingFlowParams billingFlowParams, BillingResult billingResult,
											 List<PurchaseHistoryRecord> purchaseHistoryRecords) {
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			pendingSku = sku;
			billingClient.launchBillingFlow(this, billingFlowParams);
			return;
		}

		if (purchaseHistoryRecords == null || purchaseHistoryRecords.isEmpty()) {
			pendingSku = sku;
			billingClient.launchBillingFlow(this, billingFlowParams);
			return;
		}

		// A SKU found among the restorable purchases stops here with the "already owned" dialog
		// and pendingSku stays unset.
		List<Purchase> purchases = filterRestorablePurchases(purchaseHistoryRecords, new LocalPurchaseService().readLocalPurchases(this));

		for (Purchase purchase : purchases) {
			List<String> skus = purchase.getProducts();
			if (skus.contains(sku)) {
				runOnUiThread(ManagePuzzlePacksActivity.this::showAlreadyOwnedError);
				return;
			}
		}

		// begin purchase
		pendingSku = sku;
		// onPurchasesUpdated receives the outcome of this launch and clears pendingSku.
		billingClient.launchBillingFlow(this, billingFlowParams);
	}

	private void showAlreadyOwnedError() {
		showErrorDialog(getString(R.string.you_already_own_this_pack));
	}

	private void showPurchaseNoInternetError() {
		showErrorDialog(getString(R.string.could_not_start_purchase_not_connected_to_internet_error));
	}

	private void showRestoreNoInternetError() {
		showErrorDialog(getString(R.string.restore_purchases_failed_no_internet_connection));
	}

	private void showPurchaseInfoError(BillingResult billingResult) {
		showErrorDialog(getString(R.string.could_not_retrieve_purchase_information, String.valueOf(billingResult.getResponseCode())));
	}

	private void showAlreadyOwnedOrPendingError() {
		showErrorDialog(getString(R.string.you_already_own_this_pack_or_purchase_is_pending));
	}

	private void showNoPurchasesFound() {
		showErrorDialog(getString(R.string.no_purchases_were_identified_for_user));
	}

	private void showNoVerifiedPurchasesFound() {
		showErrorDialog(getString(R.string.no_verified_purchases_were_identified_for_user));
	}

	/**
	 * The dialog cannot be cancelled, so only the close button dismisses it; it has to be called
	 * on the main thread, which is why callers on background threads go through runOnUiThread.
	 */
	private void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogAnimationWithoutExit))
				.setCancelable(false)
				.setTitle(null)
				.setMessage(message)
				.setPositiveButton(getString(R.string.close_button), ManagePuzzlePacksActivity::dismissDialog);

		builder.show();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		Utils.closeDialogSafely(dialog);
	}

	private void showPurchaseCanceledError() {
		showErrorDialog(getString(R.string.purchase_canceled));
	}

	private void showBillingFlowUnknownError() {
		showErrorDialog(getString(R.string.could_not_start_billing_flow_unknown_error));
	}

	private void showAlreadyOwnedPackError() {
		showErrorDialog(getString(R.string.you_already_own_this_pack));
	}

	private void showPurchasePendingError() {
		showErrorDialog(getString(R.string.purchase_pending_for_pack));
	}

	private void showOwnedPackDialog() {
		showErrorDialog(getString(R.string.you_already_own_this_pack));
	}

	private void showPurchasePendingForPackError() {
		showErrorDialog(getString(R.string.purchase_pending_for_pack));
	}

	/**
	 * Ends the connection only when the client is ready. Any exception is swallowed, including the
	 * one a null client would cause.
	 */
	private void endBillingConnection() {
		try {
			if (billingClient.isReady()) {
				billingClient.endConnection();
			}
		}
		catch (Exception ex) {
			// NOP
		}
	}

	/**
	 * Reconnects the billing client; returns true when the retries are exhausted
	 */
	private boolean retryBillingConnection() {
		// Example: calls 1 to 20 each restart the connection and return false; call 21 leaves the
		// counter at 20 and returns true. An exception during the restart also returns false.
		try {
			int newConnectionRetryCount = connectionRetryCount + 1;
			if (newConnectionRetryCount > 20) {
				return true;
			}
			connectionRetryCount = newConnectionRetryCount;
			// The old connection is ended before startBillingConnection replaces the client field
			// with a new one.
			endBillingConnection();
			startBillingConnection();
		} catch (Exception ex) {
			// NOP
		}

		return false;
	}

	// ACKNOWLEDGE PURCHASES
	private void acknowledgeIfNeeded(String sku, Purchase purchase) {
		// Already acknowledged purchases are skipped; failures are swallowed so the pack is still
		// deployed afterwards.
		try {
			if (!purchase.isAcknowledged()) {
				acknowledgePurchaseWithRetry(sku, purchase.getPurchaseToken());
			}
		}
		catch (Exception ex) {
			// NOP
		}
	}

	/**
	 * On a non-OK result the callback calls this method again, which limits the retries through
	 * the shared acknowledgeRetryCount.
	 */
	private void acknowledgePurchaseWithRetry(String sku, String purchaseToken) {
		try {
			AcknowledgePurchaseParams acknowledgePurchaseParams = buildAcknowledgeParams(purchaseToken);
			billingClient.acknowledgePurchase(acknowledgePurchaseParams,
					(billingResult) -> {
						onAcknowledgeResultWithRetry(sku, purchaseToken, billingResult);
					}
			);
		}
		catch (Exception exception) {
			// NOP
		}
	}

	/**
	 * Single attempt used for stored purchases at start, with no retry. Only an OK result updates
	 * the stored acknowledge flag.
	 */
	private void acknowledgePurchase(String sku, String purchaseToken) {
		try {
			AcknowledgePurchaseParams acknowledgePurchaseParams = buildAcknowledgeParams(purchaseToken);
			billingClient.acknowledgePurchase(acknowledgePurchaseParams,
					(billingResult) -> {
						onAcknowledgeResult(sku, purchaseToken, billingResult);
					}
			);
		}
		catch (Exception exception) {
			// NOP
		}
	}

	private void onAcknowledgeResult(String sku, String purchaseToken, BillingResult billingResult) {
		try {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				// acknowledge succeeded, mark the local purchase as acknowledged
				new LocalPurchaseService().updatePurchaseAcknowledgeFlag(this, sku, purchaseToken);
			}
		}
		catch (Exception exception) {
			// NOP
		}
	}

	/**
	 * Example: the counter starts at 0, so failures are retried with counts 1, 2 and 3, and a
	 * fourth failure is not retried. Because the counter is shared, earlier failures for other
	 * purchases reduce how many retries remain.
	 */
	private void onAcknowledgeResultWithRetry(String sku, String purchaseToken, BillingResult billingResult) {
		try {
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				int currentAckRetryCount = acknowledgeRetryCount + 1;
				if (currentAckRetryCount <= 3) { // at most three retries
					acknowledgeRetryCount = currentAckRetryCount;
					acknowledgePurchaseWithRetry(sku, purchaseToken);
				}
			}
			else {
				// acknowledge succeeded, mark the local purchase as acknowledged
				new LocalPurchaseService().updatePurchaseAcknowledgeFlag(this, sku, purchaseToken);
			}
		}
		catch (Exception exception) {
			// NOP
		}
	}

	/**
	 * Runs on the thread started in onCreate. It walks the stored purchases and sends one
	 * acknowledge for each that is not flagged as acknowledged.
	 */
	private void acknowledgeStoredPurchases() {
		try {
			LocalPurchaseService localPurchaseService = new LocalPurchaseService();
			LocalPurchases localPurchases = localPurchaseService.readLocalPurchases(this);
			ArrayList<LocalPurchase> purchases = localPurchases.getPurchases();
			if (purchases != null && !purchases.isEmpty()) {
				for (LocalPurchase purchase : purchases) {
					if (!purchase.isAcknowledged()) {
						acknowledgePurchase(purchase.getSku(), purchase.getPurchaseToken());
					}
				}
			}
		}
		catch (Exception exception) {
			// NOP
		}
	}
}
