/*
 * Runs one playable level, or the level-select room of a floor, as a scene. enter loads the sprite
 * map, the theme tilemaps, fonts, modals, transition textures and the tower description, then
 * calls loadSelectedLevel, which builds the Level for the current floor and level index and resets
 * all per-attempt state. Each update advances every timer and animation, then passes through a
 * chain of gates: transitions, fade-in, tutorial, dialogue, pause and outcome. Only when all of
 * them allow it does it drive entities through updateSchedule, processFallingTiles and
 * processCollisions and step the turn state machine. An outcome set by those checks leads either
 * to the win timer and loadNextLevel or to the death transition and a reload. draw layers floor,
 * entities, props, text and overlays, with alphas taken from the same shared timers and fields,
 * most of which stay null until enter runs.
 */
package levelMain

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.controllers.Controller
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.utils.ScreenUtils
import edu.cornell.gdiac.assets.AssetDirectory
import edu.cornell.gdiac.graphics.SpriteBatch
import edu.cornell.gdiac.graphics.TextLayout
import levelMain.FloorTile.Hole
import levelMain.FloorTile.WillFall
import main.ASPECT_HEIGHT
import main.ASPECT_WIDTH
import main.Nav
import main.Scene
import main.Timer

import scala.util.Success
import scala.io.Source
import java.io.InputStream
import scala.collection.mutable

/**
 * Pixel edge of one drawn tile; draw multiplies tile coordinates by it, so a 10-column level spans
 * 640 pixels.
 */
val TILE_SIZE = 64

// Fade delays for level showing, in seconds.
val PRE_FADE_IN = 1.0f
/**
 * Length of the fade after choosing a door in level select; update scales both music volumes by
 * timeLeft over this value, and draw uses the same ratio as the level alpha.
 */
val FADE_OUT_TIMER = 1f
/**
 * Seconds from a win to loadNextLevel; draw fades the level out during the last 1.5 seconds of it
 * and fades to black during the last 0.8.
 */
val WIN_TO_NEXT_TIMER = 2.5f
val FADE_IN = 1f

// Seconds per spritesheet frame for tile animations (independent of max FPS).
val FALLING_BLOCK_FRAME_DURATION = 0.08f
/**
 * Seconds each death or restart transition texture stays on screen, so the 9 death frames take
 * about 0.9 seconds once started.
 */
val TRANSITION_FRAME_DURATION = 0.1f

/**
 * Result of a turn, set by processFallingTiles or processCollisions and reset to None by every
 * load; any non-empty value stops normal turn processing in update.
 */
enum Outcome:
  case Win, HeroDied, DemonDied

/**
 * Its fields start null or empty and are filled by enter, so update, draw and resize depend on
 * enter having run first.
 */
final class LevelScene(assetDirectory: AssetDirectory) extends Scene(assetDirectory):
  /**
   * Created with the scene rather than in enter; processCollisions plays it when the hero reaches
   * a goal.
   */
  val menu2Sound = Gdx.audio.newSound(Gdx.files.internal("menu2.mp3"))

  /**
   * Keyed by the four theme names loaded in enter.
   */
  private var spritesheets = Map[String, Texture]()
  private var spriteMap: SpriteMap = null
  /**
   * Theme name to a grid of regions indexed [row][col], matching the row and col of the sprites
   * that draw looks up.
   */
  private var tilemaps = Map[String, Array[Array[TextureRegion]]]()
  /**
   * Grid of the current floor's theme, chosen in loadSelectedLevel.
   */
  private var tilemap: Array[Array[TextureRegion]] = Array()
  /**
   * Parsed levels of the current floor, indexed by levelSelect and by the door order in
   * processCollisions.
   */
  private var levelJsons: Array[LevelJson] = null
  private var level: Level = null

  /**
   * Index into the current floor's levels; loadNextLevel and loadPreviousLevel keep it in range.
   */
  private var levelSelect = 0
  /**
   * Index into tower.floors.
   */
  private var floorSelect = 0

  private var tower: TowerJson = null

  /**
   * Turn state; replaced on each active frame by nextFsmState, reset to WaitingForInput(None) on
   * load, and read by processFallingTiles to pick the fall trigger.
   */
  private var fsm: FSM = FSM.WaitingForInput(None)
  private var outcome: Option[Outcome] = None
  /**
   * Hero or demon that caused a death outcome; update removes it from both entity lists once its
   * slide ends.
   */
  private var dyingEntity: Option[Entity] = None

  /**
   * Background color, picked per theme in loadSelectedLevel.
   */
  private var clearColor: (Float, Float, Float) = (0.0f, 0.0f, 0.0f)
  // Falling-floor animation: tile position -> (current frame index, seconds until next frame).
  private var fallingBlockAnimSprites: Option[Array[Sprite]] = None
  /**
   * A key here makes draw show the animation frame instead of the floor tile's own sprite; entries
   * are added only when the theme has falling sprites.
   */
  private val fallingBlockAnims = mutable.Map[(Int, Int), (Int, Float)]()

  private var DEATH_TIMER = 1

  /**
   * Set only in resize, so level centering uses 0 until resize has run.
   */
  private var windowWidth = 0
  private var windowHeight = 0

  private var times50: BitmapFont = null
  private var times32: BitmapFont = null
  private var nameText: TextLayout = null
  private var titleText: TextLayout = null
  private var levelShowText: TextLayout = null
  /**
   * Door tile the demon stands on in level select; processCollisions clears it first, so the popup
   * shows only while the demon stays there.
   */
  private var levelShowTile: Option[Tile] = None

  // Set when the pause modal requests going home; leave() then navigates to level select.
  private var returnToTitle = false
  private var isPaused = false
  private var pauseModal: PauseModal = null
  /**
   * Set by the pause modal's Restart choice and consumed in update, so the reload runs in update's
   * own flow and not inside the modal callback.
   */
  private var pauseModalRequestedRestart = false

  /**
   * Holds the black name card for PRE_FADE_IN seconds before the level fades in.
   */
  private var waitBeforeFadeInTimer: Timer = null
  private var startedFadingIn = false // True once the fade-in has begun.

  private var fadeInTimer: Timer = null
  private var deathTimer: Timer = null

  /**
   * False until the fade-in callback fires, or at once for loads without the name card; update
   * runs no turns while it is false.
   */
  private var fadedIn = false
  private var fadeOutTimer: Timer = null
  private var winToNextLevelTimer: Timer = null
  private var gameplayMusic: Music = null
  private var levelSelectMusic: Music = null
  private var dialogueBox: Texture = null
  private var demonFaces = Map[String, Texture]()
  private var gabrielaFont: BitmapFont = null
  private var dialogueModal: DialogueModal = null
  private var dieTransitionTextures: Array[Texture] = null
  private var restartTransitionTextures: Array[Texture] = null
  /**
   * -1 means no death transition is playing; otherwise this is the index into
   * dieTransitionTextures.
   */
  private var dieTransitionFrame: Int = -1
  private var dieTransitionTimer: Float = 0f
  /**
   * -1 means the 0.5-second wait before the death transition has not begun.
   */
  private var dieTransitionDelay: Float = -1f
  /**
   * -1 means no restart transition is playing.
   */
  private var restartTransitionFrame: Int = -1
  private var restartTransitionTimer: Float = 0f
  private var tutTexture: Texture = null
  private var showingTut = false
  private var whitePixel: Texture = null
  /**
   * Set when the win timer starts and read by draw for a black overlay; cleared by loads without
   * the name card and by update once startedFadingIn holds while the fade-in timer is not set.
   */
  private var winFadeToBlack = false
  /**
   * Some(floor) while the scene shows that floor's level-select room; the pause Levels choice sets
   * it and fadeOutTimer's callback clears it.
   */
  var levelSelectFloor: Option[Int] = None
  /**
   * Index of the level behind the door the demon stands on, used when Enter is pressed.
   */
  var levelToSelect: Option[Int] = None

  /**
   * The timers are built before loadSelectedLevel runs at the end, because that method sets
   * waitBeforeFadeInTimer.
   */
  override def enter(): Unit =
    {
      returnToTitle = false
      isPaused = false
      pauseModalRequestedRestart = false
      levelShowTile = None
      levelToSelect = None

      startedFadingIn = false
      // After PRE_FADE_IN, starts the fade-in and makes each demon start its poof; update keeps
      // animating entities while fadedIn is false, so the poof plays while the level appears.
      waitBeforeFadeInTimer = new Timer(
        PRE_FADE_IN,
        timer =>
          fadeInTimer.set()
          startedFadingIn = true
          level.sightEntities.foreach {
            case demon: Demon => demon.startPoof()
            case _ => ()
          }
      )
      fadedIn = false
      // Gameplay music starts here only outside level select; setting fadedIn lets update start
      // running turns.
      fadeInTimer = new Timer(FADE_IN, timer => {
        if (levelSelectFloor.isEmpty) {
          gameplayMusic.play()
        }
        fadedIn = true
      })
      deathTimer = new Timer(3f, timer => {
        if (dieTransitionFrame >= 0) {
          DEATH_TIMER -= 1
          if (dieTransitionTimer <= 0) {
            dieTransitionTimer = TRANSITION_FRAME_DURATION
            if (dieTransitionFrame < dieTransitionTextures.length - 1) { dieTransitionFrame += 1 }
            else {
              loadSelectedLevel(false, false)
              return
            }
          }
        }
      })
      // Set by update when the outcome becomes Win; its expiry advances to the next level.
      winToNextLevelTimer = new Timer(WIN_TO_NEXT_TIMER, timer => loadNextLevel())
      // Set by Enter on a door. When it expires it leaves level select and loads levelSelect,
      // which update has already set to the door's index, with the name card shown.
      fadeOutTimer = new Timer(FADE_OUT_TIMER, timer =>
        levelSelectFloor = None
        levelShowTile = None
        loadSelectedLevel(true))

      // Start fading in immediately when entering a level select floor.
      if (levelSelectFloor.nonEmpty) {
        startedFadingIn = true
        fadeInTimer.set()
      } else {
        // Outside level select the name card stays on black for PRE_FADE_IN seconds first.
        waitBeforeFadeInTimer.set()
      }

      // Read sprite map.
      val spriteMapStream: InputStream = getClass.getClassLoader.getResourceAsStream("sprite_map.json")
      // Reads the whole resource into one string; the finally block closes the source even if
      // reading throws.
      val spriteMapLines =
        val source = Source.fromInputStream(spriteMapStream)
        try source.getLines().mkString("\n")
        finally source.close()
      // The parsed map gives the grid size (cols and rows) used to split every spritesheet below.
      LevelJson.fromJson[SpriteMapJson](spriteMapLines) match
        case Success(spriteMapJson: SpriteMapJson) =>
          spriteMap =
            SpriteMap(spriteMapJson)

      // Load tilemaps.
      for (theme <- Array("cave", "dungeon", "mirrors", "curses")) {
        // Each sheet is split into equal cells of width/cols by height/rows; for example a
        // 1024-pixel-wide sheet with 16 columns gives 64-pixel regions.
        val spritesheet = assetDirectory.getEntry("spritesheet_" + theme, classOf[Texture])
        spritesheets = spritesheets + (theme -> spritesheet)
        tilemaps =
          tilemaps +
            (theme -> TextureRegion.split(
              spritesheet,
              spritesheet.getWidth() / spriteMap.cols,
              spritesheet.getHeight() / spriteMap.rows
            ))
      }

      // When the preview.level system property is set, a one-floor, one-level dungeon tower is
      // built around that path and indices reset to 0, so only that level loads; otherwise the
      // tower comes from tower.json.
      System.getProperty("preview.level") match {
        case levelPath: String =>
          floorSelect = 0
          levelSelect = 0
          val previewTowerStr = "{\"floors\":[{\"theme\":\"dungeon\",\"levels\":[\"" + levelPath + "\"]}]}"
          LevelJson.fromJson[TowerJson](previewTowerStr) match
            case Success(towerJson: TowerJson) =>
              tower = towerJson
        case _ =>
          val lines = Gdx.files.internal("tower.json").readString()
          LevelJson.fromJson[TowerJson](lines) match
            case Success(towerJson: TowerJson) =>
              tower = towerJson
      }

      // Level name text.
      times50 = assetDirectory.getEntry("times", classOf[BitmapFont])
      times32 = assetDirectory.getEntry("times32", classOf[BitmapFont])
      titleText = TextLayout()
      titleText.setFont(times50)
      titleText.setAlignment(33)
      nameText = TextLayout()
      nameText.setFont(times32)
      nameText.setAlignment(33)
      levelShowText = TextLayout()
      levelShowText.setFont(times32)
      levelShowText.setAlignment(33)

      // Pause modal.
      pauseModal = PauseModal(
        assetDirectory,
        menu => {
          menu match
            case PauseMenu.Home =>
              returnToTitle = true
            case PauseMenu.Levels =>
              levelSelectFloor = Some(floorSelect)
              loadSelectedLevel(false)
            case PauseMenu.Restart =>
              pauseModalRequestedRestart = true
          isPaused = false
        }
      )

      // Load dialogue modal
      dialogueBox = assetDirectory.getEntry("dialogueBox", classOf[Texture])
      demonFaces = Map(
        "happy" -> assetDirectory.getEntry("demonHappy", classOf[Texture]),
        "shock" -> assetDirectory.getEntry("demonShock", classOf[Texture]),
        "smile" -> assetDirectory.getEntry("demonSmile", classOf[Texture]),
        "worry" -> assetDirectory.getEntry("demonWorry", classOf[Texture])
      )
      gabrielaFont = assetDirectory.getEntry("gabriela", classOf[BitmapFont])

      // Death and restart transition textures.
      dieTransitionTextures = (0 until 9).map(i => assetDirectory.getEntry("transitionDie" + i, classOf[Texture])).toArray
      restartTransitionTextures = (0 until 15).map(i => assetDirectory.getEntry("transitionRestart" + i, classOf[Texture])).toArray
      tutTexture = assetDirectory.getEntry("tut", classOf[Texture])
      // A 1x1 white texture that draw tints black and stretches over the window for the win fade;
      // the pixmap is disposed once the texture has been made from it.
      val pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888)
      pixmap.setColor(Color.WHITE)
      pixmap.fill()
      whitePixel = new Texture(pixmap)
      pixmap.dispose()

      // Background music.
      gameplayMusic = Gdx.audio.newMusic(Gdx.files.internal("gameplaymusic.mp3"))
      levelSelectMusic = Gdx.audio.newMusic(Gdx.files.internal("levelselect.ogg"))
      gameplayMusic.setLooping(true)
      levelSelectMusic.setLooping(true)
      // In level select, floorSelect moves to that floor, so levelJsons and the room come from the
      // same floor.
      levelSelectFloor match {
        case None => gameplayMusic.play()
        case Some(floor) =>
          levelSelectMusic.play()
          floorSelect = floor
      }

      // The name card is shown only when entering normal play.
      loadSelectedLevel(levelSelectFloor.isEmpty)
    }

  /**
   * Parses every level of the current floor, picks the theme graphics, builds the Level, and
   * resets all per-attempt state. showName true replays the name card and pre-fade delay. false is
   * used for restart, death and the switch to level select, and shows the level at once. playPoof
   * is passed on to loadLevel.
   */
  private def loadSelectedLevel(showName: Boolean, playPoof: Boolean = true): Unit =
    val floor = tower.floors(floorSelect)
    levelJsons = floor.levels.map(levelPath => {
      val lines = Gdx.files.internal(levelPath).readString()
      LevelJson.fromJson[LevelJson](lines) match {
        case Success(levelJson: LevelJson) => levelJson
      }
    })
    // The single binding always matches. An unknown theme falls back to the dungeon tilemap, a
    // black background and no falling animation. curses has its own tilemap but also gets black
    // and no animation.
    floor.theme.toLowerCase() match {
      case themeKey =>
        tilemap = tilemaps.getOrElse(themeKey, tilemaps("dungeon"))
        clearColor = themeKey match {
          case "cave" => (0.153f, 0.059f, 0.212f)
          case "mirrors" => (0.2f, 0.067f, 0.071f)
          case "dungeon" => (0.188f, 0.075f, 0.039f)
          case _ => (0.0f, 0.0f, 0.0f)
        }
        fallingBlockAnimSprites = themeKey match {
          case "cave" | "mirrors" | "dungeon" =>
            // Eight frames; processFallingTiles uses falling_block8 as the Hole sprite, so the
            // last frame matches the tile left behind.
            Some(Array(
              spriteMap("falling_block1"),
              spriteMap("falling_block2"),
              spriteMap("falling_block3"),
              spriteMap("falling_block4"),
              spriteMap("falling_block5"),
              spriteMap("falling_block6"),
              spriteMap("falling_block7"),
              spriteMap("falling_block8")
            ))
          case _ => None
        }
    }
    // Drops the previous level's animations so their positions don't override the new floor's
    // sprites.
    fallingBlockAnims.clear()
    // cave maps to popup_cave, mirrors to popup_mirror, and any other theme, curses included, to
    // popup_dungeon; the four frames go to loadLevel.
    val doorPopupPrefix = floor.theme.toLowerCase() match {
      case "cave" => "popup_cave"
      case "mirrors" => "popup_mirror"
      case _ => "popup_dungeon"
    }
    val doorPopupSprites = Array(
      spriteMap(doorPopupPrefix + "1"),
      spriteMap(doorPopupPrefix + "2"),
      spriteMap(doorPopupPrefix + "3"),
      spriteMap(doorPopupPrefix + "4")
    )

    levelSelectFloor match {
      // Blank dialogue lines are dropped; with none left dialogueModal is null, which update and
      // draw check before using it.
      case None =>
        levelSelectMusic.stop()
        gameplayMusic.play()
        level = loadLevel(levelJsons(levelSelect), spriteMap, playPoof, doorPopupSprites)
        val dialogueLines = levelJsons(levelSelect).dialogue.getOrElse(Seq.empty).filter(_.text.trim.nonEmpty)
        dialogueModal =
          if (dialogueLines.nonEmpty) DialogueModal(dialogueBox, demonFaces, dialogueLines, gabrielaFont)
          else null
      // levelJsons still come from floorSelect, which enter and the Levels pause choice set to
      // this floor, so door indices in processCollisions pick this floor's levels.
      case Some(floor) =>
        gameplayMusic.stop()
        levelSelectMusic.play()
        val levelSelectJson = {
          val lines = Gdx.files.internal(tower.floors(floor).levelSelect).readString()
          LevelJson.fromJson[LevelJson](lines) match {
            case Success(levelJson: LevelJson) => levelJson
          }
        }
        level = loadLevel(levelSelectJson, spriteMap, playPoof, doorPopupSprites)
        dialogueModal = null
    }

    level.sightEntities.view.collectFirst { case h: Hero => h }.foreach { h =>
      h.turn(level.sightEntities.view)
    }
    // Wraps the name in double quotes, so Cave is shown as "Cave".
    nameText.setText("\"%s\"".format(level.name))
    nameText.layout()

    outcome = None
    dyingEntity = None
    fsm = FSM.WaitingForInput(None)
    dieTransitionFrame = -1
    dieTransitionDelay = -1f
    restartTransitionFrame = -1
    showingTut = false
    // After a win the flag survives a showName load, so the black overlay can carry into the next
    // level's delay and fade-in.
    if (!showName) {
      winFadeToBlack = false
    }

    // Only normal play with the name card waits again; every other load is visible and playable at
    // once.
    if (showName && levelSelectFloor.isEmpty) {
      fadedIn = false
      startedFadingIn = false
      waitBeforeFadeInTimer.set()
    } else {
      fadedIn = true
      startedFadingIn = true
    }

    // Undoes the volume drop that the fade-out applies in update.
    gameplayMusic.setVolume(1.0f)
    levelSelectMusic.setVolume(1.0f)

  /**
   * Steps forward, wrapping to level 0 of the next floor; past the last floor it reloads the last
   * level. With floor sizes [3, 4], (0, 2) goes to (1, 0), and (1, 3) gives 4 >= 4 and floor 2 >=
   * 2, so it stays at (1, 3).
   */
  private def loadNextLevel(): Unit =
    levelSelect += 1
    val floorLevels = tower.floors(floorSelect).levels.length
    if (levelSelect >= floorLevels) {
      floorSelect += 1
      if (floorSelect >= tower.floors.length) {
        floorSelect = tower.floors.length - 1
        levelSelect = floorLevels - 1
      } else {
        levelSelect = 0
      }
    }
    loadSelectedLevel(true)

  /**
   * Steps back to the previous floor's last level; from (0, 0) it stays at (0, 0).
   */
  private def loadPreviousLevel(): Unit =
    levelSelect -= 1
    if (levelSelect < 0) {
      floorSelect -= 1
      if (floorSelect < 0) {
        floorSelect = 0
        levelSelect = 0
      } else {
        levelSelect = tower.floors(floorSelect).levels.length - 1
      }
    }
    loadSelectedLevel(true)

  /**
   * Two passes. The first turns each falling WillFall whose stored trigger equals the current
   * phase's trigger into a Hole and starts its animation. The second marks a WillFall under an
   * entity as falling with the current trigger, so it collapses on a later call with an equal
   * trigger. Because the comparison is plain equality, a None trigger matches any phase not
   * listed. Entities on a Hole either end the level or are removed.
   */
  private def processFallingTiles(): Unit = {
    // A new combined buffer, so removing entities from the level's lists below does not disturb
    // this iteration.
    val entities = level.passthroughEntities ++ level.sightEntities

    val fallTrigger: Option[FallTrigger] = fsm match {
      case FSM.HeroTurn1 | FSM.HeroTurn2 => Some(FallTrigger.HeroActivated)
      case FSM.HeroTurn1Fast(_) | FSM.HeroTurn2Fast(_) => Some(FallTrigger.HeroActivated)
      case FSM.DemonTurn(_) => Some(FallTrigger.DemonActivated)
      case _ => None
    }

    val newHoles = mutable.ArrayBuffer[(Int, Int)]()
    for (tileIndex <- level.floor.indices) {
      level.floor(tileIndex) match {
        case w: FloorTile.WillFall if w.falling =>
          if (fallTrigger == w.fallTrigger) {
            // Row-major index: with 10 columns, index 23 is x 3, y 2.
            val x = tileIndex % level.cols
            val y = tileIndex / level.cols
            level.floor(tileIndex) = Hole(spriteMap("falling_block8"))
            newHoles += ((x, y))
            fallingBlockAnimSprites.foreach { _ =>
              fallingBlockAnims((x, y)) = (0, FALLING_BLOCK_FRAME_DURATION)
            }
          }
        case _ => ()
      }
    }

    for (entity <- entities) {
      val tile = entity.getTile()
      level.tileAt(tile) match {
        // Cobwebs never mark the tile under them as falling.
        case _: WillFall if entity.isInstanceOf[Cobweb] =>
          ()
        case w: WillFall if !w.falling =>
          level.setTileAt(tile, WillFall(w.sprite, true, fallTrigger))
        case _: WillFall => ()
        case floorTile =>
          entity match
            case hero: Hero => if (floorTile.isInstanceOf[Hole]) {
                outcome = Some(Outcome.HeroDied)
                dyingEntity = Some(hero)
              }
            case demon: Demon => if (floorTile.isInstanceOf[Hole]) {
                outcome = Some(Outcome.DemonDied)
                dyingEntity = Some(demon)
              }
            // Entities other than the hero and demon simply vanish into a hole.
            case e if floorTile.isInstanceOf[Hole] =>
              level.passthroughEntities -= e
              level.sightEntities -= e
            case _ => ()
      }
    }
  }

  /**
   * Checks every ordered pair of entities sharing a tile. A hero with a hurting entity dies, and
   * spikes are activated. A demon on a door shows that level's name and records its index. A demon
   * with a hurting entity dies. The win check runs only if no death was found, so dying on a goal
   * tile is not a win.
   */
  private def processCollisions(): Unit =
    levelShowTile = None
    levelToSelect = None
    val entities = level.passthroughEntities ++ level.sightEntities
    for (entity <- entities) {
      for (other <- entities) {
        if (entity != other && entity.getTile() == other.getTile()) {
          (entity, other) match
            case (hero: Hero, other) =>
              if (other.hurts()) {
                other match
                  case spikes: Spikes => spikes.activate()
                  case _ => ()
                outcome = Some(Outcome.HeroDied)
                dyingEntity = Some(hero)
              }
            case (demon: Demon, other) =>
              other match
                case door: Door =>
                  // Doors at y 6, x 2 to 8, pick levels 0 to 3; doors at y 2, x 8 back to 2, pick
                  // 4 to 7. Tile(8, 2) gives index 4.
                  val order = Array(
                    Tile(2, 6),
                    Tile(4, 6),
                    Tile(6, 6),
                    Tile(8, 6),
                    Tile(8, 2),
                    Tile(6, 2),
                    Tile(4, 2),
                    Tile(2, 2)
                  )
                  val levelIndexToSelect = order.indexOf(door.getTile())
                  val levelToSelectJson = levelJsons(levelIndexToSelect)
                  levelShowText.setText(
                    levelToSelectJson.name
                  )
                  levelShowText.layout()
                  levelShowTile = Some(door.getTile())
                  levelToSelect = Some(levelIndexToSelect)
                case e if e.hurts() =>
                  e match
                    case spikes: Spikes => spikes.activate()
                    case _ => ()
                  outcome = Some(Outcome.DemonDied)
                  dyingEntity = Some(demon)
                case _ => ()
            case _ => ()
        }
      }
    }

    if (outcome.isEmpty) {
      for (entity <- entities) {
        for (other <- entities) {
          if (entity != other && entity.getTile() == other.getTile()) {
            (entity, other) match
              case (_: Hero, _: Goal) =>
                outcome = Some(Outcome.Win)
                // After a win, update's outcome branch returns before processCollisions can run
                // again.
                menu2Sound.play()
              case _ => ()
          }
        }
      }
    }

  /**
   * Timers advance before every gate, so fades and transitions keep running while paused or during
   * outcomes. The later checks run in order: transitions, music fade, debug keys, fade-in,
   * tutorial, dialogue, pause and restart input, outcome handling, Enter on a door, and finally
   * the turn step. Each gate that applies returns early.
   */
  override def update(delta: Float, controller: Option[Controller]): Unit =
    waitBeforeFadeInTimer.update(delta)
    fadeInTimer.update(delta)
    deathTimer.update(delta)
    fadeOutTimer.update(delta)
    winToNextLevelTimer.update(delta)
    level.props.foreach(_.update(delta))

    // Update falling tile animations (time-based).
    val fallingDone = mutable.ArrayBuffer[(Int, Int)]()
    // Finished positions are collected and removed after the loop, so the map doesn't shrink while
    // it is iterated. Eight frames at 0.08 seconds take about 0.64 seconds, after which draw shows
    // the tile's Hole sprite.
    for ((pos, (frame, timer)) <- fallingBlockAnims) {
      val newTimer = timer - delta
      if (newTimer <= 0) {
        val nextFrame = frame + 1
        if (nextFrame >= fallingBlockAnimSprites.map(_.length).getOrElse(0)) {
          fallingDone += pos
        } else {
          fallingBlockAnims(pos) = (nextFrame, FALLING_BLOCK_FRAME_DURATION)
        }
      } else {
        fallingBlockAnims(pos) = (frame, newTimer)
      }
    }
    for (pos <- fallingDone) {
      fallingBlockAnims.remove(pos)
    }

    // Sequence death transition playback and reload once finished.
    if (dieTransitionFrame >= 0) {
      dieTransitionTimer -= delta
      if (dieTransitionTimer <= 0) {
        dieTransitionTimer = TRANSITION_FRAME_DURATION
        if (dieTransitionFrame >= dieTransitionTextures.length - 1) {
          loadSelectedLevel(false, false)
          return
        }
        dieTransitionFrame += 1
      }
    }

    // Advance restart transition animation
    if (restartTransitionFrame >= 0) {
      restartTransitionTimer -= delta
      if (restartTransitionTimer <= 0) {
        restartTransitionTimer = TRANSITION_FRAME_DURATION
        if (restartTransitionFrame >= restartTransitionTextures.length - 1) {
          restartTransitionFrame = -1
        } else {
          restartTransitionFrame += 1
        }
      }
      return
    }

    if (fadeOutTimer.isSet) {
      // With 0.5 seconds left, both volumes become 0.5; max keeps a negative timeLeft at 0.
      val progress = math.max(0, fadeOutTimer.timeLeft / FADE_OUT_TIMER)
      gameplayMusic.setVolume(progress)
      levelSelectMusic.setVolume(progress)
    }

    if (!isPaused) {
      // The bracket keys are off during a win and in level select.
      if (outcome != Some(Outcome.Win) && levelSelectFloor.isEmpty) {
        // Left bracket = previous level.
        if (Gdx.input.isKeyJustPressed(Input.Keys.LEFT_BRACKET)) {
          loadPreviousLevel()
          return
        }

        // Right bracket = next level.
        if (Gdx.input.isKeyJustPressed(Input.Keys.RIGHT_BRACKET)) {
          loadNextLevel()
          return
        }
      }
    }
    // Before the fade-in completes, entities update with no input, so animations run but no turns,
    // falls or collisions happen.
    if (!fadedIn) {
      // Update animations so poof plays in sync with fade-in.
      val entitiesView = (level.passthroughEntities ++ level.sightEntities).view
      updateSchedule(delta, entitiesView, None)
      return
    }

    // The tutorial overlay takes all input until Space closes it.
    if (showingTut) {
      if (Gdx.input.isKeyJustPressed(Input.Keys.SPACE)) {
        showingTut = false
      }
      return
    }

    // The rest of this frame still runs; the overlay starts blocking on the next frame.
    if (Gdx.input.isKeyJustPressed(Input.Keys.T)) { showingTut = true }

    // Handle dialogue modal
    if (dialogueModal != null && dialogueModal.isActive) {
      dialogueModal.update(delta)
      return
    }

    if (isPaused) {
      pauseModal.update(delta)
    }

    val inputAction = readInput(controller)
    if (outcome != Some(Outcome.Win)) {
      // A restart chosen in the pause modal bypasses the isPaused check. Both paths reload without
      // name or poof and start the restart transition; neither is possible after a win.
      if ((inputAction == Some(InputAction.Restart) && !isPaused) || pauseModalRequestedRestart) {
        pauseModalRequestedRestart = false
        isPaused = false
        loadSelectedLevel(false, false)
        restartTransitionFrame = 0
        restartTransitionTimer = TRANSITION_FRAME_DURATION
        return
      }

      if (inputAction == Some(InputAction.Pause)) {
        // While a death outcome is pending, Pause cannot open the modal, but an open modal can
        // still be closed.
        if (outcome.nonEmpty && !isPaused) {
          // The pause modal should not be shown in outcomes besides winning.
        } else {
          isPaused = !isPaused
        }
        return
      }
    }

    // Initiate level transition.
    if (outcome == Some(Outcome.Win) && !winToNextLevelTimer.isSet) {
      winToNextLevelTimer.set()
      winFadeToBlack = true
    }
    if (winFadeToBlack && startedFadingIn && !fadeInTimer.isSet) {
      winFadeToBlack = false
    }

    // Entities finish their slides, and the dying entity is removed when its slide ends. For a
    // death, the first frame arms a 0.5-second delay and later frames count it down, then the
    // death transition starts at frame 0. The return keeps turns frozen.
    if (outcome.nonEmpty) {
      val entitiesView = (level.passthroughEntities ++ level.sightEntities).view
      entitiesView.foreach(_.processSlide(delta))
      dyingEntity.foreach { e =>
        if (!e.isSliding) {
          level.sightEntities -= e
          level.passthroughEntities -= e
          dyingEntity = None
        }
      }
      if (outcome.exists(o => o == Outcome.HeroDied || o == Outcome.DemonDied) && dieTransitionFrame == -1) {
        if (dieTransitionDelay < 0) {
          dieTransitionDelay = 0.5f
        } else {
          dieTransitionDelay -= delta
          if (dieTransitionDelay <= 0) {
            dieTransitionFrame = 0
            dieTransitionTimer = TRANSITION_FRAME_DURATION
          }
        }
      }
      return
    }

    if (!isPaused) {
      // levelToSelect is Some only while the demon stands on a door; the fade-out callback then
      // loads that level.
      if (Gdx.input.isKeyJustPressed(Input.Keys.ENTER)) {
        levelToSelect match {
          case None =>
          case Some(levelToSelect) =>
            levelSelect = levelToSelect
            fadeOutTimer.set()
            return
        }
      }
    }

    // While entities slide during the hero's turn without new input, only advance the slides.
    if (!isPaused) {
      val entitiesView = (level.passthroughEntities ++ level.sightEntities).view
      val anySliding = entitiesView.exists(_.isSliding)
      val isHeroTurn = fsm match {
        case FSM.HeroTurn1 | FSM.HeroTurn2 => true
        case FSM.HeroTurn1Wait(_) | FSM.HeroTurn2Wait(_) => true
        case FSM.HeroTurn1Fast(_) | FSM.HeroTurn2Fast(_) => true
        case _ => false
      }
      // During hero phases with no new input only the slides progress; a new input or another
      // phase snaps every slide to its end, so the next step starts from settled positions.
      if (anySliding && isHeroTurn && inputAction.isEmpty) {
        entitiesView.foreach(_.processSlide(delta))
        return
      }
      if (anySliding) {
        entitiesView.foreach(_.snapSlide())
      }

      // Entities move first, then falling tiles and collisions read the new positions, then the
      // state machine advances using whether any entity is still animating.
      this.updateSchedule(delta, entitiesView, inputAction)

      this.processFallingTiles()
      processCollisions()

      val doneAnimating = (level.passthroughEntities ++ level.sightEntities).forall(!_.animating)

      fsm = nextFsmState(fsm, inputAction, doneAnimating, delta)
    }

  /**
   * Two passes, so every entity's update has run before any postUpdate; a postUpdate sees the
   * whole frame's moves.
   */
  def updateSchedule(delta: Float, entities: mutable.ArrayBufferView[Entity], inputAction: Option[InputAction]): Unit =
    for (entity <- entities) {
      entity.update(delta, level, fsm, inputAction)
    }
    for (entity <- entities) {
      entity.postUpdate(delta, level, fsm, inputAction)
    }

  /**
   * One batch pass drawing in this order: clear, alpha setup, floor, passthrough entities, other
   * sight entities, props, hero and demon, dust, popups, pause modal, dialogue, name, door text,
   * tutorial, transitions and win black.
   */
  override def draw(batch: SpriteBatch): Unit =
    batch.begin()

    ScreenUtils.clear(clearColor._1, clearColor._2, clearColor._3, 1.0f)

    // Compute overlay alpha: pause modal overlay, level fade-in, and level fade-out.
    if (isPaused) {
      val OVERLAY = 0.6f
      batch.setColor(1.0f, 1.0f, 1.0f, OVERLAY)

      val textColor = Color.WHITE.cpy()
      textColor.mul(1.0f, 1.0f, 1.0f, OVERLAY)
      nameText.setColor(textColor)
      titleText.setColor(textColor)
      levelShowText.setColor(textColor)
    } else {
      // Fade-in ramps alpha from 0 to 1, a fade-out overrides it with 1 down to 0, and before the
      // fade-in starts it is 0. During the win timer, a timeLeft of 0.75 gives 2 × 0.25 = 0.5, and
      // anything below 0.5 gives 0.
      var alpha = 1.0f
      if (fadeInTimer.isSet) {
        alpha = 1.0f - (fadeInTimer.timeLeft / FADE_IN)
      }
      if (fadeOutTimer.isSet) {
        alpha = fadeOutTimer.timeLeft / FADE_OUT_TIMER
      }
      if (!startedFadingIn) {
        alpha = 0.0f
      }
      if (winToNextLevelTimer.isSet) {
        // Fade the level out during the last part of the win timer.
        val progress = winToNextLevelTimer.timeLeft
        if (progress < 0.5f) {
          alpha = 0.0f
        } else if (progress < 1.5f) {
          alpha = 2.0f * (progress - 0.5f)
        }
      }
      batch.setColor(1.0f, 1.0f, 1.0f, alpha)

      val textColor = Color.WHITE.cpy()
      textColor.mul(1.0f, 1.0f, 1.0f, alpha)
      levelShowText.setColor(textColor)

      // Set name text's alpha to non-zero when needed.
      if (!startedFadingIn) {
        nameText.setColor(Color.WHITE)
      } else {
        val textColor = Color.WHITE.cpy()
        if (fadeInTimer.isSet) {
          alpha = fadeInTimer.timeLeft / FADE_IN
          alpha *= alpha
          alpha *= alpha
          alpha *= alpha
          alpha *= alpha
          alpha *= alpha
        } else {
          alpha = 0.0f
        }
        textColor.mul(1.0f, 1.0f, 1.0f, alpha)
        nameText.setColor(textColor)
      }

      // The inner textColor declared in the else block is out of scope here, so the title takes
      // the level alpha from above, not the steep name-text alpha.
      titleText.setColor(textColor)
    }

    // Calculate level offsets to center the level in the window.
    val levelWidth = level.cols * TILE_SIZE
    val levelHeight = level.rows * TILE_SIZE
    val levelMinX = (windowWidth - levelWidth) / 2
    val levelMinY = (windowHeight - levelHeight) / 2

    // Draw floor tiles.
    for (y <- 0 until level.rows) {
      for (x <- 0 until level.cols) {
        // An active falling animation frame replaces the floor sprite; a floor tile without a
        // sprite draws nothing.
        val sprite = fallingBlockAnims.get((x, y)) match
          case Some((frame, _)) =>
            fallingBlockAnimSprites.map(_(frame))
          case None =>
            level.floor(y * level.cols + x).getSprite
        sprite.foreach { sprite =>
          val texture = tilemap(sprite.row)(sprite.col)
          batch.draw(
            texture,
            (levelMinX + x * TILE_SIZE).toFloat,
            (levelMinY + y * TILE_SIZE).toFloat,
            TILE_SIZE.toFloat,
            TILE_SIZE.toFloat
          )
        }
      }
    }

    // Draw entities, sorted by layer.
    level.passthroughEntities.sortInPlace()(using Ordering.by[Entity, Int](_.getLayer()))
    level.sightEntities.sortInPlace()(using Ordering.by[Entity, Int](_.getLayer()))
    for (entity <- level.passthroughEntities if entity.isVisible()) {
      val tile = entity.getTile()
      val sprite = entity.getSprite()
      // Offsets are in tile units and are fractional during slides, then converted to pixels.
      val px = (tile.x + entity.drawOffsetX) * TILE_SIZE
      val py = (tile.y + entity.drawOffsetY) * TILE_SIZE
      val texture = tilemap(sprite.row)(sprite.col)
      batch.draw(texture, levelMinX + px, levelMinY + py, TILE_SIZE.toFloat, TILE_SIZE.toFloat)
    }
    for (entity <- level.sightEntities if !entity.isInstanceOf[Hero] && !entity.isInstanceOf[Demon] && entity.isVisible()) {
      val tile = entity.getTile()
      val sprite = entity.getSprite()
      val px = (tile.x + entity.drawOffsetX) * TILE_SIZE
      val py = (tile.y + entity.drawOffsetY) * TILE_SIZE
      val texture = tilemap(sprite.row)(sprite.col)
      batch.draw(texture, (levelMinX + px).toFloat, (levelMinY + py).toFloat, TILE_SIZE.toFloat, TILE_SIZE.toFloat)
    }
    // Props are sorted into a copy; pixelOffsetY is already in pixels.
    for (prop <- level.props.sortBy(_.layer)) {
      val tile = prop.getTile()
      val sprite = prop.getSprite()
      batch.draw(
        tilemap(sprite.row)(sprite.col),
        (levelMinX + tile.x * TILE_SIZE).toFloat,
        (levelMinY + tile.y * TILE_SIZE + prop.pixelOffsetY).toFloat,
        TILE_SIZE.toFloat,
        TILE_SIZE.toFloat
      )
    }
    // Hero and demon are drawn after props, so they appear above them.
    for (entity <- level.sightEntities if (entity.isInstanceOf[Hero] || entity.isInstanceOf[Demon]) && entity.isVisible()) {
      val tile = entity.getTile()
      val sprite = entity.getSprite()
      val px = (tile.x + entity.drawOffsetX) * TILE_SIZE
      val py = (tile.y + entity.drawOffsetY) * TILE_SIZE
      val texture = tilemap(sprite.row)(sprite.col)
      batch.draw(texture, (levelMinX + px).toFloat, (levelMinY + py).toFloat, TILE_SIZE.toFloat, TILE_SIZE.toFloat)
    }

    // Draw entity dust particles.
    for (entity <- level.sightEntities) {
      // Dust sits on its own tile with no slide offset.
      entity.getDustSprite().foreach { case (sprite, tile) =>
        val px = tile.x * TILE_SIZE
        val py = tile.y * TILE_SIZE
        val texture = tilemap(sprite.row)(sprite.col)
        batch.draw(texture, (levelMinX + px).toFloat, (levelMinY + py).toFloat, TILE_SIZE.toFloat, TILE_SIZE.toFloat)
      }
    }

    // Draw entity popup sprites one tile above the entity.
    for (entity <- level.sightEntities) {
      entity.getPopupSprite().foreach { sprite =>
        val tile = entity.getTile()
        val basePx = (tile.x + entity.drawOffsetX) * TILE_SIZE
        val basePy = (tile.y + entity.drawOffsetY) * TILE_SIZE + TILE_SIZE
        val texture = tilemap(sprite.row)(sprite.col)
        batch.draw(texture, (levelMinX + basePx).toFloat, (levelMinY + basePy).toFloat, TILE_SIZE.toFloat, TILE_SIZE.toFloat)
      }
    }

    // Draw pause modal over a still visible level.
    if (isPaused) {
      pauseModal.draw(batch, nameText.getBounds.width)
    }

    // Dialogue is drawn at full opacity and only after the fade-in.
    if (fadedIn && dialogueModal != null && dialogueModal.isActive) {
      batch.setColor(1.0f, 1.0f, 1.0f, 1.0f)
      dialogueModal.draw(batch, windowWidth, windowHeight)
    }

    // Level name displayed at the center.
    if (levelSelectFloor.isEmpty) {
      // Drawn every frame outside level select; the alpha set above makes it visible only before
      // and during the fade-in.
      batch.drawText(nameText, (windowWidth / 2).toFloat, (windowHeight / 2).toFloat)
    }

    // Draw level popup above door.
    levelShowTile match
      case None =>
      case Some(tile) =>
        // Centered on the door and 1.3 tiles above its bottom: for tile (2, 6) with levelMinX 0,
        // px = 128 + 32 = 160 and py = 384 + 64 + 19.2 = 467.2.
        val px = levelMinX + tile.x * TILE_SIZE + TILE_SIZE / 2
        val py = levelMinY + tile.y * TILE_SIZE + TILE_SIZE + TILE_SIZE * 0.3f
        batch.drawText(
          levelShowText,
          px.toFloat,
          py.toFloat
        )

    batch.setColor(1.0f, 1.0f, 1.0f, 1.0f)

    // Tutorial
    if (showingTut) {
      batch.draw(tutTexture, 0, 0, windowWidth.toFloat, windowHeight.toFloat)
    }

    batch.setColor(1.0f, 1.0f, 1.0f, 1.0f)

    // Draw transition overlay on top of game + level-name.
    if (restartTransitionFrame >= 0) {
      batch.draw(
        restartTransitionTextures(restartTransitionFrame),
        0,
        0,
        windowWidth.toFloat,
        windowHeight.toFloat
      )
    } else if (dieTransitionFrame >= 0) {
      batch.draw(
        dieTransitionTextures(dieTransitionFrame),
        0,
        0,
        windowWidth.toFloat,
        windowHeight.toFloat
      )
    }

    // During the win timer the black rises from 0 to 1 over its final 0.8 seconds, so 0.4 left
    // gives 0.5. Before the next level starts fading in it is fully black, and during the fade-in
    // it follows the remaining ratio.
    if (winFadeToBlack) {
      val WIN_FADE_TO_BLACK = 0.8f // must run before WIN_TO_NEXT_TIMER (2.5s)
      val blackAlpha =
        if (winToNextLevelTimer.isSet) {
          val t = winToNextLevelTimer.timeLeft
          if (t < WIN_FADE_TO_BLACK) 1.0f - (t / WIN_FADE_TO_BLACK) else 0.0f
        } else if (!startedFadingIn) {
          1.0f
        } else if (fadeInTimer.isSet) {
          fadeInTimer.timeLeft / FADE_IN
        } else {
          0.0f
        }
      if (blackAlpha > 0.0f) {
        batch.setColor(0.0f, 0.0f, 0.0f, blackAlpha)
        batch.draw(whitePixel, 0, 0, windowWidth.toFloat, windowHeight.toFloat)
        batch.setColor(1.0f, 1.0f, 1.0f, 1.0f)
      }
    }

    batch.end()

  /**
   * The arguments are ignored in favor of the fixed aspect size; pauseModal must already exist, so
   * enter has to run first.
   */
  override def resize(width: Int, height: Int): Unit =
    windowWidth = ASPECT_WIDTH
    windowHeight = ASPECT_HEIGHT
    pauseModal.resize(windowWidth, windowHeight)

  /**
   * Navigates only after the pause modal's Home choice; otherwise the scene stays.
   */
  override def leave(): Option[Nav] =
    if (returnToTitle) {
      Some(Nav.Load(Nav.LevelSelect))
    } else {
      None
    }

  /**
   * Music is stopped before it is disposed, and the white pixel is released only if enter created
   * it.
   */
  override def dispose(): Unit =
    spritesheets = Map()
    tilemaps = Map()
    spriteMap = null
    times32 = null
    times50 = null
    level = null
    nameText = null
    titleText = null
    levelShowText = null
    pauseModal.dispose()
    pauseModal = null
    gameplayMusic.stop()
    gameplayMusic.dispose()
    gameplayMusic = null
    levelSelectMusic.stop()
    levelSelectMusic.dispose()
    levelSelectMusic = null
    if (whitePixel != null) whitePixel.dispose()
    whitePixel = null
