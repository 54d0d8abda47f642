package com.pelverix.android.ui.tournaments;

import android.os.CountDownTimer;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Counts down once per second. The end of the countdown is handled in onTick, and onFinish is left
 * empty.
 */
final class ResultsCountdown extends CountDownTimer {

    final CountdownOwner owner;

    ResultsCountdown(CountdownOwner owner, long millisInFuture){
        super(millisInFuture, 1000);
        this.owner = owner;
    }

    @Override
    public final void onTick(long l){
        this.owner.target.secondsLeft = TimeUnit.MILLISECONDS.toSeconds(l);
        // toSeconds truncates, so 999 ms left already reads as 0. The view is hidden on that last
        // tick.
        if(this.owner.target.secondsLeft <= 0){
            this.owner.target.countdownView.setVisibility(View.GONE);
            this.owner.target.onCountdownFinished();
        } else {
            this.owner.target.updateCountdown();
        }
    }

    @Override
    public final void onFinish(){
    }
}
