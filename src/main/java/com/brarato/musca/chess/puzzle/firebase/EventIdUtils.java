/*
 * Holds the string names of analytics events, grouped as on/off preference pairs, app and pack
 * actions, threshold pairs, screen and puzzle actions, consent errors, and primary and fallback ad
 * outcomes. Each constant is a compile-time String constant, so Java copies its value into every
 * class that reads it, and a changed value reaches those classes only when they are recompiled. A
 * value becomes the App Center event name when passed to AppCenterUtils.logTypicalEvent, or the
 * Firebase item id when passed to FirebaseUtils.logEvent. All values are distinct, so no two
 * constants report under the same name; keep it so when adding one.
 */
package com.brarato.musca.chess.puzzle.firebase;

public class EventIdUtils {
    /**
     * Fourteen constants in seven on/off pairs, each pair naming both states of one preference,
     * with values ending in _pref. The BOARD_COORD_* values spell board_coords, so search logs by
     * value rather than by constant name.
     */
    public static final String VIBRATE_ON_EVENT_ID = "vibrate_on_pref";
    public static final String VIBRATE_OFF_EVENT_ID = "vibrate_off_pref";
    public static final String SOUND_ON_EVENT_ID = "sound_on_pref";
    public static final String SOUND_OFF_EVENT_ID = "sound_off_pref";
    public static final String RETRY_FAILED_PUZZLE_ON_EVENT_ID = "retry_failed_puzzle_on_pref";
    public static final String RETRY_FAILED_PUZZLE_OFF_EVENT_ID = "retry_failed_puzzle_off_pref";
    public static final String KEEP_SCREEN_ON_EVENT_ID = "keep_screen_on_pref";
    public static final String KEEP_SCREEN_OFF_EVENT_ID = "keep_screen_off_pref";
    public static final String CONFIRM_MOVE_ON_EVENT_ID = "confirm_move_on_pref";
    public static final String CONFIRM_MOVE_OFF_EVENT_ID = "confirm_move_off_pref";
    public static final String ARROW_ON_EVENT_ID = "arrow_on_pref";
    public static final String ARROW_OFF_EVENT_ID = "arrow_off_pref";
    public static final String BOARD_COORD_ON_EVENT_ID = "board_coords_on_pref";
    public static final String BOARD_COORD_OFF_EVENT_ID = "board_coords_off_pref";

    public static final String CHANGE_CHESS_SET_EVENT_ID = "change_chess_set";
    public static final String CHANGE_BOARD_PREFERENCE_EVENT_ID = "change_chess_board";
    /**
     * SHARE_APP logs share_app, which is distinct from EVENT_SHARE below, which logs share.
     */
    public static final String SHARE_APP = "share_app";
    public static final String RATE_APP_EVENT_ID = "rate_app";
    public static final String OUR_APPS_EVENT_ID = "our_apps_visit";
    public static final String PRO_VERSION_EVENT_ID = "pro_version_visit";
    public static final String IMPORT_CHESS_PUZZLE_PACK = "import_puzzle_pack";
    public static final String REMOVE_CHESS_PUZZLE_PACK = "remove_puzzle_pack";
    public static final String USE_AS_PUZZLE_SOURCE = "use_as_puzzle_source";
    public static final String DONT_USE_AS_PUZZLE_SOURCE = "dont_use_as_puzzle_source";
    public static final String OPEN_IN_AYC = "open_puzzle_in_ayc";
    public static final String RESET_ELO_EVENT_ID = "reset_elo";

    /**
     * EVENT_VISIT_PUZZLE_PACKS uses the EVENT_ prefix while its neighbours use the _EVENT_ID
     * suffix; both naming styles hold plain event names and nothing else.
     */
    public static final String EVENT_VISIT_PUZZLE_PACKS = "visit_puzzle_packs";
    /**
     * Paired by a shared threshold: lt against gte at 10 for variation length and at 3 for
     * multi_pv. A caller picking between them for a length of exactly 10 matches gte_10, and for 9
     * matches lt_10.
     */
    public static final String VARIATION_LENGTH_LT_10_EVENT_ID = "variation_length_lt_10";
    public static final String VARIATION_LENGTH_GTE_10_EVENT_ID = "variation_length_gte_10";
    public static final String MULTI_PV_LT_3_EVENT_ID = "multi_pv_lt_3";
    public static final String MULTI_PV_GTE_3_EVENT_ID = "multi_pv_gte_3";

    public static final String EVENT_ABOUT = "about";
    public static final String EVENT_STATISTICS = "statistics";
    public static final String EVENT_SETTINGS = "settings";
    public static final String EVENT_NEXT_PUZZLE = "next_puzzle";
    public static final String EVENT_NAVIGATE_FORWARD_IN_SOLUTION = "solution_next";
    public static final String EVENT_NAVIGATE_BACKWARD_IN_SOLUTION = "solution_prev";
    public static final String EVENT_ANALYZE_START = "analyze_start";
    public static final String EVENT_ANALYZE_STOP = "analyze_stop";
    public static final String EVENT_RESIGN = "resign";
    /**
     * Both values end in _error, although the constant names do not.
     */
    public static final String INITIALIZATION_CONSENT_EVENT_ID = "initialization_consent_error";
    public static final String RETRY_CONSENT_EVENT_ID = "retry_consent_error";
    public static final String CLEARED_VIEW_MODEL_EVENT = "on_cleared_view_model_state";
    public static final String EVENT_REQUEST_FALLBACK_AD = "request_fallback_ad";
    public static final String EVENT_NOT_REQUEST_FALLBACK_AD = "not_request_fallback_ad";
    public static final String EVENT_APP_START = "start_app";
    public static final String EVENT_ELO_GRAPH = "elo_graph";
    public static final String EVENT_REDO_IN_ANALYSIS = "redo";
    public static final String EVENT_UNDO_IN_ANALYSIS = "undo";
    public static final String EVENT_SHARE = "share";
    /**
     * Primary and fallback ad events use the same outcome suffixes: loaded, clicked, closed,
     * impression, failed_loading and failed_to_show. The FAILED_TO_LOAD constants log
     * failed_loading, not failed_to_load.
     */
    public static final String EVENT_PRIMARY_AD_LOADED = "primary_ad_loaded";
    public static final String EVENT_PRIMARY_AD_CLICKED = "primary_ad_clicked";
    public static final String EVENT_PRIMARY_AD_CLOSED = "primary_ad_closed";
    public static final String EVENT_PRIMARY_AD_IMPRESSION = "primary_ad_impression";
    public static final String EVENT_PRIMARY_AD_FAILED_TO_LOAD = "primary_ad_failed_loading";
    public static final String EVENT_PRIMARY_AD_FAILED_TO_SHOW = "primary_ad_failed_to_show";
    public static final String EVENT_FALLBACK_AD_IMPRESSION = "fallback_ad_impression";
    public static final String EVENT_FALLBACK_AD_CLICKED = "fallback_ad_clicked";
    public static final String EVENT_FALLBACK_AD_LOADED = "fallback_ad_loaded";
    public static final String EVENT_FALLBACK_AD_FAILED_TO_LOAD = "fallback_ad_failed_loading";
    public static final String EVENT_FALLBACK_AD_FAILED_TO_SHOW = "fallback_ad_failed_to_show";
    public static final String EVENT_FALLBACK_AD_CLOSED = "fallback_ad_closed";
    /**
     * These three values add retry outcomes for the fallback ad, prefixed retry_ or max_retry_, so
     * they stay apart from the plain fallback_ad_ values above.
     */
    public static final String EVENT_RETRY_FALLBACK_AD_LOADED = "retry_fallback_ad_loaded";
    public static final String EVENT_RETRY_REQUEST_FALLBACK_AD = "retry_request_fallback_ad";
    public static final String EVENT_MAX_RETRY_FAILED_REQUEST_FALLBACK_AD = "max_retry_failed_request_fallback_ad";
    public static final String WRITE_REVIEW = "write_review";
}
