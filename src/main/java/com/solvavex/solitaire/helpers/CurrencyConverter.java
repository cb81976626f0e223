/*
 * Converts an amount in a given currency code into US dollars, using a fixed table of per-dollar
 * rates embedded as a JSON string. convertToUSD returns USD amounts unchanged and checks any other
 * code against java.util.Currency. It then asks getRate to parse the table and invert the rate for
 * that code. Both methods report failure by returning -1 and sending the exception to analytics.
 * Nothing is cached, so every conversion parses the whole table again.
 */
package com.solvavex.solitaire.helpers;

import com.solvavex.solitaire.analytics.AnalyticsHelper;

import java.util.Currency;

import org.json.JSONObject;

public class CurrencyConverter {
    /**
     * Each value under "rates" is how many units of that currency one US dollar buys, with USD
     * itself at 1; getRate inverts these, so entries must be positive numbers keyed by the same
     * three-letter codes callers pass in.
     */
    public static final String USD_RATES = "{\"base\": \"USD\",  \"rates\": {    \"AED\": 3.67273,    \"AFN\": 56.3435,    \"ALL\": 105.374,    \"AMD\": 412.176,    \"ANG\": 1.78708,    \"AOA\": 97.646151,    \"ARS\": 8.394508,    \"AUD\": 1.073338,    \"AWG\": 1.7825,    \"AZN\": 0.784233,    \"BAM\": 1.483028,    \"BBD\": 2,    \"BDT\": 77.51146,    \"BGN\": 1.48093,    \"BHD\": 0.377283,    \"BIF\": 1544.666667,    \"BMD\": 1,    \"BND\": 1.25229,    \"BOB\": 6.93296,    \"BRL\": 2.27804,    \"BSD\": 1,    \"BTC\": 0.0019971888,    \"BTN\": 60.4732,    \"BWP\": 8.932014,    \"BYR\": 10397.5,    \"BZD\": 2.00297,    \"CAD\": 1.094483,    \"CDF\": 923.866667,    \"CHF\": 0.915692,    \"CLF\": 0.02421,    \"CLP\": 583.371996,    \"CNY\": 6.154238,    \"COP\": 1924.903333,    \"CRC\": 542.890001,    \"CUP\": 1.002775,    \"CVE\": 82.777625,    \"CZK\": 21.07906,    \"DJF\": 179.260119,    \"DKK\": 5.649478,    \"DOP\": 43.45822,    \"DZD\": 80.306099,    \"EEK\": 11.838475,    \"EGP\": 7.148626,    \"ERN\": 15.062575,    \"ETB\": 19.89834,    \"EUR\": 0.757854,    \"FJD\": 1.853226,    \"FKP\": 0.603267,    \"GBP\": 0.603267,    \"GEL\": 1.74046,    \"GGP\": 0.603267,    \"GHS\": 3.706663,    \"GIP\": 0.603267,    \"GMD\": 39.782,    \"GNF\": 7003.666667,    \"GTQ\": 7.82194,    \"GYD\": 205.603749,    \"HKD\": 7.750289,    \"HNL\": 21.10376,    \"HRK\": 5.77811,    \"HTG\": 44.99914,    \"HUF\": 237.3266,    \"IDR\": 11702.966667,    \"ILS\": 3.54339,    \"IMP\": 0.603267,    \"INR\": 60.4353,    \"IQD\": 1177.025067,    \"IRR\": 26386.333333,    \"ISK\": 116.307999,    \"JEP\": 0.603267,    \"JMD\": 112.854999,    \"JOD\": 0.707896,    \"JPY\": 104.007101,    \"KES\": 88.413241,    \"KGS\": 52.333,    \"KHR\": 4067.346367,    \"KMF\": 371.796403,    \"KPW\": 900,    \"KRW\": 1020.468331,    \"KWD\": 0.284329,    \"KYD\": 0.827932,    \"KZT\": 182.446,    \"LAK\": 8048.89,    \"LBP\": 1509.916667,    \"LKR\": 130.174,    \"LRD\": 91.50915,    \"LSL\": 10.72826,    \"LTL\": 2.61516,    \"LVL\": 0.531909,    \"LYD\": 1.2292,    \"MAD\": 8.44588,    \"MDL\": 13.91028,    \"MGA\": 2551,    \"MKD\": 46.55248,    \"MMK\": 974.493,    \"MNT\": 1829.333333,    \"MOP\": 8.00069,    \"MRO\": 292.041,    \"MTL\": 0.683738,    \"MUR\": 30.79748,    \"MVR\": 15.38998,    \"MWK\": 396.035998,    \"MXN\": 13.12114,    \"MYR\": 3.16657,    \"MZN\": 30.460475,    \"NAD\": 10.72336,    \"NGN\": 162.276001,    \"NIO\": 26.212,    \"NOK\": 6.175853,    \"NPR\": 97.355941,    \"NZD\": 1.195829,    \"OMR\": 0.385011,    \"PAB\": 1,    \"PEN\": 2.8331,    \"PGK\": 2.48098,    \"PHP\": 43.83704,    \"PKR\": 102.046001,    \"PLN\": 3.168868,    \"PYG\": 4284.703255,    \"QAR\": 3.64148,    \"RON\": 3.33131,    \"RSD\": 89.113641,    \"RUB\": 36.16424,    \"RWF\": 691.96,    \"SAR\": 3.75055,    \"SBD\": 7.25654,    \"SCR\": 12.84897,    \"SDG\": 5.7055,    \"SEK\": 6.936418,    \"SGD\": 1.250307,    \"SHP\": 0.603267,    \"SLL\": 4383.333333,    \"SOS\": 837.833333,    \"SRD\": 3.275,    \"STD\": 18514.666667,    \"SVC\": 8.7774,    \"SYP\": 152.137499,    \"SZL\": 10.72934,    \"THB\": 31.98186,    \"TJS\": 4.9804,    \"TMT\": 2.8501,    \"TND\": 1.73532,    \"TOP\": 1.846513,    \"TRY\": 2.179663,    \"TTD\": 6.35759,    \"TWD\": 30.0135,    \"TZS\": 1664.333333,    \"UAH\": 13.4683,    \"UGX\": 2594.5,    \"USD\": 1,    \"UYU\": 24.06104,    \"UZS\": 2344.379961,    \"VEF\": 6.2922,    \"VND\": 21183.333333,    \"VUV\": 94.599999,    \"WST\": 2.307886,    \"XAF\": 497.56228,    \"XAG\": 0.05163012,    \"XAU\": 0.00078309,    \"XCD\": 2.70154,    \"XDR\": 0.657914,    \"XOF\": 497.27,    \"XPF\": 90.26472,    \"YER\": 214.926,    \"ZAR\": 10.69232,    \"ZMK\": 5253.075255,    \"ZMW\": 6.083375,    \"ZWL\": 322.355006  }  }";

    /**
     * Get currency exchange rate
     *
     * @param rates    Data in JSON format with a "rates" object keyed by currency code
     * @param currency Source currency 3 letter code
     * @return Currency exchange rate to USD, or -1 if the data does not contain it
     */
    public static double getRate(String rates, String currency) {
        try {
            // The whole string is parsed on every call, and a malformed string throws here and
            // ends in the -1 branch below.
            JSONObject jsonObject = new JSONObject(rates);
            // getJSONObject and getDouble throw a JSONException when the "rates" object or the
            // code is absent, so a code missing from the table also yields -1 rather than a
            // default rate.
            double value = jsonObject.getJSONObject("rates").getDouble(currency);
            // Inverting turns units-per-dollar into dollars-per-unit; for "BBD": 2 this returns 1
            // / 2 = 0.5.
            return 1d / value;
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return -1;
        }
    }

    /**
     * Returns the amount in US dollars, or -1 when the code is not a known Currency or has no
     * usable rate in USD_RATES; sourceCurrency must not be null, since equals is called on it
     * first.
     */
    public static double convertToUSD(String sourceCurrency, double amount) {
        // USD skips the table entirely, so the amount comes back unchanged whatever its value.
        if (sourceCurrency.equals("USD")) {
            return amount;
        }

        try {
            // Currency.getInstance throws for codes the runtime does not know as ISO 4217 codes,
            // so such a code returns -1 here even if the table lists it; the returned instance
            // itself is not used.
            Currency.getInstance(sourceCurrency);
        } catch (Exception e) {
            AnalyticsHelper.logCrashlyticsException(e);
            return -1;
        }

        double rate = getRate(USD_RATES, sourceCurrency);
        // Any negative rate is treated as the failure value from getRate.
        if (rate < 0) {
            return -1;
        }
        // For example, 10 BBD gives 10 * 0.5 = 5 US dollars.
        return amount * rate;
    }
}
