package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** * Load images. When an image is required to load it is added to the queue.
 * The first n threads wakes up and take care for loading the images. * * */
public class ImageQueue extends Thread {
	/** * Flag for printing debug information */
	public static final boolean IMAGES_ERRORS 		= Boolean.getBoolean("browser.images.errors");
	/** * Flag for printing debug information */
	public static final boolean IMAGES_LOAD_DEBUG	= Boolean.getBoolean("browser.images.load.debug");
	/** Maximum number of pixels of an image; bigger images are dropped **/
	public static final int IMAGES_SIZES = Integer.getInteger("browser.images.size", Integer.MAX_VALUE).intValue();
	/** * Flag for printing debug information */
	public static boolean IMAGE_THREADS_DEBUG 	= Boolean.getBoolean("browser.images.threads.debug");
	
	/** * Queue */
	private static Vector	queue;

	/**
	 * Images in load
	 * key - url
	 * value - ImageList
	 */
	private static Hashtable loadImages;
	/**
	 * Zero until startThreads runs and reset to zero by stopThreads. stopThreads walks the threads
	 * array up to this count.
	 */
	private static int threadsCount = 0;
	/** * Threads */
	private static ImageQueue[]	threads;
	/**
	 * Priority int the os for image threads
	 */
	private static int THREAD_PRIORITY = Integer.getInteger("browser.images.threadpriority",9).intValue();
	/** * Thread go flag. After set to false the thread stops */
	private boolean 		go;
	/** * URL of the image for which agent is responsible */
	private String 			url = null;

	/**
	 * Start threads
	 */
	public static void startThreads(){
		if(IMAGE_THREADS_DEBUG)
			System.out.println("start image Threads ");
		try{
			// startThreads must run before addImage, run or disposeImages, because they use queue
			// and loadImages without a null check.
			queue = new Vector();
			loadImages = new Hashtable(20);
			// Defaults to 4 worker threads, or the value of the browser.images.threadcount
			// property.
			threadsCount = Integer.getInteger("browser.images.threadcount", 4).intValue();

			threads = new ImageQueue[threadsCount];
			if(IMAGE_THREADS_DEBUG){
				System.out.println("[images] creating " + threadsCount + " threads with priority = " + THREAD_PRIORITY);
			}
			for(int i = 0; i < threadsCount; i++){
				// The constructor starts the thread itself, so each worker is already running once
				// it is stored here.
				threads[i] = new ImageQueue(i);
				if(IMAGE_THREADS_DEBUG)
					System.out.println("[images] started thread " + threads[i]);
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Stop threads
	 */
	public static void stopThreads(){
		if(IMAGE_THREADS_DEBUG)
			System.out.println("stop image Threads ");
		for(int i = 0;i < threadsCount; i++){
			// go is cleared before notifyAll so a woken worker sees it and returns. A worker that
			// is busy loading finishes its current image and then leaves the loop.
			threads[i].go = false;
			threads[i] = null;
		}
		synchronized(monitor){
			monitor.notifyAll();
		}
		threadsCount = 0;
		threads = null;
		queue = null;
		loadImages = null;
	}

	/** * False while the thread is loading an image */
	boolean			isReady = true;
	/** * Monitor to be used for wake up */
	private static Object	monitor = new Object();

	/** * Starts the thread */
	private ImageQueue(int i) {
		super("ImageQueue: " + i);
		go = true;
		url = null;
		isReady = true;
		setPriority(THREAD_PRIORITY);
		start();
	}

	/** * Adds image to the queue */
	public static void addImage(HTMLImageLoader optimizedContainer, String url) {
		/**
		 * If it is already cancelled
		 */
		if(optimizedContainer.getFrameID() < 0)
			return;

		boolean added = false;
		synchronized (queue) {
			// Each URL has one ImageList. A repeated request only joins the existing list and is
			// not queued again, so one load serves every container.
			ImageList cloneList = (ImageList)loadImages.get(url);
			if(cloneList != null){
				/**
				 * Image already in load
				 * We just add it to the image list
				 */
				if(IMAGE_THREADS_DEBUG)
					System.out.println("[images] already created image " + url);
				cloneList.add(optimizedContainer);
			}else{
				/**
				 * Add a new list
				 */
				cloneList = new ImageList(optimizedContainer);
				loadImages.put(url, cloneList);
				if(ImageList.DISPOSE_DEBUG)
					System.out.println("[imageLists] added list " + cloneList);
				/**
				 * Add to the queue
				 */
				queue.addElement(new Couple(optimizedContainer, url));
				added = true;
			}
		}
		if(added){
		    /* * Wake up one waiting thread */
			synchronized(ImageQueue.monitor){
				// The queue lock is released before taking monitor. run takes queue while
				// holding monitor, so this order cannot deadlock.
				monitor.notify();
			}
		}
	}

	/**
	 * Takes requests from the queue, loads the images
	 * and hands them to their ImageList
	 */
	public void run() {
		while (go) {
			/**
			 * If the queue is empty wait
			 */
			boolean waitFlag;
			synchronized (queue) {
				// The check is repeated after every wake-up, because another worker may have taken
				// the request first.
				waitFlag =(queue.size() == 0);
			}

			while(go && waitFlag){
				try{
					if(IMAGE_THREADS_DEBUG)
						System.out.println("[images] waiting for request in " + this);
					/**
					 * Wait
					 */
					synchronized (monitor) {
						synchronized (queue) {
							waitFlag =(queue.size() == 0);
						}
						if(waitFlag)
							monitor.wait();
					}
					if(IMAGE_THREADS_DEBUG)
						System.out.println("[images] notified by request " + this);

					if(!go){
						/**
						 * Stop thread message
						 */
						if(IMAGE_THREADS_DEBUG)
							System.out.println("[images] stopped thread " + this);
						return;
					}
					/**
					 * Repeat check
					 */
					synchronized (queue) {
						waitFlag =(queue.size() == 0);
					}
				}catch(InterruptedException intex){
				}
			}

			try{
				Couple couple = null;
				ImageList list = null;
				// The size is checked again under the lock. If another worker took the last
				// request, continue sends this one back to waiting.
				synchronized (queue) {
					/**
					 * If the queue is empty
					 */
					if(queue.size() == 0)
						continue;
					/**
					 * Get the first element
					 */
					isReady = false;
					couple = (Couple)queue.elementAt(0);
					url = couple.getURL();
					// This is null when disposeImages dropped the list after all of its frames
					// were cleared. The request is then discarded without loading.
					list = (ImageList)loadImages.get(couple.getURL());
					queue.removeElementAt(0);
					if(IMAGES_LOAD_DEBUG){
						System.out.println("[images] loading in " + this + " from " + url);
					}

				}
				if(list != null){
					/**
					 * If there exist an ImageList
					 * load the image and set it to the list
					 */
					Image image = null;
					try{
						URL imageURL = HandlerFactory.createURLWithHandler(url, null);
						image = Env.getShared().createImage(imageURL);
						if(IMAGES_LOAD_DEBUG || ImageList.DISPOSE_DEBUG)
							System.out.println("[images] created   " + image + " from " + imageURL);
						if (IMAGES_ERRORS && image == null)
							System.out.println("Cannot create image " + imageURL);

						// Area in pixels: 2000 x 1500 = 3,000,000 is dropped when
						// browser.images.size is below that. The default Integer.MAX_VALUE keeps
						// every image.
						if(image != null && image.getHeight() * image.getWidth() > IMAGES_SIZES){
							if(IMAGES_LOAD_DEBUG)
								System.out.println("[images] The image size is bigger: " + image.getHeight() * image.getWidth() + ". The image is " + url);

							image.dispose();
							image = null;
						}
					}catch(Throwable thr){
						if(IMAGES_ERRORS){
							System.out.println("Cannot create image " + url);
							thr.printStackTrace();
						}
					}finally{
						// In finally, so the list always gets an answer, with null on failure or
						// an oversized image.
						list.setFinish(image);
					}
				}
			}catch(Throwable thr){
				// This catch keeps the worker alive after any error. queue is null once
				// stopThreads has run.
				if(IMAGE_THREADS_DEBUG){
					if(queue != null){
						System.out.println("exception in: " + this);
						thr.printStackTrace();
					}
				}
			}
			isReady = true;
		}// while go
		if(IMAGE_THREADS_DEBUG)
			System.out.println("[images] stopped thread " + this);
	}

	/**
	 * Removes all images for particular frame
	 * Does not stop the image in load directly due
	 * to other images that may use it can be canceled also
	 */
	public static void stopImages(int frameID) {
		if(queue == null)
			return;;

		if (IMAGE_THREADS_DEBUG || IMAGES_LOAD_DEBUG)
			System.out.println("[images] !Stop for frameID " + frameID);

		synchronized (queue) {
			// Walks backwards so removing an element does not shift the indices still to visit.
			for (int i = queue.size() - 1; i > -1; i--) {
				Couple couple = (Couple)queue.elementAt(i);
				HTMLImageLoader container = couple.getContainer();
				if (container.getFrameID() == frameID) {
					ImageList imageList = (ImageList)loadImages.get(couple.getURL());
					if (imageList == null || imageList.clear(frameID)) {
						queue.removeElementAt(i);
						if (imageList != null)
							loadImages.remove(couple.getURL());
					}
				}
			}
		}
	}

	/**
	 * Removes the images of a frame from the loaded image lists
	 */
	public static void disposeImages(int frameID) {
		if(IMAGE_THREADS_DEBUG || IMAGES_LOAD_DEBUG)
			System.out.println("[images] !Dispose for frameID " + frameID);
		if(queue == null)
			return;
		synchronized (queue) {
			/**
			 * Drop the lists that are left empty
			 */
			if(frameID != -1){
				for(Enumeration urls = loadImages.keys();urls.hasMoreElements();){
					String url = (String)urls.nextElement();
					ImageList imageList = (ImageList)loadImages.get(url);
					// A list is removed when clear reports it empty. A later addImage for that URL
					// then creates and queues a new list.
					if(imageList.clear(frameID)){
						loadImages.remove(url);
						if(ImageList.DISPOSE_DEBUG)
							System.out.println("[imageLists] removed list " + imageList);
					}
				}
			}
		}
	}

	/**
	 * Access the loaded images
	 */
	public static Hashtable getLoadedImages(){
		// Returns the shared table itself. Callers that touch it should lock on the queue as this
		// class does.
		return loadImages;
	}

	/**
	 * Access the queue
	 */
	public static Vector getWaitingQueue(){
		return queue;
	}
}
