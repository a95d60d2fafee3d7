package intro

import com.badlogic.gdx.{Gdx, Input}
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.ScreenUtils

import edu.cornell.gdiac.graphics.SpriteBatch
import edu.cornell.gdiac.assets.AssetDirectory

import main.*

final class IntroScene(assetDirectory: AssetDirectory) extends Scene(assetDirectory) {
  import Gdx.input

  private var tut: Texture = null
  private var done: Boolean = false
  
  override def enter(): Unit = {
    tut = assetDirectory.getEntry("tut", classOf[Texture]);
    // Reset on each entry so a scene entered again does not leave immediately.
    done = false;
  }

  override def update(delta: Float, controller: Option[Controller]): Unit = {
    // Fires only on the frame the key goes down, so holding it does not count again.
    if(input.isKeyJustPressed(Input.Keys.SPACE)) {
      done = true
    }
  }

  override def draw(batch: SpriteBatch): Unit = {
    batch.begin()
      ScreenUtils.clear(0f, 0f, 0f, 1f)
      batch.setColor(1f, 1f, 1f, 1f)
      // Draw the background image behind the canvas
      // The actual coordinates to draw is the bottom left coordinate
      // The image is sized to the aspect width and height
      batch.draw(tut, 0, 0, ASPECT_WIDTH, ASPECT_HEIGHT)
    batch.end()
  }

  override def resize(width: Int, height: Int): Unit = {}

  override def dispose(): Unit = {
    tut = null
  }

  /**
   * Once done is set, every later call keeps asking to load the level.
   */
  override def leave(): Option[Nav] = if(done) Some(Nav.Load(Nav.Level)) else None
}
