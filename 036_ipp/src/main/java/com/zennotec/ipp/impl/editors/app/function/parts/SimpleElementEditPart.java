/*
 * Chooses the draw2d figure that draws one model element in the function editor. It tests the
 * runtime type of the edit part's model against a fixed list of element classes. The first class
 * that matches decides which figure class is built, and the model object is passed to that
 * figure's constructor. The only state used is the model that the inherited getModel() returns,
 * and this class adds no fields. A model whose class is not in the list makes figure creation fail
 * with an exception instead of falling back to a default figure, so each new element type needs
 * its own branch here.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.impl.editors.app.function.figures.FigureABS;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureADDER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureAND;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureCONST;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureCOSINE;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureCOUNT;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureComment;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureDATE;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureDELAYER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureDEMULTIPLEX;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureDIVIDE;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureEQUAL;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureEXP;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureFILTER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureGRAPH2;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureGRAPH4;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureGREATER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureGREATEREQUAL;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureHOURS;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureINRANGE;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureLN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureLOCK;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureLOG;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureMAX;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureMEAN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureMIN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureMULTIPLEX;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureMULTIPLY;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureNOT;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureNOTEQUAL;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureNUMBER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureONOFFDELAY;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureOR;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureOSC;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureOUTRANGE;
import com.zennotec.ipp.impl.editors.app.function.figures.FigurePOWER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureRANDOM;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureROOT;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureRS;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSINE;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSMALLER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSMALLEREQUAL;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSMATCHER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSTAIR;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSUBTRACT;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureSUN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureTGEN;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureTHRESHOLD;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureTOKENIZER;
import com.zennotec.ipp.impl.editors.app.function.figures.FigureXOR;
import com.zennotec.ipp.impl.editors.app.function.model.ABSElement;
import com.zennotec.ipp.impl.editors.app.function.model.ADDERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ANDElement;
import com.zennotec.ipp.impl.editors.app.function.model.CONSTElement;
import com.zennotec.ipp.impl.editors.app.function.model.COSINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.COUNTElement;
import com.zennotec.ipp.impl.editors.app.function.model.CommentElement;
import com.zennotec.ipp.impl.editors.app.function.model.DATEElement;
import com.zennotec.ipp.impl.editors.app.function.model.DELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.DEMULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.DIVIDEElement;
import com.zennotec.ipp.impl.editors.app.function.model.EQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.EXPElement;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.FILTERElement;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH2Element;
import com.zennotec.ipp.impl.editors.app.function.model.GRAPH4Element;
import com.zennotec.ipp.impl.editors.app.function.model.GREATEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.GREATERElement;
import com.zennotec.ipp.impl.editors.app.function.model.HOURSElement;
import com.zennotec.ipp.impl.editors.app.function.model.INRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.LNElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOCKElement;
import com.zennotec.ipp.impl.editors.app.function.model.LOGElement;
import com.zennotec.ipp.impl.editors.app.function.model.MAXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MEANElement;
import com.zennotec.ipp.impl.editors.app.function.model.MINElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLEXElement;
import com.zennotec.ipp.impl.editors.app.function.model.MULTIPLYElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTEQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.NOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.NUMBERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ONOFFDELAYERElement;
import com.zennotec.ipp.impl.editors.app.function.model.ORElement;
import com.zennotec.ipp.impl.editors.app.function.model.OSCElement;
import com.zennotec.ipp.impl.editors.app.function.model.OUTRANGEElement;
import com.zennotec.ipp.impl.editors.app.function.model.POWERElement;
import com.zennotec.ipp.impl.editors.app.function.model.RANDOMElement;
import com.zennotec.ipp.impl.editors.app.function.model.ROOTElement;
import com.zennotec.ipp.impl.editors.app.function.model.RSElement;
import com.zennotec.ipp.impl.editors.app.function.model.SINEElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLEREQUALElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMALLERElement;
import com.zennotec.ipp.impl.editors.app.function.model.SMATCHERElement;
import com.zennotec.ipp.impl.editors.app.function.model.STAIRElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUBTRACTElement;
import com.zennotec.ipp.impl.editors.app.function.model.SUNElement;
import com.zennotec.ipp.impl.editors.app.function.model.TGENElement;
import com.zennotec.ipp.impl.editors.app.function.model.THRESHOLDElement;
import com.zennotec.ipp.impl.editors.app.function.model.TOKENIZERElement;
import com.zennotec.ipp.impl.editors.app.function.model.XORElement;

import org.eclipse.draw2d.IFigure;

/**
 * Edit part for the simple function elements. Creates the figure that matches
 * the type of the model element.
 */
public class SimpleElementEditPart extends AbstractElementEditPart {

    /**
     * Builds a new figure on every call and keeps no reference to it, so caching or reuse is up to
     * the caller. getModel() is read again for each test, which assumes the model does not change
     * while this method runs. The tests form one if-else chain, so only the first matching
     * instanceof counts. If one element class ever extends another in the list, the subclass must
     * be tested above its parent, or it gets the parent's figure. For example, with an ORElement
     * model, the CommentElement and ANDElement tests fail, the ORElement test passes, and the
     * method returns new FigureOR built from that same model object. Every later test is skipped.
     * The grouping comments only arrange the list and have no effect on the result.
     */
    @Override
	protected IFigure createFigureForModel() {
    	
    	// Comment
       if (getModel() instanceof CommentElement) return  (IFigure) new FigureComment((Element) (getModel()));
			
       // Logic
       else if (getModel() instanceof ANDElement) return (IFigure) new FigureAND((Element) (getModel()));
       else if (getModel() instanceof ORElement) return (IFigure) new FigureOR((Element) (getModel()));
       else if (getModel() instanceof XORElement) return (IFigure) new FigureXOR((Element) (getModel()));
       else if (getModel() instanceof NOTElement) return (IFigure) new FigureNOT((Element) (getModel()));
       
       // Logical Comparison
       else if (getModel() instanceof EQUALElement) return (IFigure) new FigureEQUAL((Element) (getModel()));
       else if (getModel() instanceof NOTEQUALElement) return (IFigure) new FigureNOTEQUAL((Element) (getModel()));
       else if (getModel() instanceof GREATERElement) return (IFigure) new FigureGREATER((Element) (getModel()));
       else if (getModel() instanceof GREATEREQUALElement) return (IFigure) new FigureGREATEREQUAL((Element) (getModel()));
       else if (getModel() instanceof SMALLERElement) return (IFigure) new FigureSMALLER((Element) (getModel()));
       else if (getModel() instanceof SMALLEREQUALElement) return (IFigure) new FigureSMALLEREQUAL((Element) (getModel()));
       else if (getModel() instanceof INRANGEElement) return (IFigure) new FigureINRANGE((Element) (getModel()));
       else if (getModel() instanceof OUTRANGEElement) return (IFigure) new FigureOUTRANGE((Element) (getModel()));
       else if (getModel() instanceof THRESHOLDElement) {
			// The braces on this branch do not change its behaviour. Like every single-line branch
			// it returns a figure built from the current model, and no later test is reached once
			// a THRESHOLDElement matches. Removing the braces or turning it into a single line
			// gives the same result. Moving this branch around only matters if some
			// THRESHOLDElement is also an instance of a class tested earlier or later.
			return(IFigure) new FigureTHRESHOLD((Element) (getModel()));
       }
       
       // Arithmetic
       else if (getModel() instanceof ADDERElement) return (IFigure) new FigureADDER((Element) (getModel()));
       else if (getModel() instanceof SUBTRACTElement) return (IFigure) new FigureSUBTRACT((Element) (getModel()));
       else if (getModel() instanceof MULTIPLYElement) return (IFigure) new FigureMULTIPLY((Element) (getModel()));
       else if (getModel() instanceof DIVIDEElement) return (IFigure) new FigureDIVIDE((Element) (getModel()));
       
       // Mathematical
       else if (getModel() instanceof SINEElement) return (IFigure) new FigureSINE((Element) (getModel()));
       else if (getModel() instanceof COSINEElement) return (IFigure) new FigureCOSINE((Element) (getModel()));
       else if (getModel() instanceof ROOTElement) return (IFigure) new FigureROOT((Element) (getModel()));
       else if (getModel() instanceof POWERElement) return (IFigure) new FigurePOWER((Element) (getModel()));
       else if (getModel() instanceof LOGElement) return (IFigure) new FigureLOG((Element) (getModel()));
       else if (getModel() instanceof LNElement) return (IFigure) new FigureLN((Element) (getModel()));
       else if (getModel() instanceof EXPElement) return (IFigure) new FigureEXP((Element) (getModel()));
       
       // History
       else if (getModel() instanceof GRAPH2Element) return (IFigure) new FigureGRAPH2((Element) (getModel()));
       else if (getModel() instanceof GRAPH4Element) return (IFigure) new FigureGRAPH4((Element) (getModel()));
       
       // Analogue
       else if (getModel() instanceof MINElement) return (IFigure) new FigureMIN((Element) (getModel()));
       else if (getModel() instanceof MAXElement) return (IFigure) new FigureMAX((Element) (getModel()));
       else if (getModel() instanceof ABSElement) return (IFigure) new FigureABS((Element) (getModel()));
       
       // Statistical
       else if (getModel() instanceof RANDOMElement) return (IFigure) new FigureRANDOM((Element) (getModel()));
       else if (getModel() instanceof MEANElement) return (IFigure) new FigureMEAN((Element) (getModel()));
       
       else if (getModel() instanceof COUNTElement) return (IFigure) new FigureCOUNT((Element) (getModel()));
       
       // Time Delay
       else if (getModel() instanceof DELAYERElement) return (IFigure) new FigureDELAYER((Element) (getModel()));
       else if (getModel() instanceof ONOFFDELAYERElement) return (IFigure) new FigureONOFFDELAY((Element) (getModel()));
       else if (getModel() instanceof STAIRElement) return (IFigure) new FigureSTAIR((Element) (getModel()));
       
       else if (getModel() instanceof LOCKElement) return (IFigure) new FigureLOCK((Element) (getModel()));
       
       else if (getModel() instanceof FILTERElement) return (IFigure) new FigureFILTER((Element) (getModel()));
       
       else if (getModel() instanceof TOKENIZERElement) return (IFigure) new FigureTOKENIZER((Element) (getModel()));
       else if (getModel() instanceof SMATCHERElement) return (IFigure) new FigureSMATCHER((Element) (getModel()));
       else if (getModel() instanceof DEMULTIPLEXElement) return (IFigure) new FigureDEMULTIPLEX((Element) (getModel()));
       else if (getModel() instanceof MULTIPLEXElement) return (IFigure) new FigureMULTIPLEX((Element) (getModel()));
       
       else if (getModel() instanceof NUMBERElement) return (IFigure) new FigureNUMBER((Element) (getModel()));
       
       else if (getModel() instanceof RSElement) return (IFigure) new FigureRS((Element) (getModel()));

       else if (getModel() instanceof CONSTElement) return (IFigure) new FigureCONST((Element) (getModel()));
       else if (getModel() instanceof OSCElement) return (IFigure) new FigureOSC((Element) (getModel()));
       else if (getModel() instanceof TGENElement) return (IFigure) new FigureTGEN((Element) (getModel()));

       else if (getModel() instanceof HOURSElement) return (IFigure) new FigureHOURS((Element) (getModel()));
       else if (getModel() instanceof SUNElement) {
    	   // This branch works like the single-line branches even though it has braces. A
    	   // SUNElement model gets a FigureSUN built from the same model object, and the
    	   // DATEElement test below is never reached for it. New element types can be added
    	   // anywhere in the chain as long as they come before the final else. A branch placed
    	   // after the else cannot compile.
    	   return (IFigure) new FigureSUN((Element) (getModel()));
       }
       else if (getModel() instanceof DATEElement) return (IFigure) new FigureDATE((Element) (getModel()));

		else {
			// This branch is reached when no test matches. That includes a null model, because
			// instanceof is false for null in every test above. The exception carries no message,
			// so the type of the failing model is not reported. Whatever called this method gets
			// no figure for that element.
			throw new IllegalArgumentException();
		}
       
       
       
    }


}
