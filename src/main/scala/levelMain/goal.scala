/*
 * A static entity: update and moveIn do nothing, it never animates, and other entities may move
 * onto its tile.
 */
package levelMain

final case class Goal(tile: Tile, sprite: Sprite) extends Entity {
  /**
   * Ignores every argument, so a goal never changes after construction.
   */
  def update(
      delta: Float,
      level: Level,
      fsm: FSM,
      inputAction: Option[InputAction]
  ): Unit = {}

  override def moveIn(direction: Direction): Unit = {}

  def animating: Boolean          = false
  def isPushable(): Boolean       = false
  def isTransparent(): Boolean    = false
  def hurts(): Boolean            = false
  def canMoveOnto(): Boolean      = true
  def getTile(): Tile             = tile
  def getSprite(): Sprite         = sprite
  def getLayer(): Int = FOREGROUND_LAYER
}
