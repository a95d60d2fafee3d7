// Stand-in for the GDIAC library's TextLayout, written from this game's calls alone.
package edu.cornell.gdiac.graphics

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.{Batch, BitmapFont, GlyphLayout}
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.utils.Align

/**
 * A line of text in one font and colour. The game only uses alignment 33: centred on the point
 * it is drawn at.
 */
class TextLayout {
  private var font: BitmapFont = null
  private var text = ""
  private var color = Color.WHITE.cpy()
  private val glyphs = new GlyphLayout()
  private val bounds = new Rectangle()

  def setFont(font: BitmapFont): Unit = this.font = font
  def setAlignment(alignment: Int): Unit = ()
  def setText(text: String): Unit = this.text = text
  def setColor(color: Color): Unit = this.color = color.cpy()

  def layout(): Unit = {
    glyphs.setText(font, text, color, 0, Align.left, false)
    bounds.set(-glyphs.width / 2, -glyphs.height / 2, glyphs.width, glyphs.height)
  }

  def getBounds: Rectangle = bounds

  private[graphics] def draw(batch: Batch, x: Float, y: Float): Unit = {
    layout()
    font.draw(batch, glyphs, x + bounds.x, y - bounds.y)
  }
}
