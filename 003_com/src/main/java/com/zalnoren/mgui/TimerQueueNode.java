/*
 * Pairs a Timer with the tick count it is due at; recycle clears the timer so pooled nodes hold no
 * reference.
 */
package com.zalnoren.mgui;

//
// Timer/time container
//

class TimerQueueNode implements Recyclable {
		Timer timer;
		long time;
		
		public TimerQueueNode(Timer timer, long t) {
			this.timer = timer;
			this.time = t;
		}

		public void initCycle() { 
		}
		
		public void recycle() {
			timer = null;
		}
		
		public boolean disableRecycle() {
			return false;
		}
}
