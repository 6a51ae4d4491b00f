package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;

/**
 * Stores target and data exactly as given, without checks. The target is fixed at construction;
 * only the data can be replaced.
 */
public  class ProcessingInstructionImpl  extends NodeImpl implements ProcessingInstruction {

	private String processingInstructionTarget =null;
	
	private String processingInstructionData =null;
	
	/** Creates a ProcessingInstructionImpl object*/
	public ProcessingInstructionImpl(String target, String data)
	{
		processingInstructionTarget = target;
		processingInstructionData = data;
	}

	/**
	* Returns the target of this processing instruction.
	* @return The target of this processing instruction.
	*/
	public String getTarget() {
		return processingInstructionTarget;
	} 
	
	/**
	* Returns the content of this processing instruction.
	* @return The data of this processing instruction.
	*/
	public String getData() {
		return processingInstructionData;
	}
	
	/**
	* Sets the content of this processing instruction.
	* @param data The new data to set.
	*/
	public void setData(String data) throws DOMException {
		// Replaces the data as given; no DOMException is raised here.
		processingInstructionData = data;
	}
	
	/**
	* Returns the node type. This constant is set as the value of the nodeType field.
	* <P> see getNodeType() in org.w3c.dom.Node 
	* @return the value of the field.
	*/
	public short getNodeType() {
		return NodeImpl.PROCESSING_INSTRUCTION_NODE;
	}

}
