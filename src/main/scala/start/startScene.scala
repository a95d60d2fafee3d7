package start

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.ScreenUtils
import edu.cornell.gdiac.assets.AssetDirectory
import edu.cornell.gdiac.graphics.SpriteBatch
import main._

/**
 * The duration, in seconds, of each frame of the demon tower
 * lookup animation
 */
val DEMON_LOOK_UP_FRAME_DURATION = 0.25f

/**
 * The duration, in seconds, of each frame of the hero walk animation
 */
val HERO_WALK_FRAME_DURATION = 0.1f

/**
 * The height of the top of the demon tower
 */
val TOWER_TOP_HEIGHT = 700

/**
 * The duration, in seconds, of the pan down
 */
val PAN_DOWN_TIMER = 1.8f

/**
 * The duration, in seconds, of the fade out
 */
val FADE_OUT_TIMER = 1.0f

/**
 * The duration, in seconds, of the hero walk animation
 */
val HERO_WALK_TIMER = 1.0f

/**
 * The duration, in seconds, of the intro music
 */
val INTRO_DURATION = 13.086834f

/**
 * Title screen: plays intro music and then a loop, waits for a key press, then runs a chain of
 * timers (pan the tower down, walk the hero, fade to black) and reports through leave that the
 * intro cutscene should load once the fade ends.
 */
final class StartScene(assetDirectory: AssetDirectory) extends Scene(assetDirectory) {
  /**
   * These hold the fixed aspect size set by resize, not the real window size, and stay 0 until
   * resize has been called.
   */
  private var windowWidth  : Int     = _
  private var windowHeight : Int     = _
  private var exit         : Boolean = _

  private var titleBackground    : Texture   = _
  private var titleTower         : Texture   = _
  private var titleGround        : Texture   = _
  private var demonLookUpAnimation   : Animation = _
  private var demonLookDownAnimation : Animation = _
  private var heroWalkAnimation      : Animation = _
  private var startTextAnimation     : Animation = _
  val completeText: Animation       = new Animation(assetDirectory, "textComplete", 6, AnimationType.Text)
  /**
   * Whether the user has pressed a key to shift the tower
   */
  private var keyPressed: Boolean = _
  /**
   * Whether the user has pressed a key to start exiting
   */
  private var exiting: Boolean = _
  /**
   * Each timer's callback starts the next one: panDownTimer ends by starting heroWalkTimer,
   * heroWalkTimer by starting fadeOutTimer, and fadeOutTimer by setting exit.
   */
  private var panDownTimer: Timer = _
  private var fadeOutTimer: Timer = _
  private var heroWalkTimer: Timer = _
  /**
   * Whether the hero has started to walk. The hero does not walk when
   * the timer is started -- he walks after the tower has panned down
   */
  private var heroStartedWalking: Boolean = _
  /**
   * This is the hero's x position in pixels. Each draw call adds 3 once walking starts, so speed
   * follows frame rate: 60 draws move him 180 pixels.
   */
  private var heroStartedWalkDelta: Int = _

  private var introMusic: Music = _
  private var loopMusic : Music = _
  /**
   * Both the completion listener and the position check in update test and set this flag, so
   * whichever fires first starts loopMusic and the other does nothing.
   */
  private var switchedToLoop: Boolean = _

  /**
   * Resets every flag and rebuilds the timers, animations and music, so the scene starts fresh
   * each time it is entered. The panDownTimer callback reads heroWalkTimer only when it fires, so
   * assigning that field a few lines later is fine.
   */
  override def enter(): Unit = {
    exit = false
    exiting = false
    keyPressed = false
    heroStartedWalking = false
    heroStartedWalkDelta = 0
    panDownTimer = new Timer(PAN_DOWN_TIMER, { timer =>
      heroWalkTimer.set()
      heroStartedWalking = true
      heroStartedWalkDelta = 0
    })
    fadeOutTimer = new Timer(FADE_OUT_TIMER, { timer => exit = true })
    heroWalkTimer = new Timer(HERO_WALK_TIMER, { timer => fadeOutTimer.set() })

    titleBackground = assetDirectory.getEntry( "titleBackground", classOf[Texture] )
    titleTower = assetDirectory.getEntry( "titleTower", classOf[Texture] )
    titleGround = assetDirectory.getEntry( "titleGround", classOf[Texture] )
    demonLookUpAnimation = new Animation(assetDirectory, "demonLookUp", 4, AnimationType.Cycle(DEMON_LOOK_UP_FRAME_DURATION))
    demonLookDownAnimation = new Animation(assetDirectory, "demonLookDown", 2, AnimationType.Cycle(DEMON_LOOK_UP_FRAME_DURATION), holdOnLast = true)
    heroWalkAnimation = new Animation(assetDirectory, "hero", 6, AnimationType.Cycle(HERO_WALK_FRAME_DURATION))
    startTextAnimation = new Animation(assetDirectory, "textStart", 5, AnimationType.Text)

    introMusic = Gdx.audio.newMusic(Gdx.files.internal("anothertitlemusictest_intro.ogg"))
    loopMusic = Gdx.audio.newMusic(Gdx.files.internal("anothertitlemusictest_loop.ogg"))
    loopMusic.setLooping(true)
    switchedToLoop = false

    introMusic.play()
    introMusic.setOnCompletionListener { music =>
      if (!switchedToLoop) {
        switchedToLoop = true
        loopMusic.play()
      }
    }
  }

  /**
   * Timers advance before input is read, so a key pressed this frame starts the pan on the next
   * update.
   */
  override def update(delta: Float, controller: Option[Controller]): Unit = {
    panDownTimer.update(delta)
    fadeOutTimer.update(delta)
    heroWalkTimer.update(delta)
    // Check whether to toggle the tower change
    if (
      (Gdx.input.isKeyJustPressed(Input.Keys.ANY_KEY) &&
        // Ignore escape and the shift keys
        !Gdx.input.isKeyJustPressed(Input.Keys.ESCAPE) &&
        !Gdx.input.isKeyJustPressed(Input.Keys.SHIFT_LEFT) &&
        !Gdx.input.isKeyJustPressed(Input.Keys.SHIFT_RIGHT) &&
        !exiting && !exit
      )
    ) {
      keyPressed = true
      panDownTimer.set()
      // Setting exiting makes later key presses fail the check above, so the pan timer is started
      // only once.
      exiting = true
    }

    if (keyPressed) {
      demonLookDownAnimation.update(delta)
    } else {
      demonLookUpAnimation.update(delta)
    }
    startTextAnimation.update(delta)
    heroWalkAnimation.update(delta)

    // Switch to the loop manually once the intro has played through
    if (!switchedToLoop && introMusic.getPosition >= INTRO_DURATION) {
      switchedToLoop = true
      loopMusic.play()
    }

    if (fadeOutTimer.isSet) {
      // Volume falls from 1 to 0 with the fade. For example, 0.25 seconds left gives 0.25, and the
      // max keeps it from going below 0.
      val progress = Math.max(0.0f, fadeOutTimer.timeLeft / FADE_OUT_TIMER)
      introMusic.setVolume(progress)
      loopMusic.setVolume(progress)
    }
  }

  override def draw(batch: SpriteBatch): Unit = {
    batch.begin()
    ScreenUtils.clear(0, 0, 0, 1)
    if (fadeOutTimer.isSet) {
      // Tinting every sprite by the same fraction darkens the whole scene toward the black clear
      // colour as the fade runs out.
      val progress = fadeOutTimer.timeLeft / FADE_OUT_TIMER
      batch.setColor(progress, progress, progress, 1)
    } else {
      batch.setColor(1, 1, 1, 1)
    }

    // BACKGROUND
    batch.draw(titleBackground, 0, 0, windowWidth, windowHeight)

    // TOWER
    val moveToRight = 200
    val towerScale = 0.75f
    val towerWidth = titleTower.getWidth * towerScale
    val towerHeight = titleTower.getHeight * towerScale
    // windowWidth * 2 / 3 is integer division. With windowWidth 1200 and towerWidth 300, towerX is
    // 800 - 150 + 200 = 850.
    val towerX = (windowWidth * 2 / 3) - (towerWidth / 2) + moveToRight
    // This is negative, so most of the tower starts below the bottom edge. A towerHeight of 1000
    // gives -790.
    val towerOffsetY = -(towerHeight * 4) / 5 + 10
    var towerY: Float = towerOffsetY
    if (panDownTimer.isSet) {
      // towerY moves in a straight line from the offset to 0. Halfway through the pan, with 0.9
      // seconds left, -790 becomes -395.
      towerY = towerY - towerOffsetY * (1 - panDownTimer.timeLeft / PAN_DOWN_TIMER)
    } else if (fadeOutTimer.isSet || heroWalkTimer.isSet) {
      // After the pan ends the tower stays at 0. Before any key press no timer is set, so it keeps
      // the offset.
      towerY = 0
    }

    // GROUND
    val groundWidth = windowWidth
    // Scales the ground to the window width while keeping its aspect ratio. All values are Int, so
    // the division truncates.
    val groundHeight = groundWidth * titleGround.getHeight / titleGround.getWidth
    batch.draw(titleGround, 0, towerY, groundWidth, groundHeight)
    batch.draw(titleTower, towerX, towerY, towerWidth, towerHeight)

    // DEMON
    val currentDemonFrame = if (keyPressed) demonLookDownAnimation.currentFrame else demonLookUpAnimation.currentFrame
    val demonScale = 0.18f
    val demonWidth = currentDemonFrame.getWidth() * demonScale
    val demonHeight = currentDemonFrame.getHeight() * demonScale
    val demonX = towerX - demonWidth / 2
    // Built from towerY, so the demon pans together with the tower.
    val demonY = towerY + towerHeight - TOWER_TOP_HEIGHT + 166
    batch.draw(currentDemonFrame, demonX, demonY, demonWidth, demonHeight)

    // HERO
    val currentHeroFrame = heroWalkAnimation.currentFrame
    val heroScale = 0.18f
    val heroWidth = currentHeroFrame.getWidth() * heroScale
    val heroHeight = currentHeroFrame.getHeight() * heroScale
    // The position is read before the increment below, so each step shows on the next draw.
    val heroX = heroStartedWalkDelta
    if (heroStartedWalking) {
      heroStartedWalkDelta += 3
    }
    // The hero shares the tower's y, so he sits off screen until the pan brings him up.
    val heroY = towerY
    batch.draw(currentHeroFrame, heroX, heroY, heroWidth, heroHeight)

    // UI
    if (!exiting) {
      val currentStartTextFrame = startTextAnimation.currentFrame
      val startTextScale = 0.3f
      val startTextWidth = currentStartTextFrame.getWidth() * startTextScale
      val startTextHeight = currentStartTextFrame.getHeight() * startTextScale
      val startTextX = 120
      val startTextY = 100
      batch.draw(currentStartTextFrame, startTextX, startTextY, startTextWidth, startTextHeight)
    }

    batch.end()
  }

  /**
   * The width and height arguments are ignored, and the scene always draws at the fixed aspect
   * size.
   */
  override def resize(width: Int, height: Int): Unit = {
    windowWidth = ASPECT_WIDTH
    windowHeight = ASPECT_HEIGHT
  }

  /**
   * Disposes the two music streams and the two animations named here; the textures are only
   * dropped as references.
   */
  override def dispose(): Unit = {
    titleBackground = null
    titleTower = null
    titleGround = null
    demonLookUpAnimation.dispose()
    demonLookUpAnimation = null

    startTextAnimation.dispose()
    startTextAnimation = null

    introMusic.stop()
    introMusic.dispose()
    introMusic = null
    loopMusic.stop()
    loopMusic.dispose()
    loopMusic = null
  }

  /**
   * Returns None until fadeOutTimer has fired and set exit.
   */
  override def leave(): Option[Nav] = {
    if (exit) {
      Some(Nav.Load(Nav.IntroCutscene))
    } else {
      None
    }
  }
}
