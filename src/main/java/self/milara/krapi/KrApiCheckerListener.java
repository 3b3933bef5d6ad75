package self.milara.krapi;

/**
 * Listens to the rounds of a KrApiChecker.
 */
public interface KrApiCheckerListener {
    
    /**
     * Called in each round before the session is complete.
     * @param session The checked session.
     */
    void onNext(KrApiSession session);
    
    /**
     * Called in each round, also the last one.
     * @param session The checked session.
     */
    void onTick(KrApiSession session);
    
    /**
     * Called once, when the first pod of the session succeeds.
     */
    void onSessionSuccess();
    
    /**
     * Called when every pod of the session has its status.
     */
    void onComplete();
    
    /**
     * Called when the session is still not complete after the last allowed round.
     */
    void onStopAttempts();
}
