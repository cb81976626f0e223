/*
 * Keeps in-memory logs of request and response texts in one lazily created shared instance. Each
 * log call joins tag and message into a single entry, turns every comma into a newline and appends
 * the entry to its list. Entries accumulate until a delete method clears that list. The getters
 * return the live lists, which are also public fields, so callers see and can change later
 * additions.
 */
package com.solvavex.solitaire.helpers;

import java.util.ArrayList;
import java.util.List;

public class LogRequestsHelper {

    private static LogRequestsHelper instance;

    public List<String> requestsList = new ArrayList<String>();
    public List<String> responsesList = new ArrayList<String>();

    /**
     * Created on first call; later calls return the same object, so both lists are shared by all
     * callers.
     */
    public static LogRequestsHelper getInstance() {
        if (instance == null) {
            instance = new LogRequestsHelper();
        }
        return instance;
    }

    public List<String> getResponsesList() {
        return responsesList;
    }

    private void addResponsesList(String responsesList) {
        this.responsesList.add(responsesList);
    }

    public List<String> getRequestsList() {
        return requestsList;
    }

    private void addRequestsList(String requestsList) {
        this.requestsList.add(requestsList);
    }

    public void deleteRequestsEntries(){
        requestsList.clear();
    }

    public void deleteResponsesEntries(){
        responsesList.clear();
    }
    /**
     * Example: tag "T" and message "a,b" give "T\n\na\nb\n\n"; commas in the tag are replaced too.
     */
    public void logRequests(String tag, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append(tag);
        sb.append("\n\n");
        sb.append(message);
        sb.append("\n\n");
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == ',') {
                sb.setCharAt(i, '\n');
            }
        }
        addRequestsList(sb.toString());
    }

    /**
     * Formats exactly like logRequests and also returns the stored entry text.
     */
    public String logResponses(String tag, String message) {
        StringBuilder sb = new StringBuilder();

        sb.append(tag);
        sb.append("\n\n");
        sb.append(message);
        sb.append("\n\n");

        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == ',') {
                sb.setCharAt(i, '\n');
            }
        }

        addResponsesList(sb.toString());
        return sb.toString();
    }
}
