package org.cynolio.tm2.event;

/**
 * EventHandler processes a top-level event. Implementations should be
 * safe for use by multiple threads; any implementing class should either
 *  - implement the requested interface and be synchronized or
 *  - define helper classes to avoid using sync
 *
 */
public interface EventHandler  {

   /**
    * @param event is the top-level request processing specialized event instance
    * @param context the request processing context
    *
    * @return an opaque string that should be used by front-controller to pick a
    *         forward definition
    */
    String handle( Event event, Context context) throws Exception;

}
