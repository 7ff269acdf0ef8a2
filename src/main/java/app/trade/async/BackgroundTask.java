/*
 * Runs each BackgroundWork on one background thread, in the order submitted, then posts onResult
 * to the main looper. running turns true when work starts and false only after onResult has run on
 * the main thread.
 */
package app.trade.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundTask {

    private final Executor executor;
    private final Handler mainHandler;
    public boolean running;

    public BackgroundTask() {
        this.running = false;
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    private void runInBackground(BackgroundWork work, Object[] params){
        try{
            if(work != null){
                running = true;
                Object result = work.doInBackground(params);
                mainHandler.post(() -> deliverResult(work, result));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void deliverResult(BackgroundWork work, Object result){
        work.onResult(result);
        running = false;
    }

    public <R> void execute(BackgroundWork<R> work, Object... params){
        executor.execute(() -> runInBackground(work, params));
    }
}
