package self.milara.krapi;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The checker polls a KrApi session on the main thread until every pod has its status.
 */
public class KrApiChecker {
    
    /** The object that listens for the checker rounds. */
    private KrApiCheckerListener checkListener;
    
    /**
     * Checks the session every krapi_checker_timeout ms, at most krapi_checker_attempts times.
     * @param act The Activity that runs the checker.
     * @param session The session to check.
     */
    public void runChecker(Activity act, final KrApiSession session) {
        
        final int timeout = act.getResources().getInteger(R.integer.krapi_checker_timeout);
        final int attempts = act.getResources().getInteger(R.integer.krapi_checker_attempts);
        final Handler handler = new Handler(Looper.getMainLooper());
        
        handler.postDelayed(new Runnable() {
            
            private int rounds = 0;
            private boolean success = false;
            
            @Override
            public void run() {
                // isComplete also sends the checks of the pods without status.
                boolean complete = session.isComplete();
                if (!complete) {
                    checkListener.onNext(session);
                }
                checkListener.onTick(session);
                if (!success && session.isSuccess()) {
                    success = true;
                    checkListener.onSessionSuccess();
                }
                if (complete) {
                    checkListener.onComplete();
                }
                else if (++rounds == attempts) {
                    checkListener.onStopAttempts();
                }
                else {
                    handler.postDelayed(this, timeout);
                }
            }
        }, timeout);
    }
    
    /**
     * Sets the check listener.
     * @param listen The KrApiCheckerListener.
     */
    public void setCheckListener(final KrApiCheckerListener listen) {
        this.checkListener = listen;
    }
}
