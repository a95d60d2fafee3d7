/*
 * Shows the tower's floors as a vertical list over the title art and turns a confirmed choice into
 * a navigation request. enter loads the textures and font, reads tower.json to get one label per
 * floor and builds a text layout for each label. update moves the selection or records the choice,
 * and draw centres the list on screen. leave returns None until Enter or Space has been pressed,
 * then a Nav.Load for that floor's level-select level.
 */
package levelSelect

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.utils.ScreenUtils
import edu.cornell.gdiac.assets.AssetDirectory
import edu.cornell.gdiac.graphics.{SpriteBatch, TextLayout}
import levelMain.{LevelJson, TowerJson}
import main._

import scala.util.Success

/**
 * The vertical distance, in pixels, between two floors' names
 */
val FLOOR_SPACING = 60

/**
 * Lists the tower's floors, the lowest at the bottom. Up and Down choose a floor, and Enter or
 * Space opens its level-select floor.
 */
final class LevelSelectScene(assetDirectory: AssetDirectory) extends Scene(assetDirectory) {
  import Gdx.input

  private var background: Texture = null
  private var tower: Texture = null
  private var font: BitmapFont = null
  private var floorNames: Seq[String] = Seq.empty
  private var floorTexts: Seq[TextLayout] = Seq.empty
  private var selected = 0
  /**
   * update sets this and leave reads it; enter resets it, so coming back to this scene starts with
   * no pending choice.
   */
  private var chosen: Option[Int] = None

  override def enter(): Unit = {
    background = assetDirectory.getEntry("titleBackground", classOf[Texture])
    tower = assetDirectory.getEntry("titleTower", classOf[Texture])
    font = assetDirectory.getEntry("times32", classOf[BitmapFont])
    LevelJson.fromJson[TowerJson](Gdx.files.internal("tower.json").readString()) match {
      case Success(towerJson) =>
        // Labels count from 1: the file's first floor reads "Floor 1: " followed by its theme.
        floorNames = towerJson.floors.zipWithIndex.map((floor, i) => "Floor %d: %s".format(i + 1, floor.theme))
    }
    // One layout per floor, made after the font loads; draw rewrites each layout's text and colour
    // every frame.
    floorTexts = floorNames.map { _ =>
      val text = TextLayout()
      text.setFont(font)
      text.setAlignment(33)
      text
    }
    selected = 0
    chosen = None
  }

  override def update(delta: Float, controller: Option[Controller]): Unit = {
    if (input.isKeyJustPressed(Input.Keys.UP) || input.isKeyJustPressed(Input.Keys.W)) {
      // Up raises the index because higher floors are drawn higher on screen. The index stops at
      // the last floor: with 3 floors it caps at 2.
      selected = Math.min(selected + 1, floorNames.length - 1)
    } else if (input.isKeyJustPressed(Input.Keys.DOWN) || input.isKeyJustPressed(Input.Keys.S)) {
      selected = Math.max(selected - 1, 0)
    } else if (input.isKeyJustPressed(Input.Keys.ENTER) || input.isKeyJustPressed(Input.Keys.SPACE)) {
      chosen = Some(selected)
    }
  }

  override def draw(batch: SpriteBatch): Unit = {
    batch.begin()
    ScreenUtils.clear(0f, 0f, 0f, 1f)
    batch.setColor(1f, 1f, 1f, 1f)
    batch.draw(background, 0, 0, ASPECT_WIDTH, ASPECT_HEIGHT)
    val towerHeight = ASPECT_HEIGHT.toFloat
    val towerWidth = towerHeight * tower.getWidth / tower.getHeight
    batch.draw(tower, (ASPECT_WIDTH - towerWidth) / 2, 0, towerWidth, towerHeight)
    for (((name, text), i) <- floorNames.zip(floorTexts).zipWithIndex) {
      text.setColor(if (i == selected) Color.YELLOW else Color.WHITE)
      text.setText(if (i == selected) "> " + name + " <" else name)
      text.layout()
      // The list is centred vertically on the screen: with 3 floors, i = 0 sits 60 pixels below
      // the middle and i = 2 sits 60 above it.
      batch.drawText(text, ASPECT_WIDTH / 2f, ASPECT_HEIGHT / 2f + (i - (floorNames.length - 1) / 2f) * FLOOR_SPACING)
    }
    batch.end()
  }

  override def resize(width: Int, height: Int): Unit = {}

  override def dispose(): Unit = {
    background = null
    tower = null
    font = null
  }

  /**
   * The floor index counts from 0, the same as selected.
   */
  override def leave(): Option[Nav] = chosen.map(floor => Nav.Load(Nav.LevelSelectLevel(floor)))
}
