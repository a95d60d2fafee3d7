/*
 * A walkable, transparent floor hazard that hurts and is drawn on the background layer. Its frames
 * cycle only after activate() starts the animation. processSlide advances the animation, while
 * update does nothing.
 */
package levelMain

import main.{AnimationType, SpriteAnimation}

final case class Spikes(tile: Tile, sprites: Array[Sprite]) extends Entity:
  private val anim = new SpriteAnimation(sprites, AnimationType.Cycle(0.08f), true)

  def activate(): Unit =
    anim.start()

  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit = {}

  override def processSlide(delta: Float): Unit =
    anim.update(delta)

  override def moveIn(direction: Direction): Unit = {}

  def animating = false
  def isPushable() = false
  def isTransparent() = true
  def hurts() = true
  def canMoveOnto() = true
  def getTile() = tile
  def getSprite() = anim.currentFrame
  def getLayer() = BACKGROUND_LAYER
