/*
 * Collects the string names shared by the code that reads and writes remote records: table names
 * for users and games, field keys on those records, game status values, keys inside stats arrays,
 * feature-config fields and leaderboard fields. Every member is a compile-time String constant.
 * Changing a value changes which stored field is written or looked up, not only the local name.
 */
package com.solvavex.solitaire.social.parse;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers below add
 * nothing. Implementing the interface only brings these names into scope.
 */
public interface Constants {

    // Tables
    public static final String B_USER = "Users";
    public static final String B_GAME = "Games";

    /**
     * A tag name rather than a table name, and its value differs from B_GAME.
     */
    public static final String TAG_CACHED_GAME = "GamesCached";

    // Keys
    public static final String K_USER_FACEBOOK_ID = "facebook_id";
    public static final String K_USER_PLATFORM_ID = "platform_id";
    public static final String K_USER_DISPLAY_NAME = "display_name";
    public static final String K_USER_APP_VERSION = "app_version";
    public static final String K_USER_LEVEL = "user_level";
    public static final String K_USER_RUN_COUNT = "run_count";
    public static final String K_USER_GAMES_PLAYED_RELATION = "games_played";
    public static final String K_USER_MAGIC = "user_magic";

    /**
     * Field keys for a game record. They are separate from the user keys above even where they
     * look related, such as K_GAME_USER and K_GAME_USER_ID.
     */
    public static final String K_GAME_ROUND = "round";
    public static final String K_GAME_USER = "user";
    public static final String K_GAME_USER_ID = "user_id";
    public static final String K_GAME_SCORE = "user_score";
    public static final String K_GAME_SCORE_OPPONENT = "opponent_score";
    public static final String K_GAME_STATUS = "game_status";
    public static final String K_GAME_USER_REGISTERED = "registered_user";
    public static final String K_GAME_MAGIC_USED = "magic_used";
    public static final String K_CLOUD_GAME_RESULTS = "game_results";

    public static final String V_GAME_STATUS_WON = "won";
    public static final String V_GAME_STATUS_WON_4K = "won_4k";
    public static final String V_GAME_STATUS_LOST = "lost";
    public static final String V_GAME_STATUS_FORFEIT = "forfeit";
    public static final String V_GAME_STATUS_ABBANDON = "abandon";

    public static final String K_STATS_LOCAL_TITLE = "title";
    public static final String K_STATS_LOCAL_VALUE = "value";

    /**
     * Two constants in one declaration, as on several lines below. Both name keys in a response.
     */
    public static final String  K_RESPONSE_OBJ_ID = "objectId", K_RESULT = "result";

    // Array keys
    public static final String J_gamesPlayed = "gamesPlayed", J_gamesWon = "gamesWon", J_gamesWon4K = "gamesWon4K";
    public static final String J_tourneysPlayed = "tourneysPlayed", J_tourneysWon = "tourneysWon";
    public static final String J_tourneysPlayedThisWeek = "tourneysPlayedThisWeek", J_tourneysWonThisWeek = "tourneysWonThisWeek";
    public static final String J_tourneysPlayedLastWeek = "tourneysPlayedLastWeek", J_tourneysWonLastWeek = "tourneysWonLastWeek";
    public static final String J_tourneysPlayedThisMonth = "tourneysPlayedThisMonth", J_tourneysWonThisMonth = "tourneysWonThisMonth";
    public static final String J_tourneysPlayedLastMonth = "tourneysPlayedLastMonth", J_tourneysWonLastMonth = "tourneysWonLastMonth";

    /**
     * Keys of a feature-config entry: an enabled flag, the feature name, an availability time
     * window and a version range.
     */
    public static final String K_CONFIG_ENABLED = "enabled", K_CONFIG_FEATURE = "feature";
    public static final String K_CONFIG_AFTER = "availableAfter", K_CONFIG_BEFORE = "availableBefore";
    public static final String K_MIN_VERSION = "minVersion", K_MAX_VERSION = "maxVersion";

    public static final String K_OBJ_USER_ID = "obj_id_user", K_OBJ_REG_ID = "obj_id_reg";

    public static final String K_RESPONSE_INSTALLATION_OBJ = "installationObj";

    public static final String K_LEADER_RANK = "rank";
    public static final String K_LEADER_RANK_TYPE = "rankType";
    public static final String K_LEADER_WINS = "tourney_wins";
    public static final String K_LEADER_POSITION = "position";
    public static final String K_LEADER_SPLIT = "split";
    public static final String K_LEADER_PLAYERS = "players";

}
