/*
 * Holds a pausable end-of-game countdown plus a message, and broadcasts its progress as TimerEvent
 * posts on the global event bus. initTimer only builds and stores the timer; starting or pausing
 * it is left to whoever calls getTimer. onDestroy cancels the timer and drops it, and because the
 * module is global that happens only on a global teardown.
 */
package com.solvavex.solitaire.modules;

import com.solvavex.android.util.GlobalEventBus;
import com.solvavex.android.util.PausableTimer;
import com.solvavex.solitaire.events.TimerEvent;

public class EndGameTimer implements IModule
{
    PausableTimer mTimer;

    private String message;

    public void setTimer(PausableTimer t)
    {
        mTimer = t;
    }

    public PausableTimer getTimer()
    {
        return mTimer;
    }

    @Override
    public void onCreate()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onDestroy()
    {
        if(mTimer != null)
        {
            mTimer.cancel();
        }
        mTimer = null;
    }

    @Override
    public boolean isGlobal()
    {
        return true;
    }


    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void initTimer(long delayMs)
    {
        // Ticks every 500 ms with the remaining milliseconds, and onFinish posts 0 so listeners
        // see completion as a zero value.
        PausableTimer timer = new PausableTimer(delayMs, 500)
        {

            @Override
            public void onTick(long millisUntilFinished)
            {
                GlobalEventBus.get().post(new TimerEvent(EndGameTimer.this,millisUntilFinished));
            }

            @Override
            public void onFinish()
            {
                GlobalEventBus.get().post(new TimerEvent(EndGameTimer.this,0));
            }
        };

        setTimer(timer);
    }
}
