// Stand-in for the rockyou analytics SDK's Logger: the type of the app's message logger.
package com.rockyou.analytics.logging;

public interface Logger {
}
