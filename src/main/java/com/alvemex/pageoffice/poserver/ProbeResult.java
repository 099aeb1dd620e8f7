/*
 * Holds the outcome of a check: an ok flag, stage, message and detail, then HTTP fields; only the
 * first four are volatile.
 */
package com.alvemex.pageoffice.poserver;

final class ProbeResult {
    volatile boolean ok;
    volatile String stage;
    volatile String message;
    volatile String detail;
    String httpUrl;
    String httpStatus;
    String httpLevel;
    String httpHint;
    String httpLocation;
    String httpBodySnippet;
    String httpBizCode;
    String httpBizMsg;
}
