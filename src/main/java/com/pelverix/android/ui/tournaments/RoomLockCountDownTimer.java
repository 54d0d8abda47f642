package com.pelverix.android.ui.tournaments;

import android.os.CountDownTimer;
import android.view.View;

import java.util.concurrent.TimeUnit;

/**
 * Counts down the locked room of the loading screen once per second. The end of the countdown is
 * handled in onTick, and onFinish is left empty.
 */
final class RoomLockCountDownTimer extends CountDownTimer {

    final TournamentLoadingFragment.RoomLockedAnimationListener owner;

    RoomLockCountDownTimer(TournamentLoadingFragment.RoomLockedAnimationListener owner, long millisInFuture){
        super(millisInFuture, 1000);
        this.owner = owner;
    }

    @Override
    public final void onTick(long millisUntilFinished){
        this.owner.fragment.countDownSeconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        // toSeconds truncates, so 999 ms left already reads as 0. The view is hidden on that last
        // tick.
        if(this.owner.fragment.countDownSeconds <= 0){
            this.owner.fragment.countDownContainer.setVisibility(View.GONE);
        } else {
            this.owner.fragment.updateCountDownText();
        }
    }

    @Override
    public final void onFinish(){
    }
}
