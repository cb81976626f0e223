/*
 * Named integer request codes; each constant carries a distinct value that get() returns.
 */
package com.solvavex.solitaire.ui;

public enum  RequestCode {


    REQUEST_CODE_RATE_APP(1451),

    REQUEST_CODE_XPROMO_INTERSTITIAL(1455),

    REQUEST_CODE_XPROMO_INTERSTITIAL_ROUND(1464),

    freeMagic(1456),
    sevenDays(1457),
    inactiveUser(1458),
    saleEnd(1459),
    saleStart(1460),
    tourneyReady(1461),
    leaderboardReset(1462),
    saleMegaPending(1463),

    emailSend(1465),
    /**
     * The two purchase codes use 100 and 101, outside the 14xx range of the others.
     */
    buyMagic(100),
    buyDeck(101);

    int code;

    RequestCode(int code) {
        this.code = code;
    }

    public int get() {
        return code;
    }
}
