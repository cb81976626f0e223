package com.solvavex.solitaire.feedback;

/**
 * What the feedback form sends to MobileFeedback: the user's text with account and device details,
 * serialized by Gson.
 */
public class FeedbackData {
    public String facebookId;
    public String sessionId;
    public String userId;
    public String appVersion;
    public String deviceId;
    public String appPackageName;
    public String screenResolution;
    public String screenDensity;
    public String payingStatus;
    public String deviceLanguage;
    public String userEmail;
    public String messageContent;
    public String androidId;
    public String isRooted;
    public String phoneModel;
    public String phoneBrand;
    public String product;
    public String device;
    public String androidVersion;
    public long maxMemory;
    public String networkType;
}
