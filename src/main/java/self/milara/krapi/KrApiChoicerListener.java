package self.milara.krapi;

/**
 * Listens for the choices of a KrApiChoicer.
 */
public interface KrApiChoicerListener {
    
    /**
     * Called when the choices have arrived (KrApiChoicer.getChoices).
     */
    void onComplete();
}
