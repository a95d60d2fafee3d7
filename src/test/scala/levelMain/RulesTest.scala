/*
 * Unit tests of the movement, turn-order, sight and timing rules. Most run on tiny levels built
 * with loadLevel and the real sprite_map.json, so they need no level file. build takes grid rows
 * top row first, as LevelJson does, plus entity specs. at writes the facing string into both
 * direction and orientation, so one helper serves heroes, demons and mirrors. A few tests use
 * GdxHarness.enter for effects that need the scene, and one loads every level listed in
 * tower.json.
 */
package levelMain

import com.badlogic.gdx.{Gdx, Graphics}
import com.badlogic.gdx.Input.Keys
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

import main.{AnimationType, SpriteAnimation, Timer}
import scala.io.Source

/** The rules that the jobs rest on, on small levels built with the game's own loader. */
class RulesTest:
  import GdxHarness.*
  /**
   * Read from resources so the tests share the game's sprite names; get throws if the file fails
   * to decode.
   */
  private val spriteMap = SpriteMap(LevelJson.fromJson[SpriteMapJson](
    Source.fromResource("sprite_map.json").mkString).get)

  private def build(grid: String*)(entities: EntityJson*): Level =
    // playPoof is false and there is one door popup sprite; the last grid string is y = 0.
    loadLevel(LevelJson("test", grid, entities), spriteMap, false, Array(spriteMap("popup_dungeon1")))
  private def at(x: Int, y: Int, kind: String, facing: String = "right") =
    // Each type reads only its own field, direction for heroes and demons and orientation for
    // mirrors, so filling both with the same string does no harm.
    EntityJson(kind, x, y, Some(facing), Some(facing))
  private def find[T <: Entity](level: Level, kind: Class[T]): T =
    (level.sightEntities ++ level.passthroughEntities).find(kind.isInstance).get.asInstanceOf[T]

  /**
   * Each floor's levels, plus its select level, must load and hold exactly one demon; the path
   * names the failing file.
   */
  @Test def everyLevelOfTheTowerLoads(): Unit =
    val tower = LevelJson.fromJson[TowerJson](Source.fromResource("tower.json").mkString).get
    for floor <- tower.floors; path <- floor.levels :+ floor.levelSelect do
      val levelJson = LevelJson.fromJson[LevelJson](Source.fromResource(path).mkString).get
      val level = loadLevel(levelJson, spriteMap, true, Array())
      assertEquals(1, level.sightEntities.count(_.isInstanceOf[Demon]), path)

  /**
   * With the third argument false, input leaves WaitingForInput unchanged; with it true, input
   * starts the demon's turn. Each hero turn then waits WAIT_TIME, counting down by delta (0.1
   * minus 0.05 leaves 0.05). Input during the second wait jumps to HeroTurn2Fast and is carried
   * into the next WaitingForInput.
   */
  @Test def fsmRunsDemonThenTwoHeroTurnsAndCarriesEarlyInput(): Unit =
    val move = Some(InputAction.Move(Direction.Up))
    assertEquals(FSM.WaitingForInput(None), nextFsmState(FSM.WaitingForInput(None), move, false, 0.1f))
    assertEquals(FSM.DemonTurn(move), nextFsmState(FSM.WaitingForInput(None), move, true, 0.1f))
    assertEquals(FSM.HeroTurn1Wait(WAIT_TIME), nextFsmState(FSM.DemonTurn(move), None, true, 0.1f))
    assertEquals(FSM.HeroTurn1Wait(0.05f), nextFsmState(FSM.HeroTurn1Wait(0.1f), None, true, 0.05f))
    assertEquals(FSM.HeroTurn1, nextFsmState(FSM.HeroTurn1Wait(0.05f), None, true, 0.05f))
    assertEquals(FSM.HeroTurn2Wait(WAIT_TIME), nextFsmState(FSM.HeroTurn1, None, true, 0.1f))
    assertEquals(FSM.HeroTurn2Fast(move.get), nextFsmState(FSM.HeroTurn2Wait(0.1f), move, true, 0.01f))
    assertEquals(FSM.WaitingForInput(move), nextFsmState(FSM.HeroTurn2Fast(move.get), None, true, 0.1f))
    assertEquals(FSM.WaitingForInput(move), nextFsmState(FSM.WaitingForInput(move), None, false, 0.1f))
    assertEquals(FSM.WaitingForInput(None), nextFsmState(FSM.HeroTurn2, None, true, 0.1f))

  /**
   * In #~~~.BB.#, the demon at x = 1 slides over the ice and stops on the floor at 4. Its next
   * move walks to 5 and shoves both crates to 6 and 7. A third move is blocked by the wall at 8,
   * and the demon stays at 5.
   */
  @Test def movesSlideOnIceAndPushChainsUntilBlocked(): Unit =
    val ice = build("#~~~.BB.#")(at(1, 0, "demon"))
    val demon = find(ice, classOf[Demon])
    assertEquals((true, MoveAttemptResult.Moved(None)), tryMoveConverge(ice, demon, Direction.Right, true))
    assertEquals(Tile(4, 0), demon.getTile())
    tryMoveConverge(ice, demon, Direction.Right, true)
    assertEquals(Seq(Tile(6, 0), Tile(7, 0)), ice.sightEntities.collect { case c: Crate => c.getTile() })
    assertEquals((false, MoveAttemptResult.Blocked), tryMoveConverge(ice, demon, Direction.Right, true))
    assertEquals(Tile(5, 0), demon.getTile())

  /**
   * In .B~~., a crate pushed from x = 0 slides over the ice at 2 and 3 and stops on the floor at
   * 4.
   */
  @Test def pushedCrateSlidesOnIce(): Unit =
    val level = build(".B~~.")(at(0, 0, "demon"))
    tryMoveConverge(level, find(level, classOf[Demon]), Direction.Right, true)
    assertEquals(Tile(4, 0), find(level, classOf[Crate]).getTile())

  /**
   * Rows read top first: the demon at (0,2) cannot push its crate into the hole, and the hero at
   * (0,1) cannot push its crate onto spikes. The demon placed on the cobweb at (1,0) spends its
   * first move breaking free and moves on the second. With the last argument false, a move onto
   * spikes goes through.
   */
  @Test def holesAndSpikesStopPushesAndCobwebsCostAMove(): Unit =
    val level = build(".Bo", ".B^", ".W.")(at(0, 2, "demon"), at(0, 1, "hero", "left"), at(1, 0, "demon"))
    assertEquals((false, MoveAttemptResult.Blocked), tryMoveConverge(level, find(level, classOf[Demon]), Direction.Right, true))
    assertEquals((false, MoveAttemptResult.Blocked), tryMoveConverge(level, find(level, classOf[Hero]), Direction.Right, true))
    val webbed = level.sightEntities.collect { case d: Demon => d }.last
    assertEquals((false, MoveAttemptResult.Cobweb), tryMoveConverge(level, webbed, Direction.Right, true))
    assertTrue(find(level, classOf[Cobweb]).isBroken())
    assertEquals((true, MoveAttemptResult.Moved(None)), tryMoveConverge(level, webbed, Direction.Right, true))
    val spikes = build(".^")(at(0, 0, "demon"))
    assertEquals((true, MoveAttemptResult.Moved(None)), tryMoveConverge(spikes, find(spikes, classOf[Demon]), Direction.Right, false))

  /**
   * 'H' and '@' are not grid letters and lay only floor. The hero and demon come from the entity
   * list at (0,0) and (4,0); the goal is at (0,2) and the chest at (4,2). The scores 90, 60, 30
   * and 0 follow the demon, then the goal, then the unopened chest, then nothing.
   */
  @Test def heroPrefersTheDemonThenTheGoalThenAnUnopenedChest(): Unit =
    val level = build("G...C", ".....", "H...@")(at(0, 0, "hero", "right"), at(4, 0, "demon"))
    val hero = find(level, classOf[Hero])
    assertEquals(90, hero.turn(level.sightEntities.view))
    assertEquals(Direction.Right, hero.direction)
    level.sightEntities -= find(level, classOf[Demon])
    assertEquals(60, hero.turn(level.sightEntities.view))
    assertEquals(Direction.Up, hero.direction)
    level.sightEntities -= find(level, classOf[Goal])
    // Moving the hero to the chest's row puts the chest straight ahead of it, to its right.
    hero.tile.y = 2
    assertEquals(30, hero.turn(level.sightEntities.view))
    find(level, classOf[Chest]).open()
    assertEquals(0, hero.turn(level.sightEntities.view))

  /**
   * Glass at (0,1) lets the upward-facing hero see the goal. A goal behind the hero scores 0,
   * while a demon behind it scores 90. In the last grid, looking up meets the SE mirror at (0,2),
   * which turns the ray right onto the goal at (3,2).
   */
  @Test def raysTurnAtMirrorsPassGlassAndHearOnlyTheDemonBehind(): Unit =
    val glass = build("G", "=", "H")(at(0, 0, "hero", "up"))
    assertEquals(60, find(glass, classOf[Hero]).turn(glass.sightEntities.view))
    val behind = build("G..H")(at(3, 0, "hero", "right"))
    assertEquals(0, find(behind, classOf[Hero]).turn(behind.sightEntities.view))
    val heard = build("...H")(at(3, 0, "hero", "right"), at(0, 0, "demon"))
    assertEquals(90, find(heard, classOf[Hero]).turn(heard.sightEntities.view))
    val mirrored = build("...G", "....", "H..#")(at(0, 0, "hero", "right"), at(0, 2, "mirror", "SE"))
    assertEquals(60, find(mirrored, classOf[Hero]).turn(mirrored.sightEntities.view))
    assertEquals(Direction.Up, find(mirrored, classOf[Hero]).direction)

  /**
   * A hero at x = 3 facing the wall at 4, with nothing in sight, turns left and steps to x = 2 in
   * one heroMove.
   */
  @Test def blockedHeroWithNothingInSightTurnsBack(): Unit =
    val level = build("....#")(at(3, 0, "hero", "right"))
    val hero = find(level, classOf[Hero])
    hero.heroMove(0, level, FSM.HeroTurn1, None)
    assertEquals(Direction.Left, hero.direction)
    assertEquals(Tile(2, 0), hero.getTile())

  /**
   * On cave1, the first Right marks (2,5) as falling, the second turns it into a hole, and a
   * passed turn ends in DemonDied. A FallingBlock that has fallen and been fed these three turn
   * states can no longer be moved onto.
   */
  @Test def steppedFloorFallsATurnLaterAndTakesTheDemon(): Unit =
    val scene = enter("levels/cave1.json")
    act(scene, Keys.RIGHT)
    assertTrue(level(scene).tileAt(Tile(2, 5)).asInstanceOf[FloorTile.WillFall].falling)
    act(scene, Keys.RIGHT)
    assertTrue(level(scene).tileAt(Tile(2, 5)).isInstanceOf[FloorTile.Hole])
    act(scene, Keys.SPACE)
    assertEquals(Some(Outcome.DemonDied), field[Option[Outcome]](scene, "outcome"))
    val block = FallingBlock(Tile(1, 1), Sprite(0, 0))
    block.fall()
    for state <- Seq(FSM.HeroTurn1Fast(InputAction.Skip), FSM.HeroTurn2Wait(0.1f), FSM.HeroTurn2) do
      block.postUpdate(0.1f, level(scene), state, None)
    assertFalse(block.canMoveOnto())

  @Test def heroCatchingTheDemonKillsIt(): Unit =
    val scene = enter("levels/dungeon1.json")
    for key <- Seq(Keys.ENTER, Keys.ENTER, Keys.UP, Keys.UP) do act(scene, key)
    act(scene, Keys.SPACE)
    assertEquals(Some(Outcome.DemonDied), field[Option[Outcome]](scene, "outcome"))

  /**
   * The stub reports 0.1 s per frame. The fresh press of W reads at once; the held key then reads
   * None twice and repeats on the third read; after release the read gives None.
   */
  @Test def heldKeyRepeatsAfterTheHoldDelay(): Unit =
    val graphics = Gdx.graphics
    Gdx.graphics = stub(classOf[Graphics], (name, _) => if name == "getDeltaTime" then java.lang.Float.valueOf(0.1f) else null)
    try
      assets
      justPressed += Keys.W; pressed += Keys.W
      assertEquals(Some(InputAction.Move(Direction.Up)), readInput(None))
      justPressed.clear()
      assertEquals(Seq(None, None, Some(InputAction.Move(Direction.Up))), Seq.fill(3)(readInput(None)))
      pressed.clear()
      assertEquals(None, readInput(None))
    finally Gdx.graphics = graphics

  /**
   * A 0.2 s timer: an update before set does nothing. After set, two 0.1 s updates reach 0.2
   * without firing, and the third fires. The callback re-arms it once, so it fires again three
   * updates later and is then left unset.
   */
  @Test def timerFiresOnTheUpdateAfterItRunsOutAndCanRepeat(): Unit =
    var fired = 0
    val timer = Timer(0.2f, t => { fired += 1; if fired < 2 then t.set() })
    timer.update(1f)
    timer.set()
    for _ <- 1 to 2 do timer.update(0.1f)
    assertEquals(0, fired)
    timer.update(0.1f)
    assertEquals(1, fired)
    for _ <- 1 to 3 do timer.update(0.1f)
    assertEquals(2, fired)
    assertFalse(timer.isSet)

  /**
   * After one 0.05 s step the offset is -0.45. The next step ends exactly on 0 instead of going
   * past it, and sliding stops.
   */
  @Test def slideEasesOffsetsToZeroWithoutCrossing(): Unit =
    val demon = find(build("...")(at(0, 0, "demon")), classOf[Demon])
    demon.moveIn(Direction.Right)
    demon.processSlide(0.05f)
    assertEquals(-0.45f, demon.drawOffsetX, 0.001f)
    demon.processSlide(0.05f)
    assertEquals(0f, demon.drawOffsetX)
    assertFalse(demon.isSliding)

  /**
   * poof is one-shot: idle until start, on frame 1 after 0.15 s, and stopped 0.1 s later. idle
   * cycles on its own. popup passes true as backAndForth, so it waits for start and stays on frame
   * 0.
   */
  @Test def oneShotAnimationsPlayOncePerStartAndIdlesCycle(): Unit =
    val frames = Array(Sprite(0, 0), Sprite(0, 1))
    val poof = SpriteAnimation(frames, AnimationType.Cycle(0.1f), reverse = false, false)
    assertFalse(poof.isPlaying)
    poof.start()
    poof.update(0.15f)
    assertEquals(Sprite(0, 1), poof.currentFrame)
    poof.update(0.1f)
    assertFalse(poof.isPlaying)
    val idle = SpriteAnimation(frames, AnimationType.Cycle(0.1f), autoStart = true)
    for _ <- 1 to 4 do idle.update(0.1f)
    assertTrue(idle.isPlaying)
    val popup = SpriteAnimation(frames, AnimationType.Cycle(0.1f), true)
    popup.update(0.15f)
    assertEquals(Sprite(0, 0), popup.currentFrame)
