/*
 * A solid, pushable chest entity that shows its closed sprite until open() is first called. After
 * that, its sprite is the current frame of an animation started at that moment. Each push also
 * records its direction in lastPushedDir for other code to read.
 */
package levelMain

import main.{SpriteAnimation, AnimationType}

val CHEST_FRAME_DURATION = 0.08f

final case class Chest(
  tile: Tile,
  closedSprite: Sprite,
  openFrames: Array[Sprite]
) extends Entity {
  private val openAnim: SpriteAnimation = SpriteAnimation(openFrames, AnimationType.Cycle(CHEST_FRAME_DURATION), true)

  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]) = {
    openAnim.update(delta)
  }

  var lastPushedDir: Option[Direction] = None
  override def moveIn(direction: Direction) = {
    super.moveIn(direction)
    lastPushedDir = Some(direction)
  }

  private var opened = false
  /**
   * Repeated calls are ignored, so the opening animation is started at most once.
   */
  def open(): Unit = if(!opened) {
    opened = true
    openAnim.start()
  }

  def isOpened(): Boolean = opened

  def animating: Boolean = false

  def isPushable(): Boolean = true
  def isTransparent(): Boolean = false
  def hurts(): Boolean = false
  def canMoveOnto(): Boolean = false

  def getTile(): Tile = tile
  def getSprite(): Sprite = 
    if(isOpened()) openAnim.currentFrame 
    else closedSprite
  def getLayer(): Int = FOREGROUND_LAYER
}
