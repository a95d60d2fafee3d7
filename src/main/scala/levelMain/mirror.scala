/*
 * Defines a pushable mirror that blocks movement and light, drawn on the foreground layer. Its
 * orientation is one of four diagonal corners, split into vertical and horizontal signs. It holds
 * three looping animations, and setReflecting picks which one getSprite shows.
 */
package levelMain

import main.{AnimationType, SpriteAnimation}

/**
 * Shared cycle length for all three mirror animations.
 */
val MIRROR_FRAME_DURATION = 0.08f

enum MirrorOrientation:
  case NE, NW, SE, SW

  // +1 for the northern orientations, -1 for the southern ones
  def vertical(): Int = this match
    case NE | NW => 1
    case SE | SW => -1

  // +1 for the eastern orientations, -1 for the western ones
  def horizontal(): Int = this match
    case NE | SE => 1
    case NW | SW => -1

final class Mirror(
                    tile: Tile,
                    val orientation: MirrorOrientation,
                    framesNormal: Array[Sprite],
                    framesChest: Array[Sprite],
                    framesDemon: Array[Sprite]) extends Entity:

  private val animNormal = new SpriteAnimation(framesNormal, AnimationType.Cycle(MIRROR_FRAME_DURATION), loop = true)
  private val animChest = new SpriteAnimation(framesChest, AnimationType.Cycle(MIRROR_FRAME_DURATION), loop = true)
  private val animDemon = new SpriteAnimation(framesDemon, AnimationType.Cycle(MIRROR_FRAME_DURATION), loop = true)
  /**
   * Shows the plain animation until setReflecting selects another.
   */
  private var currentAnim: SpriteAnimation = animNormal

  // Picks the animation matching what the mirror currently reflects
  def setReflecting(category: String): Unit = category match
    case "demon" => currentAnim = animDemon
    case "chest" => currentAnim = animChest
    // Any category other than "demon" or "chest", including unknown strings, falls back to the
    // plain animation.
    case _ => currentAnim = animNormal

  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit =
    // All three animations advance each tick, not only the visible one, so a switch resumes the
    // new one mid-cycle instead of restarting it.
    animNormal.update(delta)
    animChest.update(delta)
    animDemon.update(delta)

  /**
   * Holds the direction of the most recent push; None until the first push and never cleared here.
   */
  var lastPushedDir: Option[Direction] = None

  override def moveIn(direction: Direction): Unit =
    super.moveIn(direction)
    lastPushedDir = Some(direction)

  def animating: Boolean = false

  def isPushable(): Boolean = true

  def isTransparent(): Boolean = false

  def hurts(): Boolean = false

  def canMoveOnto(): Boolean = false

  def getTile(): Tile = tile

  /**
   * Returns the frame from whichever animation setReflecting last chose.
   */
  def getSprite(): Sprite = currentAnim.currentFrame

  def getLayer(): Int = FOREGROUND_LAYER
