/*
 * End-to-end tests that drive the real Main and LevelScene through the headless harness. They
 * press keys, advance game time, then read private fields such as the current scene, level and
 * outcome by reflection. startGame creates Main on the loaded assets. render moves Main's lastTime
 * 33 ms into the past before each frame, so each frame sees about 33 ms of game time. enter and
 * act from GdxHarness load a level and give each demon action a second of frames for the hero's
 * turns. The assertions pin tiles, level names and outcomes in the shipped level files.
 */
import com.badlogic.gdx.{Gdx, Graphics}
import com.badlogic.gdx.Input.Keys
import com.badlogic.gdx.controllers.Controller
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import levelMain.GdxHarness.*
import intro.IntroScene
import levelMain.*
import levelSelect.LevelSelectScene
import main.{Main, Nav, Scene}
import start.StartScene

/** One test a job of shared/jobs.md, through the game's own scenes and level files. */
class GameJobsTest:
  /**
   * Touching assets first starts the headless backend with its stubbed GL and input before Main is
   * built.
   */
  private def startGame(): Main =
    assets
    val game = Main()
    game.create()
    render(game, 0.1f)
    game

  /** Renders the game for the given seconds of game time, the keys pressed on the first frame. */
  private def render(game: Main, seconds: Float, keys: Int*): Unit =
    justPressed ++= keys
    // Runs seconds times 30 frames, so render(game, 5) is 150 frames. Keys are cleared after the
    // first frame, so each key counts as a single press.
    for _ <- 0 until (seconds * 30).toInt do
      setField(game, "lastTime", System.currentTimeMillis - 33)
      game.render()
      justPressed.clear()

  /**
   * get throws when Main has no current scene, which fails the test.
   */
  private def scene(game: Main): Scene = field[Option[Scene]](game, "currentScene").get
  private def demon(scene: LevelScene): Demon = level(scene).sightEntities.collectFirst { case d: Demon => d }.get
  private def hero(scene: LevelScene): Hero = level(scene).sightEntities.collectFirst { case h: Hero => h }.get

  @Test def startOpensOnTheTitle(): Unit =
    assertTrue(scene(startGame()).isInstanceOf[StartScene])

  /**
   * Escape alone must leave the title in place; a later press of any other key opens the intro.
   */
  @Test def titleLeadsToTheIntroOnAnyKeyButEscape(): Unit =
    val game = startGame()
    render(game, 5, Keys.ESCAPE)
    assertTrue(scene(game).isInstanceOf[StartScene])
    render(game, 5, Keys.X)
    assertTrue(scene(game).isInstanceOf[IntroScene])

  @Test def introLeadsToTheFirstLevelOnSpace(): Unit =
    val game = startGame()
    render(game, 5, Keys.X)
    render(game, 0.5f, Keys.SPACE)
    assertEquals("First Steps", level(scene(game).asInstanceOf[LevelScene]).name)

  /**
   * On dungeon2, one Right moves the demon from (7,1) to (8,1), and the hero's turns leave it at
   * (4,3); A then moves the demon back to (7,1).
   */
  @Test def demonMovesAndTheHeroTakesHisTurns(): Unit =
    val scene = enter("levels/dungeon2.json")
    act(scene, Keys.RIGHT)
    assertEquals(Tile(8, 1), demon(scene).getTile())
    assertEquals(Tile(4, 3), hero(scene).getTile())
    act(scene, Keys.A)
    assertEquals(Tile(7, 1), demon(scene).getTile())

  /**
   * Two bracket presses skip past Spikes Ahead to Treasure. The listed moves then win that level,
   * and 300 frames later the next level, Thin Ice, is loaded.
   */
  @Test def winLoadsTheNextLevelAndTheNextFloor(): Unit =
    val scene = enter()
    step(scene.update(_, None), 1, Keys.RIGHT_BRACKET)
    step(scene.update(_, None), 150, Keys.RIGHT_BRACKET)
    assertEquals("Treasure", level(scene).name)
    for key <- Seq(Keys.LEFT, Keys.LEFT, Keys.LEFT, Keys.LEFT, Keys.RIGHT, Keys.SPACE) do act(scene, key)
    assertEquals(Some(Outcome.Win), field[Option[Outcome]](scene, "outcome"))
    step(scene.update(_, None), 300)
    assertEquals("Thin Ice", level(scene).name)

  /**
   * Four passed turns walk the hero onto spikes. After 120 frames the outcome is cleared and the
   * hero is back at its start, (2,3).
   */
  @Test def heroOnSpikesDiesAndTheLevelReloads(): Unit =
    val scene = enter("levels/dungeon2.json")
    for _ <- 1 to 4 do act(scene, Keys.SPACE)
    assertEquals(Some(Outcome.HeroDied), field[Option[Outcome]](scene, "outcome"))
    step(scene.update(_, None), 120)
    assertEquals(None, field[Option[Outcome]](scene, "outcome"))
    assertEquals(Tile(2, 3), hero(scene).getTile())

  /**
   * A single frame with R starts the restart transition and has already put the hero back at
   * (2,3).
   */
  @Test def restartReloadsAndSpacePassesATurn(): Unit =
    val scene = enter("levels/dungeon2.json")
    act(scene, Keys.SPACE)
    assertEquals(Tile(7, 1), demon(scene).getTile())
    assertEquals(Tile(4, 3), hero(scene).getTile())
    step(scene.update(_, None), 1, Keys.R)
    assertTrue(field[Int](scene, "restartTransitionFrame") >= 0)
    assertEquals(Tile(2, 3), hero(scene).getTile())

  /**
   * Escape toggles the pause modal. While the modal is open, Right leaves the demon at (7,1), and
   * Enter closes the modal and loads the level named Levels.
   */
  @Test def pauseModalChoosesLevelsAndEscapeCloses(): Unit =
    val scene = enter("levels/dungeon2.json")
    act(scene, Keys.ESCAPE)
    assertTrue(field[Boolean](scene, "isPaused"))
    act(scene, Keys.ESCAPE)
    assertFalse(field[Boolean](scene, "isPaused"))
    act(scene, Keys.ESCAPE)
    act(scene, Keys.RIGHT)
    assertEquals(Tile(7, 1), demon(scene).getTile())
    act(scene, Keys.ENTER)
    assertFalse(field[Boolean](scene, "isPaused"))
    assertEquals("Levels", level(scene).name)

  /**
   * Floor 1's select level has two doors. Five Ups and three Lefts reach door 0, and Enter
   * followed by 30 frames opens Thin Ice and clears levelSelectFloor.
   */
  @Test def levelSelectFloorOpensTheLevelOfTheDoor(): Unit =
    val scene = enter(floor = Some(1))
    assertEquals(2, level(scene).passthroughEntities.count(_.isInstanceOf[Door]))
    for key <- Seq.fill(5)(Keys.UP) ++ Seq.fill(3)(Keys.LEFT) do act(scene, key)
    assertEquals(Some(0), scene.levelToSelect)
    act(scene, Keys.ENTER)
    step(scene.update(_, None), 30)
    assertEquals("Thin Ice", level(scene).name)
    assertEquals(None, scene.levelSelectFloor)

  /**
   * Up selects index 1 without choosing it, so leave still gives None; after Enter, leave asks to
   * load floor 1's select level.
   */
  @Test def levelSelectSceneOpensTheChosenFloor(): Unit =
    val scene = LevelSelectScene(assets)
    scene.enter()
    step(scene.update(_, None), 1, Keys.UP)
    assertEquals(None, scene.leave())
    step(scene.update(_, None), 1, Keys.ENTER)
    assertEquals(Some(Nav.Load(Nav.LevelSelectLevel(1))), scene.leave())

  /**
   * The demon is still at (1,1) after Up and Enter, and moves to (1,2) only on an Up that comes
   * after Space.
   */
  @Test def dialogueHoldsPlayUntilItsLastLine(): Unit =
    val scene = enter("levels/dungeon1.json")
    act(scene, Keys.UP)
    act(scene, Keys.ENTER)
    assertEquals(Tile(1, 1), demon(scene).getTile())
    act(scene, Keys.SPACE)
    act(scene, Keys.UP)
    assertEquals(Tile(1, 2), demon(scene).getTile())

  /**
   * While the tutorial shows, Right leaves the demon at (7,1); once Space hides it, Right moves
   * the demon to (8,1).
   */
  @Test def tutorialShowsOnTAndHidesOnSpace(): Unit =
    val scene = enter("levels/dungeon2.json")
    act(scene, Keys.T)
    act(scene, Keys.RIGHT)
    assertEquals(Tile(7, 1), demon(scene).getTile())
    act(scene, Keys.SPACE)
    act(scene, Keys.RIGHT)
    assertEquals(Tile(8, 1), demon(scene).getTile())

  /**
   * Brackets step through a floor's level list, but on floor 0's select level a bracket leaves the
   * level as Dungeon.
   */
  @Test def bracketsSkipLevelsButNotOnALevelSelectFloor(): Unit =
    val scene = enter()
    step(scene.update(_, None), 1, Keys.RIGHT_BRACKET)
    assertEquals("Spikes Ahead", level(scene).name)
    step(scene.update(_, None), 1, Keys.LEFT_BRACKET)
    assertEquals("First Steps", level(scene).name)
    val select = enter(floor = Some(0))
    step(select.update(_, None), 1, Keys.RIGHT_BRACKET)
    assertEquals("Dungeon", level(select).name)

  /**
   * The property is cleared in finally, even when startup fails, so later tests start normally.
   */
  @Test def previewPropertyOpensThatLevelInTheDungeonTheme(): Unit =
    System.setProperty("preview.level", "levels/cave2.json")
    val game = try startGame() finally System.clearProperty("preview.level")
    val levelScene = scene(game).asInstanceOf[LevelScene]
    assertEquals("Reflections", level(levelScene).name)
    assertEquals((0.188f, 0.075f, 0.039f), field[(Float, Float, Float)](levelScene, "clearColor"))

  /**
   * From a previewed level, the pause menu's Levels floor holds one door, and that door reopens
   * the previewed level.
   */
  @Test def previewLevelsFloorHasOneDoorToThePreviewedLevel(): Unit =
    val scene = enter("levels/cave2.json")
    for key <- Seq(Keys.ESCAPE, Keys.RIGHT, Keys.ENTER) do act(scene, key)
    assertEquals(1, level(scene).passthroughEntities.count(_.isInstanceOf[Door]))
    for key <- Seq.fill(5)(Keys.UP) ++ Seq.fill(3)(Keys.LEFT) do act(scene, key)
    assertEquals(Some(0), scene.levelToSelect)
    act(scene, Keys.ENTER)
    step(scene.update(_, None), 30)
    assertEquals("Reflections", level(scene).name)
    assertEquals(None, scene.levelSelectFloor)

  /**
   * The stub pad reports only button 2 as down. One update with it, followed by a second of
   * frames, moves the demon from (7,1) to (6,1).
   */
  @Test def gamepadButtonsMoveTheDemon(): Unit =
    val scene = enter("levels/dungeon2.json")
    val pad = stub(classOf[Controller], (name, args) => if name == "getButton" then Boolean.box(args(0).asInstanceOf[Int] == 2) else null)
    scene.update(1 / 60f, Some(pad))
    step(scene.update(_, None), 60)
    assertEquals(Tile(6, 1), demon(scene).getTile())

  /**
   * resize(1000, 900) must request a 1000 by 562 window: 1000*9/16 is 562.5, asserted as 562.
   */
  @Test def resizeKeepsSixteenByNine(): Unit =
    val graphics = Gdx.graphics
    var size = (0, 0)
    Gdx.graphics = stub(classOf[Graphics], (name, args) =>
      if name == "setWindowedMode" then size = (args(0).asInstanceOf[Int], args(1).asInstanceOf[Int])
      null)
    try Main().resize(1000, 900) finally Gdx.graphics = graphics
    assertEquals((1000, 562), size)

  /**
   * Three passed turns on dungeon3 leave the chest opened and the hero facing left.
   */
  @Test def heroOpensAChestAndTurnsAway(): Unit =
    val scene = enter("levels/dungeon3.json")
    for _ <- 1 to 3 do act(scene, Keys.SPACE)
    assertTrue(level(scene).sightEntities.collectFirst { case c: Chest => c.isOpened() }.get)
    assertEquals(Direction.Left, hero(scene).direction)
