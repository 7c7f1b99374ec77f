package com.landatra.umassbustrack.tools;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/***
 * Mit GGTimer wird ein Timer beschrieben,
 * der immer in einem bestimmten Intervall abbricht oder angehalten werden kann.
 * Es wird eine Klasse übergeben, die das Protokoll GGTimerListener verwendet,
 * dann kann im Delegate jedesmal wenn der Timer abgelaufen ist eine function angewendet werden
 */
public class GGTimer {
    final String TAG = "GGTimer";

    // ATTRIBUTES
    // -------------------------------------------------------------------

    private double secondsCounter = 0.0;
    public long interval = 1000; //!< Zeit in Sekunden
    public long delay = 0;
    private boolean isTimerRunning = false;
    private Timer timer;
    /**
     * Handler() binds to the Looper of the thread constructing the timer. Constructing it on a
     * thread without a Looper throws.
     */
    private final Handler handler = new Handler();
    public GGTimerListener delegate;

    public interface GGTimerListener {
        void timerDidStart();
        void timerDidFire();
        void timerDidStop();
    }

    // Konstruktoren
    // -------------------------------------------------------------------

    public GGTimer(long intervalInSeconds)
    {
        interval = intervalInSeconds;
    }

    public GGTimer(long intervalInSeconds, long delay)
    {
        interval = intervalInSeconds;
        this.delay = delay;
    }

    // FUNKTIONEN
    // -------------------------------------------------------------------

    public void startTimer() {
        Log.d(TAG,"TIMER STARTED");
        // A timer started again replaces the running one.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                Runnable timerFireRunnable = new Runnable() {
                    @Override
                    public void run() {
                        timerFired();
                    }
                }; // End of Runnable

                // Posts each tick through the handler, so counting and delegate callbacks run on
                // the constructing thread, not the Timer thread.
                handler.post(timerFireRunnable);
            }
        }; // End of TimerTask

        // Ticks once per second after 100 ms. interval counts these ticks, so it is in seconds.
        timer.scheduleAtFixedRate(timerTask,100,1000);
        isTimerRunning = true;

        if(delegate != null) {
            delegate.timerDidStart();
        }
    }

    public void stopTimer() {
        Log.d(TAG,"TIMER STOPPED");

        // cancel stops future ticks, but ticks already posted to the handler may still run.
        if (timer != null)
            timer.cancel();

        isTimerRunning = false;

        if (delegate != null) {
            delegate.timerDidStop();
        }
    }

    private void timerFired() {
        secondsCounter++;

        if (secondsCounter >= interval) {
            fire();
        }
    }

    /**
     * Can be called directly to fire at once. The count resets only when a delegate is set.
     */
    public void fire() {
        if (delegate != null) {
            secondsCounter = 0;
            delegate.timerDidFire();
        }
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public void setTimerRunning(boolean timerRunning) {
        isTimerRunning = timerRunning;
    }
}
