package com.mirafen.intellij.plugin;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Leaves mousePressed, mouseReleased, mouseEntered and mouseExited empty, so subclasses only need
 * to implement mouseClicked.
 */
public abstract class S2CMouseClickListener implements MouseListener {
    /**
     * Presses, releases and hover events are ignored unless a subclass overrides them.
     */
    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}
}
