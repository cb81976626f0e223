/*
 * Holds public fields for one game report: the player's display name and account ids, device and
 * app details, timing, segment and paying status, plus the GameResults.Results payload.
 */
package com.solvavex.solitaire.models;

import com.solvavex.solitaire.tourney.stats.GameResults;

public class GameStats {

    public String         display_name;
    public String         facebook_id;
    public String         playgames_id;
    public String         timestamp;
    public Long           timezone;
    public String         udid;
    public String         app_version;
    public String          push_token;
    public GameResults.Results game_results;
    public String          segment;
    public String          payingStatus;
    public String          session_id;
    public String          platform_id;
}
