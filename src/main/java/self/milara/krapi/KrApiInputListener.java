package self.milara.krapi;

/**
 * Listens for KrApi's answer to an added input.
 */
public interface KrApiInputListener {
    
    /**
     * Called when KrApi has accepted the input (KrApiInput.getInputId).
     */
    void onAddOk();
    
    /**
     * Called when KrApi offers choices for the input (see KrApiChoicer).
     */
    void onChoicer();
}
