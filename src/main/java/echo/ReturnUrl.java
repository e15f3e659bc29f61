/*
 * Immutable holder for a single URL string, set once at construction.
 */
package echo;

public class ReturnUrl {

    private final String url;

    public ReturnUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
