/*
 * Gives keyTyped and keyPressed empty bodies, so subclasses need to implement only keyReleased.
 */
package com.mirafen.intellij.plugin;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public abstract class S2CKeyListener implements KeyListener {
    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void keyPressed(KeyEvent e) {}
}
