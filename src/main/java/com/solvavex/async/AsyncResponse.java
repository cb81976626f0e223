package com.solvavex.async;

/**
 * Base of the results that AsyncRequests return.
 */
public class AsyncResponse {
}
