// Stand-in for droidQuery's Headers (self.philbrown.droidQuery): the request headers of an AjaxOptions.
package self.philbrown.droidQuery;

/**
 * The request headers that $.ajax sends.
 */
public class Headers {

    String userAgent;
    String ifModifiedSince;

    /**
     * Sets the User-Agent header.
     * @param userAgent The header value.
     * @return this
     */
    public Headers user_agent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Sets the If-Modified-Since header.
     * @param ifModifiedSince The header value, or null for no such header.
     * @return this
     */
    public Headers if_modified_since(String ifModifiedSince) {
        this.ifModifiedSince = ifModifiedSince;
        return this;
    }
}
