package org.cynolio.tm2.event;

/**
 * The responder; this is where the business logic should be defined.
 *
 */
public interface Responder
{


     /**
      * Runs the associated business logic.
      */
     Object respond(Context ctx);

}
