/*
 * A fixed background wall that blocks movement and pushing yet reports itself transparent; update
 * and moveIn do nothing, so it never changes.
 */
package levelMain

final case class GlassWall(tile: Tile, sprite: Sprite) extends Entity:
  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit = ()
  override def moveIn(direction: Direction): Unit = ()
  def animating: Boolean = false
  def isPushable(): Boolean = false
  def isTransparent(): Boolean = true
  def hurts(): Boolean = false
  def canMoveOnto(): Boolean = false
  def getTile(): Tile = tile
  def getSprite(): Sprite = sprite
  def getLayer(): Int = BACKGROUND_LAYER
