// Stand-in for the GDIAC library's AssetDirectory, written from this game's calls alone.
package edu.cornell.gdiac.assets

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.utils.JsonReader

/**
 * Reads a JSON file of the form {"textures": {key: file}, "fonts": {key: {"size": n}}}. Textures
 * load through LibGDX's AssetManager; each font is LibGDX's built-in font, scaled to its size.
 */
class AssetDirectory(path: String) {
  private val DEFAULT_FONT_SIZE = 15f
  private val manager = new AssetManager()
  private val json = new JsonReader().parse(Gdx.files.internal(path))
  private var textures = Map[String, String]()
  private var fonts = Map[String, BitmapFont]()

  def loadAssets(): Unit = {
    val entries = json.get("textures")
    for (i <- 0 until entries.size) {
      val entry = entries.get(i)
      textures += entry.name -> entry.asString()
      manager.load(entry.asString(), classOf[Texture])
    }
  }

  def finishLoading(): Unit = {
    manager.finishLoading()
    val entries = json.get("fonts")
    for (i <- 0 until entries.size) {
      val entry = entries.get(i)
      val font = new BitmapFont()
      font.getData.setScale(entry.getFloat("size", DEFAULT_FONT_SIZE) / DEFAULT_FONT_SIZE)
      fonts += entry.name -> font
    }
  }

  def getEntry[T](key: String, kind: Class[T]): T = {
    if (kind == classOf[BitmapFont]) {
      fonts.getOrElse(key, throw new NoSuchElementException("No font asset named " + key)).asInstanceOf[T]
    } else {
      manager.get(textures.getOrElse(key, throw new NoSuchElementException("No asset named " + key)), kind)
    }
  }

  def unloadAssets(): Unit = {
    manager.clear()
    fonts.values.foreach(_.dispose())
    fonts = Map()
  }

  def dispose(): Unit = manager.dispose()
}
