/*
 * Describes an announced release: its version, per-version changelog texts and control rules that
 * turn days and views since the update into an escalation stage. getStage and getDescription both
 * pick their data by the running app version: getMatch takes the first matching control rule after
 * sorting, and getMatchingDescription collects changelog entries newer than the app. getConfig
 * exposes the optional config block as feature overrides.
 */
package com.solvavex.solitaire.cdn.pojo;

import com.solvavex.android.util.Utils;
import com.solvavex.build.Feature;
import com.solvavex.build.FeatureDef;
import com.solvavex.solitaire.behaviour.update.Nagging.UpdateStage;

import java.util.Arrays;
import java.util.Comparator;

import net.zenvevik.android.utils.Logger;

public class Update {
    String releaseVersion;
    Changelog[] changelog;
    Ctrl[] ctrl;
    Config config;
    Long utcLive;

    /**
     * Sample of the update section layout with the config, releaseVersion, changelog and ctrl
     * keys.
     */
    public static final String UPDATE_EX = "\"update\" : {\n" +
            "    \"config\" : {\n" +
            "      \"displayNaggingOnEndGame\" : false\n" +
            "    },\n" +
            "    \"releaseVersion\" : \"1.0.22\",\n" +
            "    \"changelog\" : [\n" +
            "      {\n" +
            "        \"version\" : \"1.0.22\",\n" +
            "        \"changes\" : [\n" +
            "          {\n" +
            "            \"locale\" : \"en\",\n" +
            "            \"description\" : \"You can now play in Landscape on tablets!\nIn this version, the Statistics have been reset, and are now linked to your facebook account.\nKeep in mind that games played while not logged in with facebook will be attributed to the next account that is used.\"\n" +
            "          }\n" +
            "        ]\n" +
            "      }\n" +
            "    ],\n" +
            "    \"ctrl\" : [\n" +
            "      {\n" +
            "        \"minVersion\" : \"1.0.21\",\n" +
            "        \"daysStage1\" : 2,\n" +
            "        \"daysStage2\" : 3\n" +
            "        \"daysStage3\" : 4,\n" +
            "        \"viewsStage3\" : 3\n" +
            "      },\n" +
            "      {\n" +
            "        \"daysStage1\" : 2,\n" +
            "        \"daysStage2\" : 3\n" +
            "        \"daysStage3\" : 4,\n" +
            "        \"viewsStage3\" : 3\n" +
            "      }\n" +
            "    ]\n" +
            "  }";

    Comparator<Ctrl> matchComparator = new Comparator<Ctrl>() {
        @Override
        public int compare(Ctrl o1, Ctrl o2) {
            return o1.compareTo(o2);
        }
    };

    public UpdateStage getStage(String appVersion, int daysSinceUpdate, int viewsOnWifiSinceUpdate, boolean allViews, boolean viewsCheck) {
        Ctrl matchCtrl = getMatch(appVersion);
        if (matchCtrl == null) {
            Logger.d("no match found for control object ");
            return UpdateStage.NO_UPDATE;
        }
        Logger.d("appVersion " + appVersion + " elapsedDays " + daysSinceUpdate + " viewsOnWifiToday " + viewsOnWifiSinceUpdate);
        Logger.d("ctrl " + matchCtrl);

        // Stage3 needs viewsCheck, allViews and the rule's days-and-views test together; otherwise
        // the day thresholds are tried from Stage2 down to Stage1, so the highest stage reached
        // wins.
        if (viewsCheck && allViews && matchCtrl.isStage3(daysSinceUpdate,viewsOnWifiSinceUpdate)) {
            return UpdateStage.Stage3;
        } else if (matchCtrl.isStage2(daysSinceUpdate)) {
            return UpdateStage.Stage2;
        } else if (matchCtrl.isStage1(daysSinceUpdate)) {
            return UpdateStage.Stage1;
        } else {
            return UpdateStage.NO_UPDATE;
        }
    }

    public Feature[] getConfig() {
        // No config block means no overrides; otherwise one feature maps displayNaggingOnEndGame
        // to the flag that Nagging.hasRestriction reads.
        if (config == null) {
            return new Feature[]{};
        } else {
            return new Feature[]{
                   new Feature(FeatureDef.FT_NAGGING_DISPLAY_ENDGAME, config.displayNaggingOnEndGame),
            };
        }
    }

    public String getDescription(String appVersion, String locale, boolean asHtml) {
        String description = getMatchingDescription(appVersion, locale, asHtml);
        // Falls back to English when the requested locale yields nothing; the result is still null
        // if English has no text either.
        if (description == null) {
            description = getMatchingDescription(appVersion, "en", asHtml);
        }
        return description;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public Ctrl getMatch(String appVersion) {
        if (ctrl == null || ctrl.length == 0) {
            return null;
        }
        // Sorts the array in place by Ctrl's natural order, so the first candidate that matches in
        // that order is returned.
        Arrays.sort(ctrl);
        for (Ctrl candidate : ctrl) {
            if (candidate.matches(appVersion)) {
                return candidate;
            }
        }
        return null;
    }

    public boolean hasNewerVersion(String appVersion) {
        // A missing release version or app version counts as no update.
        if (releaseVersion == null) {
            return false;
        }
        if (appVersion == null) {
            return false;
        }
        boolean hasNewerVersion = Utils.isVersionNewer(appVersion,this.releaseVersion);
        Logger.d("hasNewerVersion " + appVersion + " " + this.releaseVersion + " -> " + hasNewerVersion);
        return hasNewerVersion;
    }

    private String getMatchingDescription(String appVersion,String locale, boolean asHtml) {
        if (changelog == null) {
            return null;
        }
        // Sorting changes the stored order of changelog; the loop below stops at the first entry
        // not newer than appVersion, so entries after it are never read.
        Arrays.sort(changelog);
        StringBuilder sb = new StringBuilder();
        for (Changelog currentVersion : changelog) {
            if (Utils.isVersionNewer(appVersion,currentVersion.version)) {
                String description = currentVersion.getMatchingDescription(locale);
                // do we have a description ?
                if (description != null) {
                    // Plain text joins entries with a newline, so matching entries A and B give A,
                    // a newline, then B; HTML opens a table before the first row and adds one row
                    // per version, the version in bold beside its text.
                    if (sb.length() > 0 && !asHtml) {
                        sb.append("\n");
                    }
                    if (asHtml) {
                        if (sb.length() == 0) {
                            sb.append("<table cellspacing=\"2em\">");
                        }
                        sb.append("<tr>");
                            sb.append("<td valign=\"top\">");
                            sb.append("<b>");
                                sb.append(currentVersion.version);
                            sb.append("</b>");
                            sb.append("</td>");
                            sb.append("<td>");
                                sb.append(description);
                            sb.append("</td>");
                        sb.append("</tr>");
                    } else {
                        sb.append(description);
                    }
                }
            } else {
                break;
            }
        }
        // The table is closed only when at least one row was written.
        if (asHtml && sb.length() != 0) {
            sb.append("</table>");
        }
        // do we have any description? return it
        if (sb.length() != 0) {
            return sb.toString();
        }
        // Null here lets getDescription try the English fallback.
        return null;
    }

    class Config {
        public Boolean displayNaggingOnEndGame;
    }


}
