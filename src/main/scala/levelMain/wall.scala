/*
 * An opaque, impassable, unpushable background entity with a fixed sprite. update and moveIn both
 * do nothing.
 */
package levelMain

final case class Wall(tile: Tile, sprite: Sprite) extends Entity:
  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit = {}
  override def moveIn(direction: Direction) = {}
  def animating = false
  def isPushable() = false
  def isTransparent() = false
  def hurts() = false
  def canMoveOnto() = false
  def getTile() = tile
  def getSprite() = sprite
  def getLayer() = BACKGROUND_LAYER
