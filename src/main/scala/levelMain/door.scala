/*
 * An inert background-layer entity: its update does nothing, and it reports itself pushable,
 * opaque, harmless and enterable while drawing its fixed sprite at its tile.
 */
package levelMain

final case class Door(
  tile: Tile,
  sprite: Sprite
) extends Entity {
  override def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit =
    return

  override def animating: Boolean = false

  override def isPushable(): Boolean = true

  override def isTransparent(): Boolean = false

  override def hurts(): Boolean = false

  override def canMoveOnto(): Boolean = true

  override def getTile(): Tile = tile

  override def getSprite(): Sprite = sprite

  override def getLayer(): Int = BACKGROUND_LAYER
}
