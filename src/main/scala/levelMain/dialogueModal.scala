/*
 * Shows a dialogue overlay: a box across the bottom of the window, a speaker face poking above its
 * right side, and the current line's text. update moves to the next line on Enter or Space and
 * deactivates after the last one. draw renders nothing once inactive.
 */
package levelMain

import com.badlogic.gdx.{Gdx, Input}
import com.badlogic.gdx.graphics.Texture
import edu.cornell.gdiac.graphics.{SpriteBatch, TextLayout}
import com.badlogic.gdx.graphics.g2d.BitmapFont

val DIALOGUE_BOX_HEIGHT_RATIO = 0.25f
val DIALOGUE_BOX_WIDTH_RATIO = 0.82f
val DIALOGUE_FACE_OVERHANG = 0.75f

final class DialogueModal(
    boxTexture: Texture,
    faces: Map[String, Texture],
    lines: Seq[DialogueLine],
    font: BitmapFont
) {
  private var page = 0
  private val textLayout = TextLayout()
  textLayout.setFont(font)
  // Alignment flags for the dialogue text
  textLayout.setAlignment(33)
  /**
   * An empty line list starts inactive, so draw never indexes lines while page is out of range.
   */
  var isActive: Boolean = lines.nonEmpty

  def update(delta: Float): Unit =
    if isActive && (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)
      || Gdx.input.isKeyJustPressed(Input.Keys.SPACE))
    then
      page += 1
      if page >= lines.length then isActive = false

  def draw(batch: SpriteBatch, windowWidth: Int, windowHeight: Int): Unit =
    if isActive then
      val line = lines(page)

      // Draw the dialogue box itself
      val boxW = (windowWidth * DIALOGUE_BOX_WIDTH_RATIO).toInt
      val boxH = (windowHeight * DIALOGUE_BOX_HEIGHT_RATIO).toInt
      val boxX = (windowWidth - boxW) / 2
      val boxY = 0
      batch.setColor(1.0f, 1.0f, 1.0f, 1.0f)
      batch.draw(boxTexture, boxX, boxY, boxW, boxH)

      // Draw the face overhanging the right
      val face = faces.getOrElse(line.face, faces.values.head)
      // In an 800x600 window: boxW 656, boxH 150, faceH 225; a 100x200 texture gives faceW 112,
      // faceX 604, faceY 150-56=94.
      val faceH = (boxH * 1.5f).toInt
      val faceW = (faceH.toFloat * face.getWidth / face.getHeight).toInt
      val faceX = boxX + boxW - faceW - 12
      val faceY = boxH - (faceH * (1.0f - DIALOGUE_FACE_OVERHANG)).toInt
      batch.draw(face, faceX, faceY, faceW, faceH)

      // Draw the text
      textLayout.setText(line.text)
      textLayout.layout()
      // Text is anchored at the centre of the box.
      batch.drawText(textLayout, boxX + boxW / 2, boxH / 2)
}
