/*
 * Defines grid directions (Up is +y, Down is -y), mutable tile coordinates, draw layers and the
 * shared Entity behaviour. moveIn shifts the tile at once and, with sliding on, sets a draw offset
 * pointing back to the old tile. postUpdate then shrinks that offset toward zero each frame, so
 * the sprite glides into place. Subclasses supply update and the property queries.
 */
package levelMain

val ENABLE_SLIDING = true
val SLIDE_SPEED = 11f

enum Direction:
  case Left
  case Up
  case Right
  case Down

  def deltaX(): Int =
    this match
      case Direction.Left => -1
      case Direction.Up => 0
      case Direction.Right => 1
      case Direction.Down => 0

  def deltaY(): Int =
    this match
      case Direction.Left => 0
      case Direction.Up => 1
      case Direction.Right => 0
      case Direction.Down => -1

  def toIndex(): Int =
    this match
      case Direction.Left => 0
      case Direction.Up => 1
      case Direction.Right => 2
      case Direction.Down => 3

object Direction:
  /**
   * Only these four lowercase strings match; None or any other string throws a MatchError.
   */
  def fromString(string: Option[String]): Direction =
    string match
      case Some("up") => Up
      case Some("left") => Left
      case Some("right") => Right
      case Some("down") => Down

final case class Tile(var x: Int, var y: Int):
  override def toString(): String =
    "Tile(%s, %s)".format(x, y)

val BACKGROUND_LAYER = 0
val FOREGROUND_LAYER = 10
val CHARACTER_LAYER = 100

trait Entity:
  var drawOffsetX: Float = 0
  var drawOffsetY: Float = 0

  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit

  def postUpdate(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit =
    processSlide(delta)

  def processSlide(delta: Float): Unit =
    // At delta 1/60 the step is about 0.183 tiles, so a one-tile offset reaches zero in 6 frames.
    val step = SLIDE_SPEED * delta

    if drawOffsetX > 0 then
      // Clamping at zero keeps the offset from overshooting, so isSliding does turn false.
      drawOffsetX = Math.max(0, drawOffsetX - step)
    else if drawOffsetX < 0 then
      drawOffsetX = Math.min(0, drawOffsetX + step)

    if drawOffsetY > 0 then
      drawOffsetY = Math.max(0, drawOffsetY - step)
    else if drawOffsetY < 0 then
      drawOffsetY = Math.min(0, drawOffsetY + step)

  def isSliding: Boolean =
    drawOffsetX != 0 || drawOffsetY != 0

  def snapSlide(): Unit =
    // Limits the lag to 2.75 tiles when repeated moves pile up offsets faster than they decay.
    val maxOffset = SLIDE_SPEED * 0.25f
    drawOffsetX = Math.max(-maxOffset, Math.min(maxOffset, drawOffsetX))
    drawOffsetY = Math.max(-maxOffset, Math.min(maxOffset, drawOffsetY))

  def moveIn(direction: Direction): Unit =
    // Changes the Tile object returned by getTile in place; this has effect only while that object
    // is the entity's stored tile.
    getTile().x += direction.deltaX()
    getTile().y += direction.deltaY()

    if ENABLE_SLIDING then
      // Moving Right sets x to x+1 and the offset to -1, so the sprite is first drawn at the old
      // x.
      drawOffsetX -= direction.deltaX()
      drawOffsetY -= direction.deltaY()

  def animating: Boolean

  def isPushable(): Boolean

  def isTransparent(): Boolean

  def hurts(): Boolean

  def canMoveOnto(): Boolean

  def getTile(): Tile

  def getSprite(): Sprite

  def isVisible(): Boolean = true

  def getLayer(): Int

  def onIceSlide(): Unit = ()

  def getPopupSprite(): Option[Sprite] = None

  def getDustSprite(): Option[(Sprite, Tile)] = None
