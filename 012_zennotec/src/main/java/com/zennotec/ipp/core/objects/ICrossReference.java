package com.zennotec.ipp.core.objects;

/**
 * An interface for referencing other panels (cross referencing) Cross ref xml tags : <br>
 * <br>
 * <xd:element name="CROSS_REFERENCE" minOccurs="0" maxOccurs="1"> <xd:complexType> <xd:attribute
 * name="PARENT" type="xsd:int" use="required" /> </xd:complexType> </xd:element> <br>
 * PARENT refers to the object id of the panel.
 * 
 * 
 */
public interface ICrossReference extends IObject {

    // field(name) used to identify that this object is a Cross Referenced object. meaning that it
    // is not the 'default' object but one sharing some of its 'default' object its properties.
    public static final String CROSS_REFERENCE_PROP = "CROSS_REFERENCE";

    /**
     * Mark or unmark this object to be cross referenced in target panel.
     * 
     * @param targetPanel
     *            Target panel
     * @param isCrossReferenced
     *            True to mark this object as cross referenced, false to remove this cross reference
     */
    void setCrossReference(IPanel targetPanel, boolean isCrossReferenced);

}
