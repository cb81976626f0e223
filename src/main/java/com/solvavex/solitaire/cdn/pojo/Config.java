package com.solvavex.solitaire.cdn.pojo;

/**
 * The CDN control file (update.json) as Gson reads it. Its feature flags are read from the raw
 * JSON by ConfigHandler; this keeps the update block.
 */
public class Config {
    Update update;
    /**
     * When the control data was received (ms); not part of the file.
     */
    transient long localTime;

    public void setLocalTime(long localTime) {
        this.localTime = localTime;
    }

    public boolean hasUpdate() {
        return update != null;
    }

    public boolean hasUpdateConfig() {
        return update != null && update.config != null;
    }

    public Update getUpdate() {
        return update;
    }

    public String getDescription(String appVersion, String locale, boolean html) {
        return update.getDescription(appVersion, locale, html);
    }
}
