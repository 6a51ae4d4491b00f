package com.zalnoren.mgui;

//
// Adds the timer to the shared TimerQueue.
//

class TimerStarter implements Runnable {
	Timer timer;

	public TimerStarter(Timer timer) {
		this.timer = timer;
	}

	public void run() {
        // addTimer replaces a queued entry, so starting again restarts the initial delay.
        TimerQueue.getShared().addTimer(timer, timer.initialDelay);
	}
}
