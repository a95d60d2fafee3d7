/*
 * A scene whose lifecycle hooks all do nothing: it loads no assets, draws nothing, and never
 * requests navigation because leave always returns None.
 */
package credits

import com.badlogic.gdx.controllers.Controller

import edu.cornell.gdiac.graphics.SpriteBatch
import edu.cornell.gdiac.assets.AssetDirectory

import main.*

final class CreditsScene(assetDirectory: AssetDirectory) extends Scene(assetDirectory) {
  override def enter(): Unit = {}

  override def update(delta: Float, controller: Option[Controller]): Unit = {}

  override def draw(batch: SpriteBatch): Unit = {}

  override def resize(width: Int, height: Int): Unit = {}

  override def dispose(): Unit = {}

  override def leave(): Option[Nav] = None
}
