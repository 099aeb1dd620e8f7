package com.alvemex.pageoffice.poserver;

final class ConnectionRecord {
    String name;
    String type;
    String url;
    String path;
    String token;
    Integer timeout;
    String label;
    boolean enabled;
    int count;
}
