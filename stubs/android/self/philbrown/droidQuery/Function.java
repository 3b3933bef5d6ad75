// Stand-in for droidQuery's Function (self.philbrown.droidQuery): a callback of $.ajax and $.ajaxError.
package self.philbrown.droidQuery;

/**
 * A callback that receives the $ of the request's context and the callback's values.
 */
public interface Function {

    /**
     * Runs the callback.
     * @param droidQuery The $ of the context of the request.
     * @param params For success, the parsed answer; for errors, nothing.
     */
    void invoke($ droidQuery, Object... params);
}
