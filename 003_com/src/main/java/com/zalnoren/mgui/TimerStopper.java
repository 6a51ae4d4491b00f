package com.zalnoren.mgui;

//
// Removes the timer from the shared TimerQueue.
//

class TimerStopper implements Runnable {
	Timer timer;

	public TimerStopper(Timer timer) {
		this.timer = timer;
	}

	public void run() {
		// Does nothing when the timer is not queued.
		TimerQueue.getShared().removeTimer(timer);
	}
}
