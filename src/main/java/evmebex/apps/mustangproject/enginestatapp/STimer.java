/*
 * Repeats an alarm on the main thread: start queues Tick after one period, and each Tick queues
 * the next one before it calls the listener.
 */
package evmebex.apps.mustangproject.enginestatapp;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer whose alarm fires on the main thread once per period, from start() until
 * stop().
 */
public class STimer {
    public interface OnAlarmListener {
        void OnAlarm (STimer source);
    }

    private final Handler TimerHandler = new Handler(Looper.getMainLooper());
    private OnAlarmListener Listener;
    private int Period;

    private final Runnable Tick = new Runnable() {
        @Override
        public void run () {
            // Queuing the next tick first lets a listener call stop() from inside its alarm and
            // cancel it; Period is read on each repost, so setPeriod takes effect from the next
            // tick.
            TimerHandler.postDelayed(this, Period);
            if (Listener != null)
                Listener.OnAlarm(STimer.this);
        }
    };

    public void setOnAlarmListener (OnAlarmListener Listener) {
        this.Listener = Listener;
    }

    public void setPeriod (int Period) {
        this.Period = Period;
    }

    public void start () {
        // Clearing any queued Tick first keeps a second start from running two chains at once, and
        // the first alarm comes one full period after start.
        TimerHandler.removeCallbacks(Tick);
        TimerHandler.postDelayed(Tick, Period);
    }

    public void stop () {
        TimerHandler.removeCallbacks(Tick);
    }
}
