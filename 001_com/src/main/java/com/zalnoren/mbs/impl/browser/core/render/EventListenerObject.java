/*
 * Pairs an event bit mask with a rendering element so the pair can be stored and compared as one
 * value. equals and hashCode both use the mask and the element, so equal pairs hash alike.
 */
package com.zalnoren.mbs.impl.browser.core.render;

public class EventListenerObject
{

  private int eventMask;

  private HTMLRenderingElementImpl elm;

  public EventListenerObject(int eventMask, HTMLRenderingElementImpl elm)
  {
    this.eventMask = eventMask;
    this.elm = elm;
  }

  public int getEventMask()
  {
    return eventMask;
  }

  public HTMLRenderingElementImpl getElement()
  {
    return elm;
  }

  public boolean equals(Object obj)
  {
    if (obj instanceof EventListenerObject)
    {
      EventListenerObject elo = (EventListenerObject) obj;
      return elo.getEventMask() == eventMask
             && elo.getElement().equals(elm);
    }
    return false;
  }

  public int hashCode()
  {
    return 31 * eventMask + (elm == null ? 0 : elm.hashCode());
  }
}
