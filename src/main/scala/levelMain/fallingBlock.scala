/*
 * A floor block that drops out in two steps: fall() only raises isTriggered, postUpdate then
 * stamps the side whose phase is running, and a later postUpdate in that same side's phase sets
 * fallen, after which canMoveOnto refuses entry.
 */
package levelMain

enum TriggeredTurn:
  case Hero
  case Demon

final case class FallingBlock(tile: Tile, sprite: Sprite) extends Entity:
  var isTriggered: Boolean = false
  var triggered: Option[TriggeredTurn] = None
  var fallen: Boolean = false
  def update(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit = ()

  override def postUpdate(delta: Float, level: Level, fsm: FSM, inputAction: Option[InputAction]): Unit =
    // Stamping and falling happen in separate calls, so a block triggered during HeroTurn1 is
    // stamped Hero there and falls no earlier than the next postUpdate seen in any hero state.
    this.triggered match {
      case Some(value) =>
        fsm match {
          case FSM.WaitingForInput(_) | FSM.DemonTurn(_) =>
            if (value == TriggeredTurn.Demon) this.fallen = true
          case FSM.HeroTurn1 | FSM.HeroTurn2 | FSM.HeroTurn1Fast(_) | FSM.HeroTurn2Fast(_) =>
            if (value == TriggeredTurn.Hero) this.fallen = true
          case _ => ()
        }
      case None =>
        fsm match {
          case FSM.WaitingForInput(_) | FSM.DemonTurn(_) =>
            if (this.isTriggered) this.triggered = Some(TriggeredTurn.Demon)
          case FSM.HeroTurn1 | FSM.HeroTurn2 | FSM.HeroTurn1Fast(_) | FSM.HeroTurn2Fast(_) =>
            if (this.isTriggered) this.triggered = Some(TriggeredTurn.Hero)
          case _ => ()
        }
    }

  override def moveIn(direction: Direction): Unit = ()

  var animating: Boolean = false
  def isPushable(): Boolean = false
  def isTransparent(): Boolean = false
  def hurts(): Boolean = false
  /**
   * Nothing here resets fallen, so a fallen block stays closed.
   */
  def canMoveOnto(): Boolean = this.fallen == false
  def getTile(): Tile = tile
  def getSprite(): Sprite = sprite
  def getLayer(): Int = BACKGROUND_LAYER

  def fall(): Unit =
    this.isTriggered = true
