/*
 * Orders scene data ascending by scene number, returning -1, 0 or 1 by comparison instead of
 * subtraction, so extreme numbers cannot overflow.
 */
package com.zennotec.ipp.impl.editors.app.scene;

import com.zennotec.ipp.core.editor.SceneData;

import java.util.Comparator;

class SceneNumberComparator implements Comparator<SceneData>
{
   public int compare( SceneData o1, SceneData o2 )
   {
      int number1 = o1.getNumber();
      int number2 = o2.getNumber();

      if( number1 > number2 )
         return 1;
      else if( number1 < number2 )
         return -1;
      else
         return 0;
   }
}
