package com.zennotec.ipp.core.actions;

/**
 * Interface used for actions related only to properties tab and requiring 
 * access to focused control.
 */
public interface IAction {

}
