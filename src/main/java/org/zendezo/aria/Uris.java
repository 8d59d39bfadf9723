package org.zendezo.aria;

/**
 * One source of a file in aria2's replies: the uri and its status, "used" or "waiting".
 */
public class Uris {
    private String uri;
    private String status;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
