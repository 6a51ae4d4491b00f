/*
 * Holds one named shortcut, made of a key code and a modifier value, which HotKeySupport fills
 * from the hotkeys file or creates on first request. getKeyCombination turns it into text for
 * saving and display, and invoke replays it as a generated key event.
 */
package com.zalnoren.mbs.impl.browser.core.utils;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.KeyEvent;

/**
 * Deals with actions and shortcuts
 */
public class HotKeyObject {

    private String name;
    private int keyCode;
    private int modifier = 0;
    
    protected HotKeyObject() {
    }
    
    protected HotKeyObject(String name, int keyCode, int modifier) {
        this.name = name;
        this.keyCode = keyCode;
        this.modifier = modifier;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }
    
    public void setModifier(int modifier) {
        this.modifier = modifier;
    }
    
    public String getName() {
        return name;
    }
    
    public int getKeyCode() {
        return keyCode;
    }
    
    public int getModifier() {
        return modifier;
    }
    
    /**
     * With no modifier only the key text is returned; otherwise the modifier text and the key text
     * are joined with '+', the separator HotKeySupport splits on when loading.
     */
    public String getKeyCombination() {
        if (modifier == 0) {
            return KeyEvent.getKeyText(keyCode);
        }

        return KeyEvent.getKeyModifiersText(modifier).concat("+").concat(mnemonicToString(keyCode));
    }

    private static String mnemonicToString(int mnemonic) {
        return KeyEvent.getKeyText(mnemonic);
    }

    public String toString() {
        return super.toString()+" "+name.concat("=").concat(getKeyCombination());
    }

    public void invoke() {
        Env.getShared().generateKeyEvent(modifier, keyCode);
    }
}
