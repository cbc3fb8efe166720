/*
 * Acts as the Android application object and as a service locator. It holds one shared instance of
 * each app service in a static field and creates each lazily, on first request, through its
 * synchronized static getter. It also keeps a fixed table of square image configurations, built
 * when the class loads. All getters lock the same class monitor, so each service is constructed
 * once even when threads race. At startup onCreate runs the base setup and then starts the Play
 * Games SDK, ignoring any failure.
 */
package com.brarato.musca.chess.puzzle.app;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.games.PlayGamesSdk;
import com.brarato.musca.chess.puzzle.R;
import com.brarato.musca.chess.puzzle.enhancedpuzzlereader.EnhancedPuzzleService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.MultiPuzzlePacksPuzzlePlaySequenceService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.metadata.PuzzlePackMetadataService;
import com.brarato.musca.chess.puzzle.multipuzzlepack.multi.MultiPuzzlePackService;
import com.brarato.musca.chess.puzzle.services.DataMigrationService;
import com.brarato.musca.chess.puzzle.services.DelegationService;
import com.brarato.musca.chess.puzzle.services.ExternalStorageService;
import com.brarato.musca.chess.puzzle.services.InternalStorageService;
import com.brarato.musca.chess.puzzle.services.NowUnsupportedInAndroidExternalStorageService;
import com.brarato.musca.chess.puzzle.services.ScreenSwitcherService;
import com.brarato.musca.chess.puzzle.services.ShareService;
import com.brarato.musca.chess.puzzle.services.SoundService;
import com.brarato.musca.chess.puzzle.services.VibrationService;
import com.brarato.musca.chess.puzzle.services.glicko2rating.Glicko2RatingCalculator;
import com.brarato.musca.chess.puzzle.utils.SquareImageResource;
import com.brarato.musca.chess.puzzle.utils.SquareResourceScreenConfig;

/**
 * Extends MultiDexApplication so the app can hold more methods than a single dex file allows; it
 * must be named as the application class in the manifest for onCreate to run.
 */
public class ChessPuzzleApplication extends MultiDexApplication {
	/**
	 * Each service field starts null and is set only by its getter below; nothing here clears
	 * them, so an instance lives as long as the class stays loaded.
	 */
	private static DataMigrationService dataMigrationService;
	/**
	 * Shared by getDelegationService, which fills it, and getCurrentDelegationService, which only
	 * reads it.
	 */
	private static DelegationService delegationService;
	private static ScreenSwitcherService screenSwitcherService;
	private static EnhancedPuzzleService enhancedPuzzleService;
	private static ExternalStorageService externalStorageService;
	private static InternalStorageService internalStorageService;
	private static NowUnsupportedInAndroidExternalStorageService nowUnsupportedExternalStorageService;
	private static VibrationService vibrationService;
	private static ShareService shareService;	
	private static SoundService soundService;
	/**
	 * Reached through getMultiPackService, whose name differs from the field's.
	 */
	private static MultiPuzzlePackService multiPuzzlePackService;
	private static PuzzlePackMetadataService puzzlePackMetadataService;
	private static MultiPuzzlePacksPuzzlePlaySequenceService multiPuzzlePacksPuzzlePlaySequenceService;
	
	/**
	 * Handed out by getRatingService, the getter whose name does not follow its type.
	 */
	private static Glicko2RatingCalculator ratingCalculator;

	// square resource configurations
	public static SquareResourceScreenConfig WP_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_wp, 128));
	/**
	 * These configs, from WP_S1_CONFIG above through BQ_S5_CONFIG, are sixty objects built once in
	 * static initialization when the class first loads, before onCreate runs; each wraps one
	 * drawable id with the same 128 passed to SquareImageResource.
	 */
	public static SquareResourceScreenConfig WP_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_wp, 128));
	public static SquareResourceScreenConfig WP_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_wp, 128));
	public static SquareResourceScreenConfig WP_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_wp, 128));
	public static SquareResourceScreenConfig WP_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_wp, 128));

	/**
	 * Each group of five pairs one name prefix with drawables t1 to t5 of the matching suffix, so
	 * BP_S1_CONFIG uses t1_bp and BP_S5_CONFIG uses t5_bp; adding a sixth set means a new field in
	 * every group.
	 */
	public static SquareResourceScreenConfig BP_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_bp, 128));
	public static SquareResourceScreenConfig BP_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_bp, 128));
	public static SquareResourceScreenConfig BP_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_bp, 128));
	public static SquareResourceScreenConfig BP_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_bp, 128));
	public static SquareResourceScreenConfig BP_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_bp, 128));

	/**
	 * The fields are public and not final, so any class can replace a config, and every later
	 * reader of that field sees the new object.
	 */
	public static SquareResourceScreenConfig WB_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_wb, 128));
	public static SquareResourceScreenConfig WB_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_wb, 128));
	public static SquareResourceScreenConfig WB_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_wb, 128));
	public static SquareResourceScreenConfig WB_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_wb, 128));
	public static SquareResourceScreenConfig WB_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_wb, 128));

	public static SquareResourceScreenConfig BB_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_bb, 128));
	public static SquareResourceScreenConfig BB_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_bb, 128));
	public static SquareResourceScreenConfig BB_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_bb, 128));
	public static SquareResourceScreenConfig BB_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_bb, 128));
	public static SquareResourceScreenConfig BB_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_bb, 128));

	public static SquareResourceScreenConfig WN_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_wn, 128));
	public static SquareResourceScreenConfig WN_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_wn, 128));
	public static SquareResourceScreenConfig WN_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_wn, 128));
	public static SquareResourceScreenConfig WN_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_wn, 128));
	public static SquareResourceScreenConfig WN_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_wn, 128));

	public static SquareResourceScreenConfig BN_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_bn, 128));
	public static SquareResourceScreenConfig BN_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_bn, 128));
	public static SquareResourceScreenConfig BN_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_bn, 128));
	public static SquareResourceScreenConfig BN_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_bn, 128));
	public static SquareResourceScreenConfig BN_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_bn, 128));
	
	public static SquareResourceScreenConfig WK_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_wk, 128));
	public static SquareResourceScreenConfig WK_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_wk, 128));
	public static SquareResourceScreenConfig WK_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_wk, 128));
	public static SquareResourceScreenConfig WK_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_wk, 128));
	public static SquareResourceScreenConfig WK_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_wk, 128));

	public static SquareResourceScreenConfig BK_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_bk, 128));
	public static SquareResourceScreenConfig BK_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_bk, 128));
	public static SquareResourceScreenConfig BK_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_bk, 128));
	public static SquareResourceScreenConfig BK_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_bk, 128));
	public static SquareResourceScreenConfig BK_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_bk, 128));

	public static SquareResourceScreenConfig WR_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_wr, 128));
	public static SquareResourceScreenConfig WR_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_wr, 128));
	public static SquareResourceScreenConfig WR_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_wr, 128));
	public static SquareResourceScreenConfig WR_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_wr, 128));
	public static SquareResourceScreenConfig WR_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_wr, 128));

	public static SquareResourceScreenConfig BR_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_br, 128));
	public static SquareResourceScreenConfig BR_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_br, 128));
	public static SquareResourceScreenConfig BR_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_br, 128));
	public static SquareResourceScreenConfig BR_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_br, 128));
	public static SquareResourceScreenConfig BR_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_br, 128));

	public static SquareResourceScreenConfig WQ_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_wq, 128));
	public static SquareResourceScreenConfig WQ_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_wq, 128));
	public static SquareResourceScreenConfig WQ_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_wq, 128));
	public static SquareResourceScreenConfig WQ_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_wq, 128));
	public static SquareResourceScreenConfig WQ_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_wq, 128));

	/**
	 * Drawable ids come from the generated R class, so a renamed or deleted image file breaks
	 * compilation here rather than at run time.
	 */
	public static SquareResourceScreenConfig BQ_S1_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t1_bq, 128));
	public static SquareResourceScreenConfig BQ_S2_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t2_bq, 128));
	public static SquareResourceScreenConfig BQ_S3_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t3_bq, 128));
	public static SquareResourceScreenConfig BQ_S4_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t4_bq, 128));
	public static SquareResourceScreenConfig BQ_S5_CONFIG = new SquareResourceScreenConfig(new SquareImageResource(R.drawable.t5_bq, 128));

	/**
	 * Returns the delegation service without creating it, so it gives null until
	 * getDelegationService has run once; callers must handle null.
	 */
	synchronized public static DelegationService getCurrentDelegationService() {
		return delegationService;
	}

	/**
	 * Lazy creation: the null test and the assignment run under the class lock that every
	 * synchronized static getter here shares, so two threads cannot each build an instance.
	 */
	synchronized public static DataMigrationService getDataMigrationService() {
		if(dataMigrationService == null) {
			dataMigrationService = new DataMigrationService();
		}
		return dataMigrationService;
	}

	/**
	 * Same lazy pattern; after this has run once, getCurrentDelegationService returns this same
	 * object.
	 */
	synchronized public static DelegationService getDelegationService() {
		if(delegationService == null) {
			delegationService = new DelegationService();
		}
		return delegationService;
	}

	/**
	 * The constructor runs while the class lock is held, so a slow constructor stalls callers of
	 * every other getter until it returns.
	 */
	synchronized public static EnhancedPuzzleService getEnhancedPuzzleService() {
		if(enhancedPuzzleService == null) {
			enhancedPuzzleService = new EnhancedPuzzleService();
		}
		return enhancedPuzzleService;
	}

	/**
	 * If the constructor throws, the field stays null and the exception reaches the caller; the
	 * next call tries to create the instance again.
	 */
	synchronized public static ExternalStorageService getExternalStorageService() {
		if(externalStorageService == null) {
			externalStorageService = new ExternalStorageService();
		}
		return externalStorageService;
	}

	/**
	 * Returns the identical object on every call after the first, so any state kept inside the
	 * storage service is shared app-wide.
	 */
	synchronized public static InternalStorageService getInternalStorageService() {
		if(internalStorageService == null) {
			internalStorageService = new InternalStorageService();
		}
		return internalStorageService;
	}
	
	/**
	 * Backs the multiPuzzlePackService field; this shorter getter name is the only way other
	 * classes reach it.
	 */
	synchronized public static MultiPuzzlePackService getMultiPackService() {
		if(multiPuzzlePackService == null) {
			multiPuzzlePackService = new MultiPuzzlePackService();
		}
		return multiPuzzlePackService;
	}
	
	/**
	 * Created on first request only, so nothing is built for the play sequence until some caller
	 * asks for it.
	 */
	synchronized public static MultiPuzzlePacksPuzzlePlaySequenceService getMultiPuzzlePacksPuzzlePlaySequenceService() {
		if(multiPuzzlePacksPuzzlePlaySequenceService == null) {
			multiPuzzlePacksPuzzlePlaySequenceService = new MultiPuzzlePacksPuzzlePlaySequenceService();
		}
		return multiPuzzlePacksPuzzlePlaySequenceService;
	}

	/**
	 * Its field is named nowUnsupportedExternalStorageService; like the others, it is created at
	 * most once, under the class lock.
	 */
	synchronized public static NowUnsupportedInAndroidExternalStorageService getNowUnsupportedInAndroidExternalStorageService() {
		if(nowUnsupportedExternalStorageService == null) {
			nowUnsupportedExternalStorageService = new NowUnsupportedInAndroidExternalStorageService();
		}
		return nowUnsupportedExternalStorageService;
	}
	
	/**
	 * Follows the same order of lock, null test, create and return; creating before the null test
	 * would replace the instance on each call.
	 */
	synchronized public static PuzzlePackMetadataService getPuzzlePackMetadataService() {
		if(puzzlePackMetadataService == null) {
			puzzlePackMetadataService = new PuzzlePackMetadataService();
		}
		return puzzlePackMetadataService;
	}

	/**
	 * Hands out the single Glicko2RatingCalculator, so any state it holds is shared by every
	 * caller.
	 */
	synchronized public static Glicko2RatingCalculator getRatingService() {
		if(ratingCalculator == null) {
			ratingCalculator = new Glicko2RatingCalculator();
		}
		return ratingCalculator;
	}

	/**
	 * Lazily created; because the getter is static, callers need no Context or Application
	 * reference to reach it.
	 */
	synchronized public static ScreenSwitcherService getScreenSwitcherService() {
		if(screenSwitcherService == null) {
			screenSwitcherService = new ScreenSwitcherService();
		}
		return screenSwitcherService;
	}
	
	/**
	 * Can be called from any thread, since the null test and creation happen under one lock.
	 */
	synchronized public static ShareService getShareService() {
		if(shareService == null) {
			shareService = new ShareService();
		}
		return shareService;
	}

	/**
	 * Sound and vibration services are also single shared instances, created on first request and
	 * never released here.
	 */
	synchronized public static SoundService getSoundService() {
		if(soundService == null) {
			soundService = new SoundService();
		}
		return soundService;
	}

	synchronized public static VibrationService getVibrationService() {
		if(vibrationService == null) {
			vibrationService = new VibrationService();
		}
		return vibrationService;
	}

	/**
	 * Runs when Android creates this application object, after static initialization has built the
	 * square configs.
	 */
	@Override
	public void onCreate() {		
		super.onCreate();
		// Any exception from PlayGamesSdk.initialize is caught and dropped, so startup continues
		// and no error is logged or reported.
		try {
			PlayGamesSdk.initialize(this);
		}catch(Exception Ex){/*do nothing*/}
	}
}
