// Stand-in for the handset maker's full-screen Canvas, which no registry serves. It holds only
// what the game calls: a Canvas, whose key presses and releases the game takes itself.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
