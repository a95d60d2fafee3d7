/*
 * Builds a pause window: a background panel centred in the window, with Home, Levels and Restart
 * buttons. ButtonHStack holds the selected index, moves it with the left and right arrow keys,
 * wrapping at both ends, and on Enter or Space passes the selected value to the callback.
 * PauseModal loads its textures and two sounds when constructed and forwards update to the button
 * row. It draws the panel sized and centred from the window size last given to resize.
 */
package levelMain 

import com.badlogic.gdx.{Gdx, Input}
import edu.cornell.gdiac.graphics.SpriteBatch
import com.badlogic.gdx.graphics.Texture
import edu.cornell.gdiac.assets.AssetDirectory
import com.badlogic.gdx.audio.Sound

final class ButtonHStack[T](
  buttons: Array[(T, Texture, Texture)],
  callback: (T) => Unit, 
  menu1Sound: Sound,
  menu2Sound: Sound,
) {
  import Gdx.input

  /**
   * Index of the highlighted button; it starts at the first entry, and the modular updates keep it
   * within 0 until buttons.length.
   */
  private var i = 0

  def update(delta: Float): Unit = {
    if(input.isKeyJustPressed(Input.Keys.LEFT)) {
      // Adding length before subtracting keeps the value non-negative: with three buttons, 0
      // becomes (0 + 3 - 1) % 3 = 2.
      i = (i + buttons.length - 1) % buttons.length
      menu1Sound.play(0.3f)
    } else if(input.isKeyJustPressed(Input.Keys.RIGHT)) {
      i = (i + 1) % buttons.length
      menu1Sound.play(0.3f)
    } else if(input.isKeyJustPressed(Input.Keys.ENTER) || input.isKeyJustPressed(Input.Keys.SPACE)) {
      menu2Sound.play(0.3f)
      callback(buttons(i)._1)
    }
  }

  def draw(
    batch: SpriteBatch,
    x: Int, 
    y: Int, 
    width: Int, 
    height: Int,
  ): Unit = {
    for(i <- 0 until buttons.length) {
      // The selected button uses its third tuple element and the others their second; each is
      // drawn over the whole rectangle passed in.
      val buttonTexture = if(this.i == i) buttons(i)._3 else buttons(i)._2
      batch.draw(buttonTexture, x, y, width, height)
    }
  }
}

enum PauseMenu {
  case Home, Levels, Restart
}

final class PauseModal(
  assetDirectory: AssetDirectory,
  callback: (PauseMenu) => Unit,
){
  private var windowWidth = 0
  private var windowHeight = 0

   // Load in textures 
  val dungeonPause: Texture = assetDirectory.getEntry("dungeonPause", classOf[Texture])

  val dungeonHome: Texture = assetDirectory.getEntry("dungeonHome", classOf[Texture])
  val dungeonHomeSelected: Texture = assetDirectory.getEntry("dungeonHomeSelected", classOf[Texture])

  val dungeonRestart: Texture = assetDirectory.getEntry("dungeonRestart", classOf[Texture])
  val dungeonRestartSelected: Texture = assetDirectory.getEntry("dungeonRestartSelected", classOf[Texture])

  val dungeonLevels: Texture = assetDirectory.getEntry("dungeonLevels", classOf[Texture])
  val dungeonLevelsSelected: Texture = assetDirectory.getEntry("dungeonLevelsSelected", classOf[Texture])

  val menu1Sound = Gdx.audio.newSound(Gdx.files.internal("menu1.mp3"));
  val menu2Sound = Gdx.audio.newSound(Gdx.files.internal("menu2.mp3"));

  val buttons = ButtonHStack[PauseMenu](
    Array[(PauseMenu, Texture, Texture)](
      (PauseMenu.Home, dungeonHome, dungeonHomeSelected),
      (PauseMenu.Levels, dungeonLevels, dungeonLevelsSelected),
      (PauseMenu.Restart, dungeonRestart, dungeonRestartSelected),
    ),
    callback,
    menu1Sound,
    menu2Sound,
  )

  def update(delta: Float): Unit = {
    buttons.update(delta)
  }

  def draw(
    batch: SpriteBatch,
    minContentWidth: Float = 0f
  ): Unit = {
    batch.setColor(1f,1f,1f,1f)

    //Draw Background first
    val textPadding = 60
    // Width is the larger of a third of the window and minContentWidth plus textPadding: a
    // 1200-wide window with 500 content gives max(400, 560) = 560.
    val dungeonPauseWidth = Math.max(windowWidth / 3, (minContentWidth + textPadding).toInt)
    // Height keeps the texture's aspect ratio, using integer division.
    val dungeonPauseHeight: Int = (dungeonPauseWidth) * dungeonPause.getHeight() / dungeonPause.getWidth()
    
    val dungeonPauseX: Int = windowWidth / 2 - dungeonPauseWidth / 2
    val dungeonPauseY: Int = windowHeight / 2 - dungeonPauseHeight / 2

    batch.draw(dungeonPause, dungeonPauseX, dungeonPauseY, dungeonPauseWidth, dungeonPauseHeight)
    batch.setColor(1f,1f,1f,1f)

    buttons.draw(batch, dungeonPauseX, dungeonPauseY, dungeonPauseWidth, dungeonPauseHeight)
  }

  def resize(width: Int, height: Int): Unit = {
    windowWidth = width
    windowHeight = height
  }

  def dispose(): Unit = {}
}
