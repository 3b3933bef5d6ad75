package self.milara.krapi;

/**
 * A KrApi failure whose message is shown to the user.
 */
public class KrApiException extends Exception {
    
    /**
     * @param message The message to show.
     */
    public KrApiException(String message) {
        super(message);
    }
}
