// Stand-in for the rockyou analytics SDK's AndroidLogger: the Android message logger. The app only
// builds messages (they keep their fields in memory); nothing is sent.
package com.rockyou.analytics.logging;

public class AndroidLogger implements Logger {
    public AndroidLogger() {
    }
}
