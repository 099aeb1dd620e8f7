package com.alvemex.pageoffice.poserver;

/**
 * Package-private mutable holder pairing a URL with status, ok flag, hint, body snippet, location,
 * level and business code and message.
 */
final class ConnectionRecord {
    String url;
    String hint;
    String bodySnippet;
    String location;
    String level;
    Integer bizCode;
    String bizMsg;
    boolean ok;
    int status;
}
