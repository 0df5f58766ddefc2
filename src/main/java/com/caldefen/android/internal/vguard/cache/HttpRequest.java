package com.caldefen.android.internal.vguard.cache;

/**
 * A request kept in the database's request queue until it has been sent.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET(0),
        POST(1);

        private final int index;

        HttpMethod(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /** Row id, set only for a request read back from the database. */
    private int id;
    private final String url;
    private final String body;
    private long timestamp;
    private final int httpMethod;

    public HttpRequest(String url, String body, int httpMethod) {
        this.url = url;
        this.body = body;
        this.httpMethod = httpMethod;
    }

    public HttpRequest(int id, String url, String body, long timestamp, int httpMethod) {
        this(url, body, httpMethod);
        this.id = id;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public int getHttpMethod() {
        return httpMethod;
    }
}
