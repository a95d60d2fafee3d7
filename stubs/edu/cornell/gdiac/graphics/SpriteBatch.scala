// Stand-in for the GDIAC library's SpriteBatch, written from this game's calls alone.
package edu.cornell.gdiac.graphics

/**
 * LibGDX's SpriteBatch that can also draw a TextLayout.
 */
class SpriteBatch extends com.badlogic.gdx.graphics.g2d.SpriteBatch {
  def drawText(layout: TextLayout, x: Float, y: Float): Unit = layout.draw(this, x, y)
}
