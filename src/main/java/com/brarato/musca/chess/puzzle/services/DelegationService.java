/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread
 * started by the constructor. The thread drains the queue, waiting 100 ms after each task, then
 * idles in 1 s naps until new work arrives. Pausing swaps that nap for an indefinite sleep that
 * only an interrupt from resumeService or killDelegationThread ends.
 */
package com.brarato.musca.chess.puzzle.services;

import com.brarato.musca.chess.puzzle.utils.Utils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DelegationService {
    public ConcurrentLinkedQueue<Runnable> delegationQueue;
    public volatile boolean shouldDelegationThreadRun;

    public volatile boolean pausedDelegationThread;
    public Thread delegationThread;

    public DelegationService() {
        Runnable delegationRunnable = new Runnable() {
            @Override
            public void run() {
                while (shouldDelegationThreadRun){
                    while (!delegationQueue.isEmpty()){
                        // Any exception from a task is swallowed so one failing task does not stop
                        // the thread.
                        try {
                            Runnable r = delegationQueue.poll();
                            if (r != null){
                                r.run();
                            }
                        } catch (Exception ignored){
                        }
                        Utils.sleepAWhile(100);
                    }
                    // The paused flag is checked only once the queue is empty, so tasks already
                    // queued still run after pauseService.
                    if (!pausedDelegationThread){
                        Utils.sleepAWhile(1000);
                    } else {
                        try {
                            Thread.sleep(Long.MAX_VALUE);
                        } catch (InterruptedException ignored) {
                            // Waking from the pause clears the flag, whether the interrupt came
                            // from resume or kill.
                            pausedDelegationThread = false;
                        }
                    }
                }
            }
        };

        this.delegationThread = new Thread(delegationRunnable, "delegationThread");

        this.delegationQueue = new ConcurrentLinkedQueue<>();
        shouldDelegationThreadRun = true;
        delegationThread.start();
        pausedDelegationThread = false;
    }

    public void killDelegationThread(){
        // The interrupt ends the thread's current sleep, even a paused one, so it stops at once.
        shouldDelegationThreadRun = false;
        delegationThread.interrupt();
    }

    public void pauseService(){
        this.pausedDelegationThread = true;
    }

    public void resumeService(){
        this.pausedDelegationThread = false;
        delegationThread.interrupt();
    }

    public void submitTask(Runnable task){
        try{
            // offer on this queue throws for a null task, and that exception is ignored, so a null
            // is dropped silently.
            delegationQueue.offer(task);
        } catch (Exception ignored){
        }
    }
}
